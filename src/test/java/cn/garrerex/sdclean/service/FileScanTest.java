/*
 * Tests the scans that walk external storage: the APK scan, the residue scan for folders of
 * removed packages, and the record of top-level folders taken when a package is uninstalled. Each
 * test resets the app through AppHost, lays out folders and files on the SD card, installs
 * packages where needed and starts the service. It then reads back the entities saved or cached
 * per TaskType. The APK test also marks its task status stale through DataProvider and asks the
 * binder to scan again. The uninstall test runs CollectService from the intent that the removal
 * broadcast starts.
 */
package cn.garrerex.sdclean.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import cn.garrerex.sdclean.AppHost;
import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.support.DataProvider;
import cn.garrerex.sdclean.support.Database;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The scans that rest on the native file listing.
 */
@RunWith(RobolectricTestRunner.class)
public class FileScanTest {
    @Test
    public void apkScanListsEveryApk() throws Exception {
        Application app = AppHost.reset();
        File demo = new File(AppHost.sd("a/b"), "demo.apk");
        try (InputStream in = getClass().getResourceAsStream("/demo.apk")) {
            // demo.apk is copied from the test resources so the scan can read its package name and
            // label.
            Files.copy(in, demo.toPath());
        }
        File broken = AppHost.write(new File(AppHost.sd("Download"), "broken.apk"), 10);
        AppHost.start();
        IRemoteService binder = IRemoteService.Stub.asInterface(AppHost.service.get().onBind(null));

        List<CanCleanEntity> apks = AppHost.saved(TaskType.PACKAGE_MANAGE);
        assertEquals(2, apks.size());
        for (CanCleanEntity apk : apks) {
            if (apk.packageName.equals("com.example.demo")) {
                assertEquals("Demo V2.0", apk.label);
                assertArrayEquals(new String[]{demo.getPath()}, apk.filePaths);
            } else {
                // broken.apk holds no package data, so its label falls back to its path.
                assertEquals(broken.getPath(), apk.label);
                assertArrayEquals(new String[]{broken.getPath()}, apk.filePaths);
            }
        }
        // Before anything is installed, both APKs have type 2.
        assertEquals("2 2", types());

        // once its status is stale, the scan runs again when asked, and finds the package installed
        AppHost.install("com.example.demo");
        ContentValues old = new ContentValues();
        old.put("time", 0);
        // Setting every task row's time to 0 makes the saved status stale, so the request below
        // runs the scan again.
        app.getContentResolver().update(DataProvider.TASK_PROCESS_URI, old, null, null);
        binder.setCleanable(TaskType.PACKAGE_MANAGE.getCode(), true);
        // The rescan is done when a status row reads 1 with a time after 0.
        AppHost.waitUntil(() -> AppHost.count(DataProvider.TASK_PROCESS_URI, "status = 1 and time > 0") == 1);
        // Now that it is installed, the demo package turns to type 1, while the broken file stays
        // at 2.
        assertEquals("1 2", types());
    }

    /** The scan's types (1 installed, 2 not), the demo package's first. */
    private static String types() throws Exception {
        String types = "";
        for (CanCleanEntity apk : AppHost.cached().get(TaskType.PACKAGE_MANAGE.getCode())) {
            // Prepends the demo's type and appends the other's, so the result reads demo first in
            // either cache order: other 2 then demo 1 gives "2" then "1 2", and demo 1 then other
            // 2 gives "1 " then "1 2".
            types = apk.packageName.equals("com.example.demo") ? apk.type + " " + types : types + apk.type;
        }
        return types;
    }

    @Test
    public void residueScanListsFoldersOfRemovedPackagesWithTheirLabels() throws Exception {
        AppHost.reset();
        AppHost.install("com.tencent.mm");
        for (String folder : new String[]{"tencent", "sina", "BaiduMap", "360"}) {
            // Four folders are made, but tencent belongs to the installed WeChat package, leaving
            // three residues.
            AppHost.sd(folder);
        }
        Locale locale = Locale.getDefault();
        // The default locale is switched only for the scan, so labels are chosen for Simplified
        // Chinese, and it is restored in finally.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            AppHost.start();
        } finally {
            Locale.setDefault(locale);
        }

        List<CanCleanEntity> residue = AppHost.saved(TaskType.RESIDUE_FILE);
        assertEquals(3, residue.size());
        for (CanCleanEntity entity : residue) {
            // Weibo gets its Chinese label, Baidu Maps keeps its default label, and the 360
            // folder's label is its package name.
            String expected = entity.packageName.equals("com.sina.weibo") ? "微博"
                    : entity.packageName.equals("com.baidu.BaiduMap") ? "Baidu Maps" : "com.qihoo360.mobilesafe";
            assertEquals(expected, entity.label);
            assertEquals(1, entity.filePaths.length);
        }
    }

    @Test
    public void uninstallRecordsTheTopFoldersOnce() throws Exception {
        Application app = AppHost.reset();
        AppHost.sd("tencent");
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone"));
        // Each pass adds a folder and then removes the same package again, so after both passes
        // the record must list tencent, first and second.
        for (String folder : new String[]{"first", "second"}) {
            AppHost.sd(folder);
            AppHost.broadcast(removed);
            Intent collect = shadowOf(app).getNextStartedService();
            // Flag 3 is what the receiver puts on the collect intent for a removed package.
            assertEquals(3, collect.getFlags());
            Robolectric.buildService(CollectService.class, collect).create().startCommand(0, 1);
            AppHost.waitUntil(() -> uninstallFiles(app).contains("/" + folder));
        }

        JSONArray files = new JSONArray(uninstallFiles(app));
        assertEquals(3, files.length());
        for (int i = 0; i < files.length(); i++) {
            // Stored paths never contain the external storage directory, so they are kept relative
            // to it.
            assertEquals(-1, files.getString(i).indexOf(Environment.getExternalStorageDirectory().getPath()));
        }
    }

    private static String uninstallFiles(Application app) {
        try (Cursor cursor = Database.getInstance(app).getReadableDatabase()
                .rawQuery("select files from uninstall_file where packageName = ?", new String[]{"com.example.gone"})) {
            String files = "";
            while (cursor.moveToNext()) {
                // Joins the files of every matching row, and returns an empty string when there
                // are none.
                files += cursor.getString(0);
            }
            return files;
        }
    }
}
