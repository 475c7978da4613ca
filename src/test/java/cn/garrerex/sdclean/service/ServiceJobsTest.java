/*
 * Tests service jobs that work from known package lists: the installed-cache scan, the binder's
 * clearCache broadcast of cached counts, and TaskScheduler's running mark. Tests reset the app,
 * install packages and make folders through AppHost, start the service, and then read saved
 * entities, broadcast intents or task status rows.
 */
package cn.garrerex.sdclean.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import cn.garrerex.sdclean.AppHost;
import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.support.DataProvider;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    @Test
    public void installedCacheScanListsKnownPackagesWithAPathPresent() throws Exception {
        AppHost.reset();
        for (String packageName : new String[]{"com.tencent.mm", "com.sina.weibo", "com.UCMobile"}) {
            AppHost.install(packageName);
        }
        // Three packages are installed, but only two of them have a folder, so Weibo yields no
        // cache entry.
        File wechat = AppHost.sd("tencent");
        File downloads = AppHost.sd("UCDownloads");
        AppHost.start();

        List<CanCleanEntity> caches = AppHost.saved(TaskType.INSTALLED_CACHE);
        assertEquals(2, caches.size());
        for (CanCleanEntity cache : caches) {
            if (cache.packageName.equals("com.tencent.mm")) {
                assertEquals("WeChat", cache.label);
                assertArrayEquals(new String[]{wechat.getPath()}, cache.filePaths);
            } else {
                assertEquals("UC Browser", cache.label);
                // UC Browser lists the UCDownloads folder first, then a UCMobile path in the same
                // parent.
                assertArrayEquals(new String[]{downloads.getPath(), downloads.getParent() + "/UCMobile"}, cache.filePaths);
            }
        }
    }

    @Test
    public void clearCacheBroadcastsTheCachedCounts() throws Exception {
        Application app = AppHost.reset();
        AppHost.sd("sina");
        AppHost.sd("BaiduMap");
        AppHost.start();
        // Drops the broadcasts sent by the scans, so only those from clearCache are counted.
        shadowOf(app).clearBroadcastIntents();

        IRemoteService.Stub.asInterface(AppHost.service.get().onBind(null)).clearCache();
        String counts = "";
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Strips the action prefix, so each entry reads like RESIDUE_FILE_count=2 followed by
            // a space.
            counts += intent.getAction().replace("cn.garrerex.sdclean.action.ACTION_", "") + "=" + intent.getIntExtra("count", -1) + " ";
        }
        // Three broadcasts are expected; the two residue folders give a count of 2, and with no
        // known package installed the cache count is 0.
        assertEquals(3, counts.split(" ").length);
        assertEquals(true, counts.contains("RESIDUE_FILE_count=2 "));
        assertEquals(true, counts.contains("INSTALLED_CACHE_count=0 "));
    }

    @Test
    public void schedulerStartsATaskOnlyWhenItIsNotMarked() throws Exception {
        AppHost.reset();
        TaskScheduler scheduler = TaskScheduler.getInstance(AppHost.remoteService().get());
        int code = TaskType.PACKAGE_MANAGE.getCode();
        // While the code is marked as running, startTask does nothing; the 300 ms sleep gives a
        // started job time to write a status row, and none must appear.
        scheduler.markRunning(code);
        scheduler.startTask(code, false);
        Thread.sleep(300);
        assertEquals(0, AppHost.count(DataProvider.TASK_PROCESS_URI, null));

        // resetTask clears the mark, so the second call runs the scan through to a status 1 row.
        scheduler.resetTask(code);
        scheduler.startTask(code, false);
        AppHost.waitUntil(() -> AppHost.count(DataProvider.TASK_PROCESS_URI, "status = 1") == 1);
    }
}
