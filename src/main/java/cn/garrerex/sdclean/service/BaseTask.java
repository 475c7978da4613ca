/*
 * Base for background scan tasks. run first marks the task with the scheduler. It does further
 * work only when the service reports the task's last recorded run as stale. It then sets the
 * process status to 0, gathers entities from the subclass, starts one size computation per entity,
 * and saves and broadcasts the list. Finally it frees the scheduler slot and sets the status to 1.
 */
package cn.garrerex.sdclean.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.support.ComputeSizeTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class BaseTask implements Runnable {

    protected RemoteService service;
    protected Context context;
    protected String externalPath;
    protected TaskScheduler scheduler;
    protected Locale locale;
    /**
     * Filled on the first call and then reused for the life of this task, so packages installed
     * afterwards are not listed.
     */
    private List<String> installedPackages;

    public BaseTask(RemoteService service, TaskScheduler scheduler) {
        this.service = service;
        this.scheduler = scheduler;
        this.context = service.getApplicationContext();
        this.externalPath = Environment.getExternalStorageDirectory().getPath();
        this.locale = Locale.getDefault();
    }

    protected List<String> getInstalledPackageNames() {
        if (installedPackages == null) {
            installedPackages = new LinkedList<String>();
            PackageManager pm = context.getPackageManager();
            Iterator<PackageInfo> iterator = pm.getInstalledPackages(PackageManager.GET_GIDS).iterator();
            // The null branch logs but leaves the list empty. Because the field is then non-null,
            // later calls return that empty list without trying again.
            if (iterator != null) {
                PackageInfo packageInfo;
                while (iterator.hasNext()) {
                    packageInfo = iterator.next();
                    installedPackages.add(packageInfo.packageName);
                }
            } else {
                Log.d("BaseTask", "get installed packages failed");
            }
        }
        return installedPackages;
    }

    @Override
    public void run() {
        scheduler.markRunning(getTaskType().getCode());
        // A run recorded less than ten minutes ago makes this a no-op; the rule is in
        // RemoteService.isStale.
        if (service.isStale(getTaskType().getAction())) {
            service.updateProcessStatus(getTaskType().getAction(), 0);
            try {
                ArrayList<CanCleanEntity> entities = collectItems();
                // One ComputeSizeTask per entity is started before the list is saved.
                for (CanCleanEntity e : entities) {
                    new ComputeSizeTask(service, e, getTaskType().getCode())
                            .execute();
                }
                saveResults(entities);
            } catch (Exception e) {
                Log.e("BaseTask", "task run failed", e);
            } finally {
                // Runs even when collection throws, so a failed run still frees the slot and is
                // recorded with status 1.
                scheduler.resetTask(getTaskType().getCode());
                service.updateProcessStatus(getTaskType().getAction(), 1);
            }
        }
    }


    void saveResults(List<CanCleanEntity> entities) {
        service.saveAndNotify(getTaskType().getAction(), entities);
    }

    /**
     * A null return would throw inside the try above and be logged as a failed run.
     */
    abstract ArrayList<CanCleanEntity> collectItems();

    abstract TaskType getTaskType();
}
