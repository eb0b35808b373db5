/*
 * Shows a plain alert; the OK button has no listener, so tapping it only dismisses the dialog.
 */
package com.evmeto.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogHelper {

    /**
     * Shows the message in an alert with an OK button.
     */
    public static void showDialog(String message, Context context) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }
}
