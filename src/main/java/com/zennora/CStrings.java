/*
 * Converts a zero-terminated byte buffer to a String, stopping at the first zero byte or at the
 * array end.
 */
package com.zennora;

public class CStrings
{
	public static final String fromCString(byte[] data)
	  {
	    int len = 0;
	    while (len < data.length)
	    {
	      if (data[len] != 0) {
	        len++;
	      } else {
	    	  break;
	      }
	    }
	    if (len == 0) {
	      return "";
	    }
	    // Decodes with the platform default charset, so {65,66,0,67} yields "AB".
	    return new String(data, 0, len);
	  }
}
