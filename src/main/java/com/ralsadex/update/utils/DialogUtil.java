/*
 * Dismisses a dialog only when it exists and is showing and its activity, if one is given, is not
 * finishing; a null activity skips that last test.
 */
package com.ralsadex.update.utils;

import android.app.Activity;
import android.app.Dialog;

public class DialogUtil {

    /**
     * Dismisses a showing dialog unless its activity is finishing.
     */
    public static void dismissDialog(Activity activity, Dialog dialog) {
        if (dialog != null && dialog.isShowing() && (activity == null || !activity.isFinishing())) {
            dialog.dismiss();
        }
    }
}
