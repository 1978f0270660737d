/*
 * Holds the UUID strings for the heart-rate measurement characteristic and for the client
 * characteristic configuration descriptor. It also keeps a map from UUID strings to readable
 * names.
 */
package com.melbelio.jinxingda.d;

import java.util.HashMap;

public class BleConstants {
    /**
     * Filled once in the static block. Keys are full 128-bit UUID strings in lowercase.
     */
    private static HashMap<String, String> serviceNames = new HashMap<String, String>();
    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        serviceNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        serviceNames.put(heartRateMeasurementUuid, "Heart Rate Measurement");
        serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }
}
