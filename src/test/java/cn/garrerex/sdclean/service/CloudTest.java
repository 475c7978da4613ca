/*
 * Tests the app's jobs that call the cloud API, driven through AppHost, which resets the app,
 * creates SD folders, installs packages and starts the scans. Each test then checks what the jobs
 * saved, uploaded or returned. The residue test relies on the cloud naming packages for folders it
 * does not know. The commit test seeds the collect tables and reads back the recorded uploads and
 * row counts. Two tests repoint static URL fields of CloudApiClient by reflection and restore the
 * old value in a finally block, because those fields are static and outlive the test.
 */
package cn.garrerex.sdclean.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import cn.garrerex.sdclean.AppHost;
import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.PropStore;
import cn.garrerex.sdclean.support.Database;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs that call the cloud API, against its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Looks up a declared field of CloudApiClient and opens it to reflection; callers pass null as
     * the instance, so the named field must be static.
     */
    private static Field url(String name) throws Exception {
        Field field = CloudApiClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void residueScanAsksTheCloudAboutUnknownFolders() throws Exception {
        AppHost.reset();
        File browser = AppHost.sd("QQBrowser");
        File music = AppHost.sd("kugou");
        AppHost.sd("youku");
        // Three folders exist, but youku's package is installed, so only the browser and music
        // folders count as residue, which gives the expected two results.
        AppHost.install("com.youku.phone");
        AppHost.start();

        List<CanCleanEntity> residue = AppHost.saved(TaskType.RESIDUE_FILE);
        assertEquals(2, residue.size());
        for (CanCleanEntity entity : residue) {
            // Entities are told apart by package name, so the loop holds for either result order.
            boolean isBrowser = entity.packageName.equals("com.tencent.mtt");
            assertEquals(isBrowser ? "QQ Browser" : "KuGou Music", entity.label);
            // the answer's "/../kugou" lies outside external storage
            assertArrayEquals(new String[]{(isBrowser ? browser : music).getPath()}, entity.filePaths);
        }
    }

    @Test
    public void commitUploadsCollectedDataAndKeepsItWhenTheUploadFails() throws Exception {
        Application app = AppHost.reset();
        PropStore store = PropStore.getInstance(app);
        SQLiteDatabase db = Database.getInstance(app).getWritableDatabase();
        db.execSQL("insert into uninstall_file(packageName, files) values('com.example.gone', '[\"/gone\"]')");
        db.execSQL("insert into package_locale(packageName, locales) values('com.example.gone', '[{\"locale\":\"default\",\"value\":\"Gone\"}]')");
        Intent commit = new Intent(app, CollectService.class).setFlags(1);
        Robolectric.buildService(CollectService.class, commit).create().startCommand(0, 1);
        AppHost.waitUntil(() -> store.properties.containsKey("uninstall"));

        // Takes the newest body recorded for /queue/udata, parses it as a JSON array, and checks
        // that its first record joins the uninstall_file row with the package_locale labels under
        // the key locale.
        JSONObject sent = new JSONArray(AppHost.cloud.uploads().get(AppHost.cloud.uploads().size() - 1)).getJSONObject(0);
        assertEquals("com.example.gone", sent.getString("packageName"));
        assertEquals("/gone", sent.getJSONArray("files").getString(0));
        assertEquals("Gone", sent.getJSONArray("locale").getJSONObject(0).getString("value"));
        // A successful upload empties uninstall_file.
        assertEquals(0, AppHost.count(db, "uninstall_file"));

        // the next upload waits until the stamp is a day old
        CollectService service = Robolectric.buildService(CollectService.class).create().get();
        db.execSQL("insert into uninstall_file(packageName, files) values('com.example.gone', '[]')");
        // The first commit has just written the uninstall stamp, so this run uploads nothing and
        // the row stays.
        service.new CommitTask().run();
        assertEquals(1, AppHost.count(db, "uninstall_file"));
        // Backdating the stamp by 86400000 ms, one day, lets the next run upload and clear the
        // table.
        store.setValue("uninstall", Long.toString(System.currentTimeMillis() - 86400000L));
        service.new CommitTask().run();
        assertEquals(0, AppHost.count(db, "uninstall_file"));

        db.execSQL("insert into uninstall_file(packageName, files) values('com.example.gone', '[]')");
        Object uploadUrl = url("uploadUrl").get(null);
        // Binding to port 0 takes a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so the upload's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            url("uploadUrl").set(null, "http://127.0.0.1:" + closed.getLocalPort() + "/queue/udata");
        }
        // Removing the stamp lets the commit run at once; the wait below ends when the job writes
        // the stamp again, even though the upload failed.
        store.properties.remove("uninstall");
        try {
            Robolectric.buildService(CollectService.class, commit).create().startCommand(0, 1);
            AppHost.waitUntil(() -> store.properties.containsKey("uninstall"));
            // an error answer keeps them too
            url("uploadUrl").set(null, AppHost.cloud.url() + "/queue/none");
            store.properties.remove("uninstall");
            service.new CommitTask().run();
        } finally {
            // Restores the original URL even if an assertion throws, so later tests upload where
            // they expect.
            url("uploadUrl").set(null, uploadUrl);
        }
        // Neither failed upload removed the row inserted above.
        assertEquals(1, AppHost.count(db, "uninstall_file"));
    }

    @Test
    public void binderValidatesThroughTheCloud() throws Exception {
        AppHost.reset();
        IRemoteService binder = IRemoteService.Stub.asInterface(AppHost.remoteService().get().onBind(null));
        // The status must be lowercase hex digits only.
        assertTrue(binder.getStatus().matches("[0-9a-f]+"));
        assertEquals("payload", binder.query("payload"));

        // an answer that doesn't echo echostr
        Object validateUrl = url("validateUrl").get(null);
        // Pointing validate at the generate endpoint returns a random code instead of echostr, so
        // the query must come back empty.
        url("validateUrl").set(null, url("generateUrl").get(null));
        try {
            assertEquals("", binder.query("payload"));
        } finally {
            url("validateUrl").set(null, validateUrl);
        }
    }
}
