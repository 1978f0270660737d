/*
 * Thread-safe FIFO of byte-array copies, each stamped with the wall-clock time it was pushed.
 * Every method locks the instance, so producers and consumers may run on different threads.
 */
package com.melbelio.jinxingda.d;

import java.util.LinkedList;

public class ByteQueue {
    /**
     * Total length of all copies currently queued.
     */
    int totalBytes = 0;
    int count = 0;

    LinkedList<byte[]> data = new LinkedList<byte[]>();
    LinkedList<Long> timestamps = new LinkedList<Long>();

    public ByteQueue() {
    }

    public synchronized int size() {
        return count;
    }

    public synchronized boolean isEmpty() {
        return data.isEmpty();
    }

    public synchronized void push(byte[] datum, int count) {
        totalBytes += count;
        ++this.count;

        byte[] copy = new byte[count];
        // Copies only the first count bytes, so the caller may reuse datum as soon as push
        // returns. A count larger than datum.length throws.
        System.arraycopy(datum, 0, copy, 0, count);
        data.addLast(copy);
        timestamps.addLast(System.currentTimeMillis());
    }

    /**
     * If timestampInMilliSec is non-null, its first element receives the push time of the returned
     * array. Returns null when the queue is empty.
     */
    public synchronized byte[] pop(long[] timestampInMilliSec) {
        if (data.isEmpty()) {
            return null;
        }
        // data and timestamps are always added and removed together, so their heads always belong
        // to the same entry.
        byte[] datum = data.removeFirst();
        totalBytes -= datum.length;
        --count;

        long timestamp = timestamps.removeFirst();
        if (timestampInMilliSec != null) {
            timestampInMilliSec[0] = timestamp;
        }

        return datum;
    }

    public synchronized void removeAll() {
        if (!data.isEmpty()) {
            data.clear();
            timestamps.clear();
        }
        count = totalBytes = 0;
    }
}
