/*
 * Shows short toasts, gated by a process-wide flag.
 */
package com.melbelio.jinxingda.d;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    /**
     * While this flag is false, showToast does nothing.
     */
    public static boolean enabled = true;

    public static void showToast(Context context, CharSequence text) {
        if (enabled) {
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }
    }
}
