/*
 * Finds files ending in .apk under externalPath and turns each into a CanCleanEntity for BaseTask.
 * An archive that getPackageArchiveInfo cannot read is still listed, with its path as label and
 * name and status 2. A readable one gets its label plus " V" and the version name, e.g. "Notes
 * V1.2". Its status is 1 when the package is installed, else 2.
 */
package cn.garrerex.sdclean.service;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.garrerex.natives.NativeFileUtils;
import cn.garrerex.sdclean.CanCleanEntity;

import java.io.File;
import java.util.ArrayList;

public class PackageManageTask extends BaseTask {

	public PackageManageTask(RemoteService service, TaskScheduler scheduler) {
		super(service, scheduler);
	}

	@Override
	ArrayList<CanCleanEntity> collectItems() {
		String[] pkgPaths = NativeFileUtils.listFiles(externalPath, 0, 0, new String[] { "\\.apk$" });
		ArrayList<CanCleanEntity> entities = new ArrayList<>();
		PackageManager manager = context.getPackageManager();

		for (String path : pkgPaths) {
			if (path == null || path.length() <= 0) {
				continue;
			}

			File file = new File(path);
			if (file == null || !(file.exists() && !file.isDirectory())) {
				continue;
			}

			PackageInfo info = null;
			try {
				info = manager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			} catch (Exception e) {
				Log.e("PackageManageTask", "get package info failed", e);
			}
			if (info == null) {
				CanCleanEntity entity = new CanCleanEntity(path, path, new String[]{path}, false, false, 2);
				entities.add(entity);
				continue;
			}

			ApplicationInfo appInfo = info.applicationInfo;
			if (appInfo != null) {
				try {
					// Pointing both source fields at the archive lets getApplicationLabel read the
					// label from this uninstalled file.
					appInfo.sourceDir = path;
					appInfo.publicSourceDir = path;
					// 1: already installed, 2: not installed
					entities.add(new CanCleanEntity(manager.getApplicationLabel(appInfo).toString() + " V"+info.versionName, appInfo.packageName,
							new String[]{path}, false, false, getInstalledPackageNames().contains(appInfo.packageName) ?
											1 : 2));
				} catch (Exception e) {
					// An entity that fails here is dropped, and the loop goes on to the next path.
					Log.e("PackageManageTask", "pm get info failed", e);
				}
			}
		}

		return entities;
	}

	@Override
	TaskType getTaskType() {
		return TaskType.PACKAGE_MANAGE;
	}
}
