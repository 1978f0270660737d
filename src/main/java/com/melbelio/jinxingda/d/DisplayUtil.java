/*
 * Converts dp to pixels for the current display, and lists the names offered for channel
 * selection.
 */
package com.melbelio.jinxingda.d;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtil {
    public static int dpToPx(Context context, float dp) {
        // The result is truncated toward zero. For example, 1.5 dp on a screen with density 3.0
        // gives 4.5, which is returned as 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Index 0 is the automatic option, and indices 1 to 32 are frequencies in MHz. The frequencies
     * are not in numeric order, so only the array position ties a name to an entry.
     */
    public static final String[] channelNames = {
            "自动获取",
            "5865MHz",
            "5845MHz",
            "5825MHz",
            "5805MHz",
            "5785MHz",
            "5765MHz",
            "5745MHz",
            "5725MHz",
            "5733MHz",
            "5752MHz",
            "5771MHz",
            "5790MHz",
            "5809MHz",
            "5828MHz",
            "5847MHz",
            "5866MHz",
            "5705MHz",
            "5685MHz",
            "5665MHz",
            "5645MHz",
            "5885MHz",
            "5905MHz",
            "5925MHz",
            "5945MHz",
            "5740MHz",
            "5760MHz",
            "5780MHz",
            "5800MHz",
            "5820MHz",
            "5840MHz",
            "5860MHz",
            "5880MHz"
    };
}
