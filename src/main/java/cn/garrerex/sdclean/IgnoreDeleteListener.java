/*
 * Dialog button handler that closes UninstalledDialogActivity without deleting anything, leaving
 * the package's folders and the cleaned total unchanged.
 */
package cn.garrerex.sdclean;

import android.content.DialogInterface;

class IgnoreDeleteListener implements DialogInterface.OnClickListener {
    private final UninstalledDialogActivity activity;

    IgnoreDeleteListener(UninstalledDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
