package cn.garrerex.sdclean;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import cloudapi.CloudServer;
import cn.garrerex.sdclean.activity.ListActivity;
import cn.garrerex.sdclean.activity.MainActivity;
import cn.garrerex.sdclean.service.CollectService;
import cn.garrerex.sdclean.service.RemoteService;
import cn.garrerex.sdclean.service.TaskScheduler;
import cn.garrerex.sdclean.service.TaskType;
import cn.garrerex.sdclean.support.Database;
import cn.garrerex.sdclean.support.DatabaseHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part, as Android plays it: installs packages, signs the app, starts and binds the
 * services, and runs the main looper. One cloud API stand-in serves the whole run.
 */
public final class AppHost {
    public static final CloudServer cloud;
    /** The RemoteService of the last start. */
    public static ServiceController<RemoteService> service;

    static {
        try {
            cloud = new CloudServer(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("sdclean.cloud.url", cloud.url());
    }

    /**
     * Clears what the last test's process left in static fields and SDCleanApplication's start of
     * RemoteService (start plays it), and signs the app with the certificate of the cloud
     * stand-in's key.
     */
    public static Application reset() throws Exception {
        setStatic(PropStore.class, "instance", null);
        setStatic(TaskScheduler.class, "instance", null);
        setStatic(Database.class, "instance", null);
        setStatic(DatabaseHelpers.class, "helper", null);
        CollectService.runningTasks.clear();
        cached().clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(CloudServer.certificate())};
        return app;
    }

    /** RemoteService's results of the last scans, by TaskType code. */
    @SuppressWarnings("unchecked")
    public static Map<Integer, List<CanCleanEntity>> cached() throws Exception {
        Field cached = RemoteService.class.getDeclaredField("cachedEntities");
        cached.setAccessible(true);
        return (Map<Integer, List<CanCleanEntity>>) cached.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static PackageInfo install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * Delivers a broadcast to the receivers the manifest declares for it. Robolectric's own
     * registration of them drops their data schemes, so "package:" broadcasts would reach none.
     */
    public static void broadcast(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor()
                    .newInstance()).onReceive(app, intent);
        }
    }

    /** A folder under external storage, made with its parents. */
    public static File sd(String path) {
        File folder = new File(Environment.getExternalStorageDirectory(), path);
        folder.mkdirs();
        return folder;
    }

    public static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** Creates RemoteService and hands its binder to every bindService. */
    public static ServiceController<RemoteService> remoteService() {
        ServiceController<RemoteService> service = Robolectric.buildService(RemoteService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RemoteService.class), service.get().onBind(null));
        return service;
    }

    public static int count(Uri uri, String selection) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{"count(*)"}, selection, null, null)) {
            cursor.moveToNext();
            return cursor.getInt(0);
        }
    }

    public static int count(SQLiteDatabase db, String table) {
        return (int) DatabaseUtils.queryNumEntries(db, table);
    }

    public static List<CanCleanEntity> saved(TaskType type) {
        return ListActivity.loadEntities(RuntimeEnvironment.getApplication().getContentResolver(), type.getCode());
    }

    /**
     * Launches the app as Android does: MainActivity comes up, then RemoteService's start command
     * (from SDCleanApplication) runs the three scans; returns once each card shows its count.
     */
    public static MainActivity start() {
        service = remoteService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service.startCommand(0, 1);
        waitUntil(() -> !text(main, R.id.text2).isEmpty() && !text(main, R.id.text4).isEmpty()
                && !text(main, R.id.text6).isEmpty());
        waitUntil(AppHost::countsDone);
        return main;
    }

    /**
     * True once no main screen polls its counts: a poll left running would ask the next test's
     * RemoteService to scan.
     */
    public static boolean countsDone() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(MainActivity.class.getName() + "$CountTask")) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, its clock going on, until the condition holds; fails after 30 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
