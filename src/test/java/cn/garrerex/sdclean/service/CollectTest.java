/*
 * Tests the CollectService jobs that index installed apps' labels into package_locale, along with
 * the SQLite store behind them. Packages are registered with Robolectric's package manager and
 * given this app's own resources, so each label resolves to R.string.app_name, which LABEL expects
 * as the default-locale value. Tests either start the service from an Intent whose flags select
 * the job, or run a LocaleIndexTask directly on the test thread. They then read package_locale
 * back by package name. The static runningTasks map is shared, and the test that sets it to true
 * sets it back to false before going on.
 */
package cn.garrerex.sdclean.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import cn.garrerex.sdclean.AppHost;
import cn.garrerex.sdclean.PropStore;
import cn.garrerex.sdclean.R;
import cn.garrerex.sdclean.support.Database;

import java.lang.reflect.Method;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * CollectService's label index and its store.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
    /**
     * The locales JSON expected for any package installed by install(): a single default entry.
     */
    private static final String LABEL = "[{\"locale\":\"default\",\"value\":\"SD Clean\"}]";

    /** An installed app labelled with this app's R.string.app_name. */
    private static void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.labelRes = R.string.app_name;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Registering the resources under the package name lets the package manager resolve
        // labelRes against this app's strings.
        ShadowPackageManager.resources.put(packageName, RuntimeEnvironment.getApplication().getResources());
    }

    private static String locales(String packageName) {
        try (Cursor cursor = Database.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select locales from package_locale where packageName = ?", new String[]{packageName})) {
            // Returns null when the package has no row, which tests use to show that a package was
            // not indexed.
            return cursor.moveToNext() ? cursor.getString(0) : null;
        }
    }

    private static CollectService start(Intent intent) {
        // Runs onCreate and one onStartCommand with start id 1, then returns the service; the job
        // finishes later, so callers poll with waitUntil.
        return Robolectric.buildService(CollectService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void installedAppGetsItsLabelsIndexed() throws Exception {
        Application app = AppHost.reset();
        install("com.example.added", 0);
        // An existing '[]' row shows that the index job overwrites the locales rather than only
        // inserting them.
        Database.getInstance(app).getWritableDatabase()
                .execSQL("insert into package_locale(packageName, locales) values('com.example.added', '[]')");
        AppHost.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        Intent collect = shadowOf(app).getNextStartedService();
        // Flag 4 is what the receiver puts on the collect intent for an added package.
        assertEquals(4, collect.getFlags());
        start(collect);
        AppHost.waitUntil(() -> LABEL.equals(locales("com.example.added")));
    }

    @Test
    public void allAppsAreIndexedOnce() throws Exception {
        Application app = AppHost.reset();
        install("com.example.first", 0);
        CollectService service = start(new Intent(app, CollectService.class).setFlags(2));
        // The index-all job marks completion by setting indexed.app.locale to "true".
        AppHost.waitUntil(() -> "true".equals(PropStore.getInstance(app).getValue("indexed.app.locale", null)));
        assertEquals(LABEL, locales("com.example.first"));

        install("com.example.later", 0);
        // Once that property is set, running the task again indexes nothing, so the later package
        // gets no row.
        service.new LocaleIndexTask().run();
        assertNull(locales("com.example.later"));
    }

    @Test
    public void runningTasksAreNotStartedTwiceAndSystemAppsAreSkipped() throws Exception {
        AppHost.reset();
        install("com.example.app", 0);
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        CollectService service = Robolectric.buildService(CollectService.class).create().get();
        // With LocaleIndexTask marked as running, the next run skips its work and leaves the mark
        // as true.
        CollectService.runningTasks.put(CollectService.LocaleIndexTask.class, true);
        service.new LocaleIndexTask("com.example.app").run();
        assertNull(locales("com.example.app"));
        assertTrue(CollectService.runningTasks.get(CollectService.LocaleIndexTask.class));

        // Clearing the mark lets the task run; the system app still gets no row because of
        // FLAG_SYSTEM.
        CollectService.runningTasks.put(CollectService.LocaleIndexTask.class, false);
        service.new LocaleIndexTask("com.example.app").run();
        service.new LocaleIndexTask("com.example.system").run();
        assertEquals(LABEL, locales("com.example.app"));
        assertNull(locales("com.example.system"));
    }

    @Test
    public void parseLocaleTakesUpToThreeParts() throws Exception {
        // parseLocale is private, so it is reached by reflection.
        Method parseLocale = CollectService.class.getDeclaredMethod("parseLocale", String.class);
        parseLocale.setAccessible(true);
        CollectService service = new CollectService();
        assertEquals(new Locale("zh"), parseLocale.invoke(service, "zh"));
        assertEquals(new Locale("zh", "CN"), parseLocale.invoke(service, "zh_CN"));
        // One to three parts map to language, country and variant in that order; four parts give
        // null.
        assertEquals(new Locale("sr", "RS", "Latn"), parseLocale.invoke(service, "sr_RS_Latn"));
        assertNull(parseLocale.invoke(service, "a_b_c_d"));
    }

    @Test
    public void collectedDataOutlivesTheProcess() throws Exception {
        Application app = AppHost.reset();
        Database.getInstance(app).getWritableDatabase()
                .execSQL("insert into uninstall_file(packageName, files) values('com.example.gone', '[]')");
        Database.getInstance(app).getWritableDatabase()
                .execSQL("insert into package_locale(packageName, locales) values('com.example.gone', '[]')");
        // Closing the helper and resetting the app mimics a new process, so the rows must come
        // back from the database file.
        Database.getInstance(app).close();
        AppHost.reset();
        assertEquals(1, AppHost.count(Database.getInstance(app).getReadableDatabase(), "uninstall_file"));
        assertEquals("[]", locales("com.example.gone"));
    }
}
