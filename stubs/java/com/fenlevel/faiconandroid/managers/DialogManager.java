// Stand-in for the faiconandroid library's DialogManager (not served by any registry): shows
// simple alert dialogs and one shared, blocking progress dialog.
package com.fenlevel.faiconandroid.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class DialogManager {

    private static ProgressDialog progressDialog;

    private DialogManager() {
    }

    /** Shows an alert with a title, a message and a single "OK" button that closes it. */
    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Shows an alert with two buttons. The listener is called for the positive button; the
     * negative button only closes the dialog.
     */
    public static void showAlert(Context context, String title, String message, String positive,
                                 String negative, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** Shows an indeterminate progress dialog that the user cannot cancel. */
    public static void showProgress(Context context, String title, String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /** Closes the progress dialog opened by showProgress, if it is still showing. */
    public static void dismissProgress() {
        ProgressDialog dialog = progressDialog;
        progressDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already gone with its activity.
            }
        }
    }
}
