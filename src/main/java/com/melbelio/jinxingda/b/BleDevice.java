/*
 * Value type for a device identified by name and key. equals and hashCode both use exactly these
 * two fields, so instances behave consistently as keys in hash sets and maps.
 */
package com.melbelio.jinxingda.b;

public class BleDevice {
    public String name;
    public String key;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BleDevice device = (BleDevice) o;

        // Null-safe comparison: two null names match, but a null and a non-null name never do. The
        // key is checked the same way below.
        if (name != null ? !name.equals(device.name) : device.name != null) {
            return false;
        }
        if (key != null ? !key.equals(device.key) : device.key != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the two hashes with the usual multiplier of 31, counting null as 0, which keeps
        // hashCode consistent with equals.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }
}
