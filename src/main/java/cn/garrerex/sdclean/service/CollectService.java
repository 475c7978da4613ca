/*
 * Handles background collection requests chosen by the incoming intent's flags value, each on a
 * new thread: 1 uploads stored uninstall records, 2 indexes label translations for all installed
 * non-system apps once, 3 stores a listing of external storage under a package name, and 4 indexes
 * one package's labels. The tasks share the static runningTasks map keyed by task class. isRunning
 * claims a class atomically and setRunning releases it in a finally, so at most one task of each
 * class does work at a time. Labels and listings go into the package_locale and uninstall_file
 * tables, which CommitTask later joins, uploads and clears.
 */
package cn.garrerex.sdclean.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;

import cn.garrerex.natives.NativeFileUtils;
import cn.garrerex.sdclean.PropStore;
import cn.garrerex.sdclean.support.Database;
import cn.garrerex.sdclean.support.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectService extends Service {

    /**
     * Static, so the busy flags outlive a single service instance; a missing key and false both
     * count as idle.
     */
    public static Map<Class<? extends Runnable>, Boolean> runningTasks = new ConcurrentHashMap<Class<? extends Runnable>, Boolean>();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            Logger.log("CollectService", "collect service started incoming flags is " + intent.getFlags());
            String packageName = intent.getStringExtra("packageName");
            // The request type is read from the intent's flags field, not from an extra; any value
            // other than 1 to 4 starts nothing.
            switch (intent.getFlags()) {
                case 1:
                    new Thread(new CommitTask()).start();
                    break;
                case 2:
                    new Thread(new LocaleIndexTask()).start();
                    break;
                case 3:
                    new Thread(new UninstallTask(packageName)).start();
                    break;
                case 4:
                    new Thread(new LocaleIndexTask(packageName)).start();
                    break;
            }
        }

        // The restart mode is whatever the base Service returns, since nothing here overrides it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes per-locale app labels to package_locale; with no package name it indexes all
     * installed apps, otherwise only the named one.
     */
    class LocaleIndexTask implements Runnable {

        SQLiteDatabase database;

        String packageName;

        LocaleIndexTask() {
            // The writable database is opened here, on the thread that builds the task, not later
            // inside run.
            this.database = Database.getInstance(getApplicationContext()).getWritableDatabase();
        }

        LocaleIndexTask(String packageName) {
            this.database = Database.getInstance(getApplicationContext()).getWritableDatabase();
            this.packageName = packageName;
        }

        void indexInstalledPackages() throws PackageManager.NameNotFoundException, JSONException {
            PropStore store = PropStore.getInstance(getApplicationContext());
            // A stored "true" makes the full index a one-time job. The flag is set only after
            // every package was stored without a checked exception, so a failure leaves it unset
            // and the next request starts over.
            String value = store.getValue("indexed.app.locale", "false");
            if(value.equals("true")) {
                return;
            }
            List<PackageInfo> installedPackages = CollectService.this.getApplicationContext().getPackageManager().getInstalledPackages(0);
            if(installedPackages != null) {
                for (PackageInfo installedPackage : installedPackages) {
                    storeLocales(installedPackage, database);
                }
                store.setValue("indexed.app.locale", "true");
                store.save();
            }
        }

        void storeLocales(PackageInfo pkg, SQLiteDatabase db) throws PackageManager.NameNotFoundException, JSONException {
            Logger.log("CollectService", "getAppLabel in package:" + pkg.packageName + " and isSystem:" + (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM));
            // Applies to both the full and the single-package path, so a system app named in a
            // type-4 request is never indexed.
            if((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                return; // system packages are skipped
            }
            JSONArray locales = buildLocaleLabels(pkg.applicationInfo);
            // An empty array means even the default label could not be read, and then nothing is
            // written.
            if (locales != null && locales.length() != 0) {
                // Select-then-write works as an upsert keyed by packageName: an existing row gets
                // its locales replaced, otherwise a new row is inserted.
                Cursor localeCursor = db.rawQuery("select * from package_locale where packageName = ?", new String[]{pkg.packageName});
                if(localeCursor.moveToNext()) {
                    db.execSQL("update package_locale set locales=? where packageName=?", new String[]{locales.toString(), pkg.packageName});
                } else {
                    db.execSQL("insert into package_locale(locales, packageName) values(?,?)", new String[]{locales.toString(), pkg.packageName});
                }
                if (localeCursor != null && !localeCursor.isClosed()) {
                    localeCursor.close();
                }
            }
        }

        void indexPackage(String packageName) throws PackageManager.NameNotFoundException, JSONException {
            // Throws NameNotFoundException when the package is not installed; run logs it and
            // clears the flag.
            PackageInfo pkg = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            storeLocales(pkg, this.database);
        }

        @Override
        public void run() {
            Logger.log("CollectService", "appinfo collect task is go");
            // A request made while another LocaleIndexTask of either form is running is
            // dropped, not queued, and leaves that run's flag set.
            if(isRunning(LocaleIndexTask.class)) {
                return;
            }
            try {
                // A type-4 request whose intent has no packageName extra arrives here with null
                // and falls back to the full index.
                if (packageName != null) {
                    indexPackage(this.packageName);
                } else {
                    indexInstalledPackages();
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.log("CollectService", "", e);
            } catch (JSONException e) {
                Logger.log("CollectService", "", e);
            } finally {
                setRunning(LocaleIndexTask.class, false);
            }
        }
    }

    /**
     * Stores a snapshot of external-storage paths, made relative to the storage root, in
     * uninstall_file under the given package name.
     */
    class UninstallTask implements Runnable {

        private String packageName;
        UninstallTask(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            if(isRunning(UninstallTask.class)) {
                return;
            }
            try {
                Logger.log("CollectService", "uninstall collect task is go");
                String[] files = NativeFileUtils.listFilesIn(Environment.getExternalStorageDirectory().getPath(), 2, 1);
                for(int i = 0; i < files.length; i++) {
                    // Removing the storage root turns absolute paths into relative ones, e.g. root
                    // /sdcard and /sdcard/Foo gives /Foo; replace removes every occurrence of the
                    // root, not only the leading one.
                    files[i] = files[i].replace(Environment.getExternalStorageDirectory().getPath(), "");
                }
                JSONArray filesArray = new JSONArray(Arrays.asList(files));
                Logger.log("CollectService", filesArray.toString());

                SQLiteDatabase database = Database.getInstance(getApplicationContext()).getWritableDatabase();
                // Same upsert pattern as storeLocales, so each package keeps only its latest
                // snapshot.
                Cursor pCursor = database.rawQuery("select * from uninstall_file where packageName = ?", new String[]{packageName});
                if (pCursor.moveToNext()) {
                    database.execSQL("update uninstall_file set files = ? where packageName=?", new String[]{filesArray.toString(), packageName});
                } else {
                    database.execSQL("insert into uninstall_file(packageName, files) values(?,?)", new String[]{packageName, filesArray.toString()});
                }
                if (pCursor != null && !pCursor.isClosed()) {
                    pCursor.close();
                }
            } finally {
                setRunning(UninstallTask.class, false);
            }
        }
    }

    /**
     * Uploads every uninstall_file row at most once a day. Each row is joined with that package's
     * stored locale labels when present, and the table is emptied after a successful send.
     */
    class CommitTask implements Runnable {
        @Override
        public void run() {
            PropStore store = PropStore.getInstance(getApplicationContext());
            if(isRunning(CommitTask.class)) {
                return;
            }
            // The upload proceeds when no stamp exists or the last stamp is at least 86,400,000
            // ms (24 × 60 × 60 × 1000) old. A stamp under a day old ends this run without
            // uploading.
            boolean timeArrived = true;
            try {

                Logger.log("CollectService", "commit server task is go");

                if(store.properties.containsKey("uninstall")) {
                    // The stamp is read as epoch milliseconds. A non-numeric value throws
                    // NumberFormatException, which the catch logs, and because timeArrived is
                    // still true the finally then rewrites the stamp.
                    long lastCommit = Long.valueOf(store.getValue("uninstall", "0"));
                    long currentMils = System.currentTimeMillis();

                    long gapMils = currentMils - lastCommit;
                    if(gapMils < 86400000L) {
                        timeArrived = false;
                    }
                }

                if(!timeArrived) {
                    // Returning here still passes through the finally, which clears the busy flag
                    // but leaves the stamp unchanged.
                    return;
                }

                JSONArray jArray = new JSONArray();

                SQLiteDatabase database = Database.getInstance(getApplicationContext()).getWritableDatabase();

                Cursor cursor = database.rawQuery("select packageName, files from uninstall_file", null);
                JSONObject jObject;
                while (cursor.moveToNext()) {
                    jObject = new JSONObject();
                    jObject.put("packageName", cursor.getString(0));
                    // UninstallTask stored files as JSON array text, so it is parsed back into an
                    // array instead of being nested as a string.
                    jObject.put("files", new JSONArray(cursor.getString(1)));
                    Cursor localeCursor = database.rawQuery("select locales from package_locale where packageName=?", new String[] {cursor.getString(0)});

                    JSONArray array;
                    // A package without a locale row is still sent, only without a locale key.
                    if(localeCursor.moveToNext()) {
                        array = new JSONArray(localeCursor.getString(0));
                        jObject.put("locale", array);
                    }
                    if (localeCursor != null && !localeCursor.isClosed()) {
                        localeCursor.close();
                    }
                    jArray.put(jObject);
                }
                if (cursor != null) {
                    cursor.close();
                }

                // Nothing is uploaded or deleted when the table is empty. If uploadUserData
                // throws, the delete is skipped and the rows remain for a later run.
                if (jArray.length() > 0) {
                    Logger.log("CollectService", jArray.toString());
                    CloudApiClient client = new CloudApiClient(getApplicationContext());
                    client.uploadUserData(jArray.toString());
                    database.execSQL("delete from uninstall_file");
                }
            } catch (Exception e) {
                Logger.log("CollectService", "commitUninstallInfo failed", e);
            }finally {
                setRunning(CommitTask.class, false);
                // This runs on every exit past the day gate, failures included, so each such run
                // resets the stamp to the current time.
                if (timeArrived) {
                    store.properties.setProperty("uninstall", Long.toString(System.currentTimeMillis()));
                    store.save();
                }
            }
        }
    }

    /**
     * Splits a name such as zh_CN into language, country and variant, e.g. zh_CN gives new
     * Locale("zh", "CN"); a name with more than three parts yields null.
     */
    private Locale parseLocale(String n) {
        Locale l = null;
        String[] parts = n.split("_");

        switch (parts.length) {
            case 1:
                l = new Locale(parts[0]);
                break;
            case 2:
                l = new Locale(parts[0],parts[1]);
                break;
            case 3:
                l = new Locale(parts[0],parts[1],parts[2]);
                break;
        }

        return l;
    }

    /**
     * Builds a JSON array of {locale, value} entries: first the label resolved under Locale.ROOT,
     * tagged "default", then one entry per asset locale whose label differs from it.
     */
    private JSONArray buildLocaleLabels(ApplicationInfo applicationInfo) throws PackageManager.NameNotFoundException, JSONException {
        JSONArray jsonArray = new JSONArray();
        // The target app's resources; their configuration is changed in place for each locale
        // below.
        Resources res = getPackageManager().getResourcesForApplication(applicationInfo);
        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
        String[] locales = res.getAssets().getLocales();

        Configuration configuration = new Configuration();
        configuration.locale = Locale.ROOT;
        // Display metrics come from this service; only the configuration's locale changes between
        // lookups.
        res.updateConfiguration(configuration, dm);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("locale", "default");
            jsonObject.put("value", res.getString(applicationInfo.labelRes));

            jsonArray.put(jsonObject);

            String labelInDefault = jsonObject.getString("value");

            // Because the catch for a missing string sits outside the loop, a failed lookup in one
            // locale abandons all locales after it.
            for (String ln : locales) {
                if (ln == null || "".equals(ln))
                    continue;

                configuration.locale = parseLocale(ln);
                res.updateConfiguration(configuration, dm);

                String label = res.getString(applicationInfo.labelRes);

                // Labels equal to the default are dropped, so an app with a single label text
                // yields only the default entry.
                if (label.equals(labelInDefault))
                    continue;

                jsonObject = new JSONObject();

                jsonObject.put("locale", ln);
                jsonObject.put("value", label);

                jsonArray.put(jsonObject);
            }
        } catch (JSONException e) {
            // JSON errors go on to storeLocales' caller; only Resources.NotFoundException is
            // absorbed here.
            throw e;
        } catch (Resources.NotFoundException rnf) {
            // label not resolvable for this configuration, keep what was collected so far
        }

        return jsonArray;
    }

    /**
     * Writing false releases a claim made by isRunning; all three tasks call this from their
     * finally blocks.
     */
    private void setRunning(Class<? extends Runnable> task, boolean s) {
        runningTasks.put(task, s);
    }

    /**
     * Marks the task running in one step and tells whether it already was. A class that was never
     * marked counts as not running.
     */
    private boolean isRunning(Class<? extends Runnable> task) {
        return Boolean.TRUE.equals(runningTasks.put(task, true));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so this service is reached only through start requests handled in
        // onStartCommand.
        return null;
    }
}
