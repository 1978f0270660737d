/*
 * Parses a fixed binary record made of a 64-byte zero-terminated name, 64 extra bytes, then a
 * channel byte and a region byte. getDeviceName decodes the name through CStrings.
 */
package com.zennora;

import java.util.Arrays;

public class DeviceInfo
{
	  private byte[] nameBytes = new byte[64];
	  private byte[] extraBytes = new byte[64];
	  private byte channel = 0;
	  private byte region = 0;
	  
	  public DeviceInfo(byte[] data)
	  {
		  Arrays.fill(this.nameBytes, (byte)0);
		  Arrays.fill(this.extraBytes, (byte)0);
		  // Shorter input leaves all fields zeroed, so the name then reads as "".
		  if (data.length < 143) {
			  return;
		  }
		  int pos = 0;
		  
		  System.arraycopy(data, pos, this.nameBytes, 0, this.nameBytes.length);
		  pos += this.nameBytes.length;
		  System.arraycopy(data, pos, this.extraBytes, 0, this.extraBytes.length);
		  pos += this.extraBytes.length;
		  this.channel = data[(pos++)];
		  this.region = data[(pos++)];
	  }
	  
	  public String getDeviceName()
	  {
	    return CStrings.fromCString(this.nameBytes);
	  }
}
