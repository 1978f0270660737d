/*
 * Formats a 32-bit IPv4 value, stored lowest byte first, as dotted decimal.
 */
package com.melbelio.jinxingda.d;

public class IpAddressHelper {
    public static String longToIp(long ip) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf((int) (ip & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));
        sb.append('.');
        sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));
        return sb.toString();
    }
}
