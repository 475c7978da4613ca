/*
 * Long-lived service that hosts the scan tasks and exposes a binder interface to clients.
 * onStartCommand asks the TaskScheduler to start three task types. BaseTask calls back into
 * isStale, updateProcessStatus and saveAndNotify, which write progress rows and entity rows
 * through the content resolver, keep an in-memory copy of each list per task code, and broadcast
 * counts. The binder forwards payload and code requests to CloudApiClient, toggles tasks, and
 * drops handled entities from the in-memory copy. queryUninstallable fetches leftover files of
 * packages and keeps only paths that resolve inside external storage.
 */
package cn.garrerex.sdclean.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.CleanUtils;
import cn.garrerex.sdclean.R;
import cn.garrerex.sdclean.support.DataProvider;
import cn.garrerex.sdclean.support.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteService extends Service {

    /**
     * Static and keyed by task code, holding the last saved list per type; it backs
     * notifyAllCounts and removeEntities and is shared by every instance in the process.
     */
    private static Map<Integer, ArrayList<CanCleanEntity>> cachedEntities = new ConcurrentHashMap<Integer, ArrayList<CanCleanEntity>>();

    /**
     * Set in onCreate so the binder's anonymous class can call back into the service.
     */
    private RemoteService self;

    private CloudApiClient cloudApiClient;

    private TaskScheduler scheduler;

    private ContentResolver resolver;

    private final IRemoteService.Stub binder = new IRemoteService.Stub() {
        @Override
        public String query(String s) {
            String s1 = null;
            try {
                // Any exception from the client is logged and null is returned to the caller
                // instead.
                s1 = cloudApiClient.validatePayload(s);
            } catch (Exception e) {
                Logger.log("SDClean remote service", "queue payload failed", e);
            }
            return s1;
        }

        @Override
        public void clearCache() {
            // Nothing is removed here; the current cached counts are broadcast again.
            self.notifyAllCounts();
        }

        @Override
        public void setCleanable(int type, boolean clearable) {
            self.setFlag(type, clearable);
        }

        @Override
        public void submitEntities(int type, CanCleanEntity[] entities) {
            // Uses removeAll, so which cached entries leave depends on CanCleanEntity equality;
            // stored rows are not touched.
            self.removeEntities(type, Arrays.asList(entities));
        }

        @Override
        public String getStatus() {
            String s1 = null;
            try {
                s1 = cloudApiClient.generateCode();
            } catch (Exception e) {
                Logger.log("SDClean remote service", "queue payload failed", e);
            }
            return s1;
        }
    };

    private void showToast(final int resId) {
        // Toasts are shown on the main thread, so the call is posted to the main looper from
        // whatever thread calls this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), resId,
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    private void recordSize(int type, String packageName, long size) {
        ContentValues values = new ContentValues();
        values.put("size", size);
        // The numeric code is mapped back to its action string because rows store the type as the
        // action, as saveEntities does.
        resolver.update(DataProvider.CAN_CLEAN_ENTITIES_URI, values, "type = ? and packageName = ?",
                new String[] { TaskType.fromCode(type).getAction(), packageName });
    }

    /**
     * A null reply gives an empty list with no toast. A status other than 1, or any exception,
     * gives an empty list plus a toast. A malformed item is skipped, so the result may be partial.
     */
    public List<CanCleanEntity> queryUninstallable(String[] mPackageFilter) {
        Log.v("SDClean remote service", "queueUninstall call");
        PackageManager pm = getBaseContext().getPackageManager();
        List<String> installedPackages = new ArrayList<String>();
        if (pm != null) {
            List<PackageInfo> pcks = pm.getInstalledPackages(0);
            for (PackageInfo packageInfo : pcks) {
                installedPackages.add(packageInfo.packageName);
            }
        }
        List<CanCleanEntity> result = new ArrayList<CanCleanEntity>();
        try {
            // Sends the filter, the default locale name and every installed package name.
            JSONObject entities = cloudApiClient.reportUninstall(mPackageFilter,
                    Locale.getDefault().toString(), installedPackages
                            .toArray(new String[installedPackages.size()]));
            if (entities != null) {
                if (entities.getInt("status") == 1) {
                    JSONArray data = entities.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        try {
                            JSONObject e_jso = data.getJSONObject(i);
                            CanCleanEntity clean = new CanCleanEntity();
                            // The label is the name inside the nested packageName object, while
                            // the package name is the top-level name field.
                            clean.label = e_jso.getJSONObject("packageName")
                                    .getString("name");
                            clean.packageName = e_jso.getString("name");
                            JSONArray files = e_jso.getJSONArray("files");
                            int length = files.length();
                            String basePath = Environment
                                    .getExternalStorageDirectory()
                                    .getPath();
                            List<String> fullFiles = new ArrayList<String>(length);
                            for (int x = 0; x < length; x++) {
                                String fullFile = CleanUtils.joinPath(basePath,
                                        files.getJSONObject(x)
                                        .getString("filePath"));
                                // Each server path is joined to the storage root and then checked,
                                // e.g. if joining gives /sdcard/../data/x, it resolves to /data/x
                                // and is dropped.
                                if (isInsideDirectory(basePath, fullFile)) {
                                    fullFiles.add(fullFile);
                                } else {
                                    Log.w("SDClean remote service", "skip path outside storage: " + fullFile);
                                }
                            }
                            clean.filePaths = fullFiles.toArray(new String[fullFiles.size()]);
                            clean.remoted = true;
                            result.add(clean);
                        } catch (JSONException e) {
                            Log.e("SDClean remote service", "parse data failed",
                                    e);
                        }
                    }
                } else {
                    showToast(R.string.romte_query_toast_fetch_failed);
                }
            }
        } catch (Exception e) {
            Log.e("SDClean remote service", "fetch failed", e);
            showToast(R.string.romte_query_toast_fetch_failed);
        }
        return result;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test; an IOException counts as outside.
     */
    private static boolean isInsideDirectory(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            // The appended separator stops a sibling such as /sdcard2 from matching /sdcard, and
            // also rejects the root itself.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Any progress row still at status 0, the value BaseTask sets while running, becomes -1 with
     * the current time.
     */
    public void resetCleanStatus() {
        ContentValues values = new ContentValues();
        values.put("time",
                System.currentTimeMillis());
        values.put("status", -1);
        resolver.update(DataProvider.TASK_PROCESS_URI, values, "status = ?",
                new String[]{"0"});
    }

    public void broadcastComputedSize(int type, String pkg, long size) {
        // The size is written to the entity row before the broadcast goes out with the package
        // name.
        recordSize(type, pkg, size);
        Intent intent = new Intent();
        intent.setAction("action_compute_file_size");
        intent.putExtra("size", size);
        intent.putExtra("packageName", pkg);
        getApplicationContext().sendBroadcast(intent);
    }

    public void removeEntities(int type, Collection<CanCleanEntity> entities) {
        // Types that were never saved are ignored.
        if (cachedEntities.containsKey(type))
            cachedEntities.get(type).removeAll(entities);
    }

    public void setFlag(int type, boolean flag) {
        scheduler.startTask(type, flag);
    }

    /**
     * Upsert on the progress row for the action string: time and status are always refreshed, and
     * the type column is added only on insert.
     */
    public void updateProcessStatus(String type, int status) {
        Cursor cursor = resolver.query(DataProvider.TASK_PROCESS_URI,
                new String[] { "id" },
                "type = ?",
                new String[] { type }, null);
        ContentValues values = new ContentValues();
        values.put("time",
                System.currentTimeMillis());
        values.put("status", status);
        if (cursor.moveToNext()) {
            resolver.update(DataProvider.TASK_PROCESS_URI, values,
                    "type = ?",
                    new String[] { type });
            Log.v("SDClean remote service", "update process " + status);
        } else {
            values.put("type", type);
            resolver.insert(DataProvider.TASK_PROCESS_URI, values);
            Log.v("SDClean remote service", "insert process " + status);
        }
        cursor.close();
    }

    /**
     * Replaces all rows of a type: existing rows are deleted first, then one row is inserted per
     * entity, with no transaction around the two steps.
     */
    public void saveEntities(String type, List<CanCleanEntity> entities) {
        resolver.delete(DataProvider.CAN_CLEAN_ENTITIES_URI,
                "type = ?",
                new String[] { type });
        for (CanCleanEntity e : entities) {
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("appName", e.label);
            values.put("packageName", e.packageName);
            // Column names differ from the fields: cacheDirs goes to filePaths, filePaths to
            // paths, cleanable to keepParent, userData to needROOT and flags to fileIncludes.
            // Arrays are stored as Arrays.toString text such as [a, b].
            values.put("filePaths",
                    Arrays.toString(e.cacheDirs));
            values.put("paths",
                    Arrays.toString(e.filePaths));
            values.put("fileCount", e.count);
            values.put("size", e.size);
            values.put("remoted", e.remoted);
            values.put("keepParent", e.cleanable);
            values.put("needROOT", e.userData);
            values.put("fileIncludes",
                    e.flags);
            resolver.insert(DataProvider.CAN_CLEAN_ENTITIES_URI, values);
        }
    }

    public boolean isStale(String type) {
        Cursor cursor = resolver.query(
                DataProvider.TASK_PROCESS_URI,
                null, // projection
                "type = ?", // selection
                new String[] { type }, // selectionArgs
                null // sortOrder
        );
        // A type with no progress row counts as stale.
        boolean stale = true;
        if (cursor.moveToNext()) {
            long aLong = cursor
                    .getLong(cursor
                            .getColumnIndex("time"));
            // Stale once the stored time is over 600,000 ms old: a row written 9 minutes ago is
            // fresh, and one written 11 minutes ago is stale.
            stale = System.currentTimeMillis() - aLong > 10 * 60 * 1000;
        }
        cursor.close();
        return stale;
    }

    public void notifyAllCounts() {
        for (Map.Entry<Integer, ArrayList<CanCleanEntity>> entry : cachedEntities
                .entrySet()) {
            // Counts come from the in-memory cache, not the stored rows, so types not saved since
            // the process started are not broadcast.
            broadcastCount(TaskType.fromCode(entry.getKey()).getAction(),
                    entry.getValue().size());
        }
    }

    void broadcastCount(String action, int count) {
        Intent intent = new Intent();
        // Receivers listen on the action plus "_count", e.g. action foo becomes foo_count.
        intent.setAction(action + "_count");
        intent.putExtra("count", count);
        getApplicationContext().sendBroadcast(intent);
    }

    void saveAndNotify(String action, List<CanCleanEntity> entities) {
        saveEntities(action, entities);
        // Every TaskType whose action matches gets a cache entry under its code, the key
        // removeEntities uses. A copy is cached, so later removals leave the caller's list alone.
        for (TaskType type : TaskType.values()) {
            if (type.getAction().equals(action)) {
                cachedEntities.put(type.getCode(), new ArrayList<CanCleanEntity>(entities));
            }
        }
        broadcastCount(action, entities.size());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        cloudApiClient = new CloudApiClient(this);
        scheduler = TaskScheduler.getInstance(this);
        resolver = getContentResolver();
        Log.v("SDClean remote service", "service create");
    }

    @Override
    public void onDestroy() {
        // Marks runs left at status 0 before the service goes away.
        resetCleanStatus();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start request asks for all three types; for tasks built on BaseTask, isStale keeps
        // a repeat within ten minutes from scanning again.
        scheduler.startTask(TaskType.PACKAGE_MANAGE.getCode(), true);
        scheduler.startTask(TaskType.RESIDUE_FILE.getCode(), true);
        scheduler.startTask(TaskType.INSTALLED_CACHE.getCode(), true);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
