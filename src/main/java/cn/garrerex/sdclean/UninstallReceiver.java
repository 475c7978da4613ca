/*
 * Reacts to a package broadcast for any package other than this app. It first starts
 * CollectService with flag value 3, then looks the package up in the app's SQLite database db.db
 * to build a CanCleanEntity with a localized label and known leftover paths. If the package is no
 * longer installed and at least one of those paths still exists on external storage, it launches
 * the UNINSTALL_EVENT_ACTION activity with the entity. Fields carry state from onReceive into the
 * helper methods, so they hold only one call's values.
 */
package cn.garrerex.sdclean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import cn.garrerex.sdclean.service.CollectService;

import java.io.File;
import java.util.Locale;

public class UninstallReceiver extends BroadcastReceiver {
    private Context context;
    private CanCleanEntity entity;
    private Locale locale = Locale.getDefault();
    private String packageName;

    /**
     * Runs three queries: the package id by name, then the label for the current locale, and
     * finally every stored file path. The label falls back to the "default" locale and then to the
     * package name. An unknown package leaves entity null, and a database error is logged with
     * entity left as far as it got.
     */
    private void analysisPackage() {
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(this.context.getDatabasePath("db.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = db.rawQuery("select p.id from package p where p.name=?", new String[]{this.packageName});
            if (c.moveToNext()) {
                this.entity = new CanCleanEntity();
                // Locale.toString gives forms such as en_US, so the stored locale has to match
                // that exact text.
                Cursor c1 = db.rawQuery("select pn.name from package_name pn where pn.package_id=? and pn.locale=?", new String[]{c.getString(0), this.locale.toString()});
                if (c1.moveToNext()) {
                    this.entity.label = c1.getString(0);
                    c1.close();
                } else {
                    c1.close();
                    c1 = db.rawQuery("select pn.name from package_name pn where pn.package_id=? and pn.locale=?", new String[]{c.getString(0), "default"});
                    if (c1.moveToNext()) {
                        this.entity.label = c1.getString(0);
                    } else {
                        this.entity.label = this.packageName;
                    }
                    c1.close();
                }
                this.entity.packageName = this.packageName;
                c1 = db.rawQuery("select file_path from files f where f.package_id=?", new String[]{c.getString(0)});
                int j = 0;
                // The array is sized from the cursor count and filled in query order.
                String[] filePaths = new String[c1.getCount()];
                while (c1.moveToNext()) {
                    filePaths[j] = c1.getString(0);
                    j++;
                }
                c1.close();
                this.entity.filePaths = filePaths;
            }
            c.close();
            db.close();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "analysis failed", e);
        }
    }

    private void startUninstallActivity() {
        Intent uninstall = new Intent("cn.garrerex.sdclean.UNINSTALL_EVENT_ACTION");
        // NEW_TASK is needed because a receiver's context is not an activity.
        uninstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle extras = new Bundle();
        extras.putSerializable("data", this.entity);
        uninstall.putExtras(extras);
        this.context.startActivity(uninstall);
        Log.d("UninstallReceiver", "start activity " + uninstall);
    }

    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.packageName = intent.getData().getSchemeSpecificPart();
        // The app's own package is ignored completely: no service starts and nothing is shown.
        if (!"cn.garrerex.sdclean".equals(this.packageName)) {
            Intent collectService = new Intent(context, CollectService.class);
            collectService.setFlags(3);
            collectService.putExtra("packageName", this.packageName);
            context.startService(collectService);
            Log.d("UninstallReceiver", "packageName=" + this.packageName);
            analysisPackage();
            // Packages unknown to the database stop here, after CollectService has already been
            // started.
            if (this.entity == null) {
                return;
            }
            // If the package is still installed, nothing is shown.
            for (PackageInfo info : this.context.getPackageManager().getInstalledPackages(0)) {
                if (info.packageName.equals(this.packageName)) {
                    Log.d("UninstallReceiver", "matched install package[" + this.packageName + "]");
                    return;
                }
            }
            String[] filePaths = this.entity.filePaths;
            boolean isExists = false;
            File sdPath = Environment.getExternalStorageDirectory();
            if (filePaths != null) {
                for (String path : filePaths) {
                    // Paths from the database are taken as relative to external storage, and one
                    // existing path is enough to show the activity.
                    if (new File(sdPath, path).exists()) {
                        isExists = true;
                        break;
                    }
                }
            }
            if (isExists) {
                startUninstallActivity();
            } else {
                Log.d("UninstallReceiver", "There is no need to display dialog box");
            }
        }
    }
}
