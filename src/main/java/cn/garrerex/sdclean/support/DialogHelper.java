/*
 * Callers check shouldShow and then build the dialog with createDialog. shouldShow stores the
 * version while it answers, so a second call for the same version returns false even if no dialog
 * was ever shown.
 */
package cn.garrerex.sdclean.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import cn.garrerex.sdclean.PropStore;
import cn.garrerex.sdclean.R;

/**
 * The changelog dialog, shown once per version.
 */
public class DialogHelper {
    private final Activity activity;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * True the first time it is asked for a versionCode; the shown version is kept in PropStore.
     */
    public boolean shouldShow() {
        String version;
        try {
            // The versionCode, as a decimal string, is the value compared with and stored under
            // changelog.version.
            version = Integer.toString(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the dialog is never shown.
            return false;
        }
        PropStore store = PropStore.getInstance(activity);
        // On the first run the stored value is null, equals fails, and the dialog shows.
        if (version.equals(store.getValue("changelog.version", null))) {
            return false;
        }
        store.setValue("changelog.version", version);
        return true;
    }

    public AlertDialog createDialog() {
        // An OK button with a null listener only dismisses the dialog.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.changelog_title)
                .setMessage(R.string.changelog_text)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
