/*
 * Builds outgoing byte blocks: a 12-byte header whose first three bytes hold the low bytes of the
 * arguments, and a 32-byte block holding the current local time.
 */
package com.zennora;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class PacketHeaders
{
	public static byte[] createHeader(int first, int second, int third)
	{
		byte[] header = new byte[12];
		header[0] = (byte) first;
		header[1] = (byte) second;
		header[2] = (byte) third;
		return header;
	}
	public static byte[] createTimestampBlock()
	  throws UnsupportedEncodingException
	{
		byte[] buffer = new byte[32];
	    long now = System.currentTimeMillis();
	    String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
	    
	    int year = Integer.parseInt(stamp.substring(0, 4));
	    
	    // The year is stored low byte first, so the value 0x0102 gives bytes 0x02 then 0x01.
	    buffer[1] = ((byte)(year >> 8 & 0xFF));
	    buffer[0] = ((byte)(year & 0xFF));
	    // For i from 2 to 6 the loop takes the two-digit pairs after the year, so bytes 2 to 6
	    // hold month, day, hour, minute and second, and byte 7 stays zero.
	    for (int i = 2; i < 7; i++) {
	      buffer[i] = ((byte)Integer.parseInt(stamp.substring(i * 2, (i + 1) * 2)));
	    }
	    // The short standard-time zone name is copied as ASCII from offset 8.
	    byte[] zoneName = TimeZone.getDefault().getDisplayName(false, 0).getBytes("ASCII");
	    System.arraycopy(zoneName, 0, buffer, 8, zoneName.length);
	    return buffer;
	}
}
