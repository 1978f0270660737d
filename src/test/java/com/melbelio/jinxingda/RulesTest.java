/*
 * Checks the byte layouts and small rules of the packet, number, address, queue and device helpers
 * with fixed inputs. Multi-byte fields are read and written low byte first. Short or null input
 * yields zero or empty values instead of an exception, and devices compare by name and key.
 */
package com.melbelio.jinxingda;

import static org.junit.Assert.*;

import com.melbelio.jinxingda.b.BleDevice;
import com.melbelio.jinxingda.d.ByteQueue;
import com.melbelio.jinxingda.d.IpAddressHelper;
import com.melbelio.jinxingda.d.NumberUtils;
import com.zennora.CStrings;
import com.zennora.DeviceInfo;
import com.zennora.PacketHeaders;
import com.zennora.PacketInfo;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class RulesTest {
    @Test
    public void packetInfoReadsLittleEndianFieldsAndClearsOnShortInput() {
        byte[] block = new byte[24];
        // Little-endian: bytes 1, 2 make 1 + 2 * 256 = 513, and 0x10, 0x27 make 0x2710 = 10000.
        block[0] = 1; block[1] = 2;
        block[4] = (byte) 0x10; block[5] = 0x27;
        // Byte 12 as 0x80 reads back as -128, so the flags are signed.
        block[8] = 5; block[12] = (byte) 0x80;
        PacketInfo info = new PacketInfo();
        info.setData(block);
        assertEquals(513, info.getSequence());
        assertEquals(10000, info.getLength());
        assertEquals(5, info.getTimestamp());
        assertEquals(-128, info.getFlags());
        // A 23-byte block is too short for the 24-byte layout and clears all fields to zero, as
        // null does after valid data.
        info.setData(new byte[23]);
        assertEquals(0, info.getLength());
        assertEquals(0, info.getSequence());
        info.setData(block);
        info.setData(null);
        assertEquals(0, info.getLength());
    }

    @Test
    public void deviceInfoNamesUpToTheFirstZeroAndNeedsAFullBlock() {
        byte[] data = new byte[143];
        System.arraycopy("G58".getBytes(), 0, data, 0, 3);
        assertEquals("G58", new DeviceInfo(data).getDeviceName());
        // A 142-byte block is one short of the 143 needed, so the name is empty.
        assertEquals("", new DeviceInfo(new byte[142]).getDeviceName());
        assertEquals("ab", CStrings.fromCString(new byte[]{'a', 'b'}));
        // Stops at the first zero byte, so a leading zero gives an empty string, and an array with
        // no zero is read whole.
        assertEquals("", CStrings.fromCString(new byte[]{0, 'a'}));
    }

    @Test
    public void packetHeadersLayOutIdAndTime() throws Exception {
        // Twelve bytes: the id, then the two values, then nine zeros.
        assertArrayEquals(new byte[]{0x2B, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                PacketHeaders.createHeader(0x2B, 1, 2));
        Calendar now = Calendar.getInstance();
        byte[] time = PacketHeaders.createTimestampBlock();
        assertEquals(32, time.length);
        // The year is little-endian in bytes 0 and 1, the month is stored 1-based in byte 2, and
        // the zone's ASCII name starts at byte 8.
        assertEquals(now.get(Calendar.YEAR), (time[0] & 0xFF) | (time[1] & 0xFF) << 8);
        assertEquals(now.get(Calendar.MONTH) + 1, time[2]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), time[3]);
        assertEquals(0, time[7]);
        String zone = TimeZone.getDefault().getDisplayName(false, 0);
        assertEquals(zone, new String(time, 8, zone.length(), "ASCII"));
    }

    @Test
    public void numbersAndAddresses() {
        assertEquals(513, NumberUtils.bytesToInt(new byte[]{1, 2, 0, 0}));
        // Little-endian and signed: 0xFFFFE889 is 6007 below zero.
        assertEquals(-6007, NumberUtils.bytesToInt(new byte[]{(byte) 0x89, (byte) 0xE8, -1, -1}));
        assertEquals(0x04030201, NumberUtils.bytesToInt(new byte[]{1, 2, 3, 4}));
        // One decimal place: 1536 / 1024 = 1.5, and exactly 1024 * 1024 becomes 1.0MB.
        assertEquals("1.5KB", NumberUtils.formatSize(1536));
        assertEquals("1.0MB", NumberUtils.formatSize(1024 * 1024));
        // The low byte becomes the first octet, so 0x0A0BA8C0 reads C0, A8, 0B, 0A as
        // 192.168.11.10.
        assertEquals("192.168.11.10", IpAddressHelper.longToIp(0x0A0BA8C0));
        assertEquals("10.0.0.200", IpAddressHelper.longToIp(0xC800000A));
    }

    @Test
    public void byteQueueKeepsOrderCopiesAndStamps() throws InterruptedException {
        ByteQueue queue = new ByteQueue();
        long[] stamp = new long[1];
        assertNull(queue.pop(stamp));
        byte[] first = {1, 2, 3};
        long before = System.currentTimeMillis();
        queue.push(first, 2);
        // Changing the source after push leaves the queued bytes intact, and only the first two
        // bytes were taken.
        first[0] = 9;
        queue.push(new byte[]{4}, 1);
        assertEquals(2, queue.size());
        assertArrayEquals(new byte[]{1, 2}, queue.pop(stamp));
        // The stamp holds the push time; the later push after a five-millisecond sleep yields a
        // stamp at or after that moment.
        assertTrue(stamp[0] >= before && stamp[0] <= System.currentTimeMillis());
        // Passing null skips the stamp.
        assertArrayEquals(new byte[]{4}, queue.pop(null));
        assertTrue(queue.isEmpty());
        queue.push(first, 1);
        queue.pop(null);
        Thread.sleep(5);
        long later = System.currentTimeMillis();
        queue.push(first, 1);
        queue.pop(stamp);
        assertTrue(stamp[0] >= later);
        queue.push(first, 1);
        queue.removeAll();
        assertEquals(0, queue.size());
        assertNull(queue.pop(stamp));
    }

    private static BleDevice device(String name, String key) {
        BleDevice device = new BleDevice();
        device.name = name;
        device.key = key;
        return device;
    }

    @Test
    public void bleDevicesAreEqualByNameAndKey() {
        // Equality and hash code follow name and key together, and two null names with null keys
        // are equal.
        assertEquals(device("G58", "AA:BB"), device("G58", "AA:BB"));
        assertEquals(device("G58", "AA:BB").hashCode(), device("G58", "AA:BB").hashCode());
        assertNotEquals(device("G58", "AA:BB"), device("G58", "AA:BC"));
        assertNotEquals(device("G58", "AA:BB"), device(null, "AA:BB"));
        assertEquals(device(null, null), device(null, null));
    }
}
