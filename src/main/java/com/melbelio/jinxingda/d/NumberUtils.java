/*
 * Formats byte counts as KB or MB with one decimal place, and assembles a little-endian int from
 * four bytes.
 */
package com.melbelio.jinxingda.d;

public class NumberUtils {
    public static String formatSize(int sizeInBytes) {
        // Values below 1 MiB are shown in KB. For example, 1536 gives "1.5KB" and 1048576 gives
        // "1.0MB".
        if (sizeInBytes < 1024 * 1024) {
            return String.format("%.1fKB", sizeInBytes / 1024.0f);
        } else {
            return String.format("%.1fMB", sizeInBytes / (1024.0f * 1024));
        }
    }

    public static int bytesToInt(byte[] bytes) {
        // Each byte is masked or shifted into its own 8-bit slot so sign extension cannot spill
        // into other bytes. For example, {1,2,3,4} gives 0x04030201.
        int value = (bytes[0] & 0xFF);
        value |= (bytes[1] << 8 & 0xFF00);
        value |= (bytes[2] << 24 >>> 8);
        value |= (bytes[3] << 24);
        return value;
    }
}
