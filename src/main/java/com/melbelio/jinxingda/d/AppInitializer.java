/*
 * Lazily caches the default SharedPreferences. init must be called before getString, because until
 * then prefs is null.
 */
package com.melbelio.jinxingda.d;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppInitializer {

    private static SharedPreferences prefs = null;
    private static SharedPreferences.Editor editor = null;

    public static void init(Context context) {
        // Later calls keep the first preferences object, whatever context they pass.
        if (null == prefs) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
}
