/*
 * Builds and immediately shows an AlertDialog from optional parts. Each null text leaves out its
 * title, message or button. The short overload passes no negative button, cancelable true, and no
 * show, cancel or dismiss listener. The dialog is returned already showing and cannot be dismissed
 * by touching outside it. When the context is not an activity, it gets the system alert window
 * type.
 */
package com.melbelio.jinxingda.d;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

public class DialogHelper {

    /**
     * Convenience form with only positive and neutral buttons; everything else takes the defaults
     * listed above.
     */
    public static AlertDialog showDialog(Context context,
                                         String title, String message,
                                         String positiveText, DialogInterface.OnClickListener positiveListener,
                                         String neutralText, DialogInterface.OnClickListener neutralListener) {
        return showDialog(context, title, message,
                positiveText, positiveListener,
                neutralText, neutralListener,
                null, null,
                null, true, null, null);
    }

    public static AlertDialog showDialog(Context context,
                                         String title, String message,
                                         String positiveText, DialogInterface.OnClickListener positiveListener,
                                         String neutralText, DialogInterface.OnClickListener neutralListener,
                                         String negativeText, DialogInterface.OnClickListener negativeListener,
                                         AlertDialog.OnShowListener showListener, boolean cancelable,
                                         DialogInterface.OnCancelListener cancelListener,
                                         AlertDialog.OnDismissListener dismissListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        // cancelable only decides whether cancelListener is attached. The builder's own cancelable
        // setting is left at its default.
        if (cancelable) {
            builder.setOnCancelListener(cancelListener);
        }
        AlertDialog dialog = builder.create();
        // a dialog shown outside an activity needs a system alert window
        if (!(context instanceof Activity)) {
            // getWindow can be used here because create has already built the dialog.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.setOnDismissListener(dismissListener);
        dialog.setOnShowListener(showListener);
        // Touching outside the dialog does not close it, even when cancelable is true.
        dialog.setCanceledOnTouchOutside(false);
        // show runs before the method returns, so the show listener set above fires for this first
        // showing.
        dialog.show();
        return dialog;
    }
}
