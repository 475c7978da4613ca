package cn.garrerex.sdclean;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

/**
 * Deletes the removed package's folders, which are relative to external storage, and adds the
 * freed bytes to the cleaned total.
 */
class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    private final UninstalledDialogActivity activity;

    ConfirmDeleteListener(UninstalledDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        long freed = 0;
        File sdPath = Environment.getExternalStorageDirectory();
        if (activity.entity.filePaths != null) {
            for (String path : activity.entity.filePaths) {
                freed += CleanUtils.deleteFile(new File(sdPath, path));
            }
        }
        PropStore.getInstance(activity).addCleanSize(freed);
        activity.finish();
    }
}
