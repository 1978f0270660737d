/*
 * Decodes a received packet descriptor from a byte array into sequence, length, timestamp, flags
 * and crc fields, and returns them through getters.
 */
package com.zennora;

public class PacketInfo
{
	/* Little-endian layout: sequence at 0, length at 4, timestamp at 8, flags byte at 12, crc at 16. */
	
	 int sequence = 0;
	 int length = 0;
	 long timestamp = 0L;
	 byte flags = 0;
	 int crc = 0;
	  
	 public void setData(byte[] data)
	 {
		 // A null array or one shorter than 24 bytes resets the fields instead of being decoded.
		 if ((data == null) || (data.length < 24)) {
			 reset();
		 } else {
			 int ndx = 0;
			 // Each field is built from four bytes, lowest first, so the bytes 01 02 00 00 give
			 // 0x0201, which is 513.
			 this.sequence = ((data[(ndx++)] & 0xFF) << 0 | (data[(ndx++)] & 0xFF) << 8 | (data[(ndx++)] & 0xFF) << 16 | (data[(ndx++)] & 0xFF) << 24);
			 this.length = ((data[(ndx++)] & 0xFF) << 0 | (data[(ndx++)] & 0xFF) << 8 | (data[(ndx++)] & 0xFF) << 16 | (data[(ndx++)] & 0xFF) << 24);
			 this.timestamp = ((data[(ndx++)] & 0xFF) << 0 | (data[(ndx++)] & 0xFF) << 8 | (data[(ndx++)] & 0xFF) << 16 | (data[(ndx++)] & 0xFF) << 24);
			    
	     // Only byte 12 is kept for flags, and the skip of 4 puts the crc read at offset 16.
	     this.flags = data[ndx];
	     ndx += 4;
	     this.crc = ((data[(ndx++)] & 0xFF) << 0 | (data[(ndx++)] & 0xFF) << 8 | (data[(ndx++)] & 0xFF) << 16 | (data[(ndx++)] & 0xFF) << 24);
	   }
	 }
	  
	 private void reset()
	 {
		 this.sequence = 0;
		 this.length = 0;
		 this.timestamp = 0L;
		 this.flags = 0;
	 }
	  
	public int getSequence()
	 {
	    return this.sequence;
	 }
	  
	 public int getLength()
	 {
	    return this.length;
	 }
	  
	 public long getTimestamp()
	 {
	    return this.timestamp;
	 }
	  
	 public int getFlags()
	 {
	    return this.flags;
	 }
}
