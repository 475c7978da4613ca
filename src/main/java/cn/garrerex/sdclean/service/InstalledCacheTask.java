/*
 * Builds the installed-cache list for BaseTask by looking up every installed package in the local
 * package database. A package found there gets a label and its recorded file paths under
 * externalPath. Only packages with at least one of those paths present on disk are returned.
 * context, locale and externalPath come from BaseTask.
 */
package cn.garrerex.sdclean.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.CleanUtils;
import cn.garrerex.sdclean.support.DatabaseHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstalledCacheTask extends BaseTask {

	public InstalledCacheTask(RemoteService service, TaskScheduler scheduler) {
		super(service, scheduler);
	}

	@Override
	ArrayList<CanCleanEntity> collectItems() {
		PackageManager manager = context.getPackageManager();
		if (manager == null) {
			// With no PackageManager nothing can be listed, so an empty list is returned.
			return new ArrayList<>();
		}
		List<PackageInfo> pkgs = manager.getInstalledPackages(PackageManager.GET_GIDS);
		SQLiteDatabase db = DatabaseHelpers.getHelper(context).getReadableDatabase();
		ArrayList<CanCleanEntity> entities = new ArrayList<>();
		if (pkgs != null) {
			List<String> unfounded = new ArrayList<>();
			for (PackageInfo pkgInfo : pkgs) {
				if (pkgInfo == null) {
					continue;
				}
				CanCleanEntity entity = new CanCleanEntity();
				entity.packageName = pkgInfo.packageName;
				// Column 1, the package id, keys the label and file queries below; packages
				// missing from the table are skipped.
				Cursor cursor = db.rawQuery("select p.name, p.id from package p where p.name=?", new String[] { entity.packageName });
				if (cursor == null || !cursor.moveToNext()) {
					unfounded.add(entity.packageName);
					cursor.close();
					continue;
				}

				// label
				Cursor desCursor = db.rawQuery("select pn.name from package_name pn where pn.package_id=? and pn.locale=?",
						new String[] {cursor.getString(1), locale.toString()});
				// The label falls back from a name for the current locale, to the "default" locale
				// name, to the package row's name.
				if (desCursor == null || !desCursor.moveToNext()) {
					desCursor.close();
					desCursor = db.rawQuery("select pn.name from package_name pn where pn.package_id=? and pn.locale=?",
							new String[] {cursor.getString(1), "default"});
					if (desCursor == null || !desCursor.moveToNext()) {
						entity.label = cursor.getString(0);
					}else {
						entity.label = desCursor.getString(0);
					}
				}else {
					entity.label = desCursor.getString(0);
				}

				desCursor.close();

				// file paths
				Cursor pathCursor = db.rawQuery("select f.file_path from files f where f.package_id=?",
						new String[] {cursor.getString(1)});
				// Sized from the row count so that each row fills one slot. Paths are stored
				// relative and joined onto externalPath.
				entity.filePaths = new String[pathCursor.getCount()];
				int i = 0;
				boolean exists = false;
				while (pathCursor != null && pathCursor.moveToNext()) {
					entity.filePaths[i] = CleanUtils.joinPath(externalPath, pathCursor.getString(0));
					if (new File(entity.filePaths[i]).exists()) {
						exists = true;
					}
					i++;
				}
				pathCursor.close();

				// One existing path is enough, and the entity keeps all its paths, including
				// missing ones.
				if (exists) {
					entities.add(entity);
				}
				cursor.close();
			}
		}
		return entities;
	}

	@Override
	TaskType getTaskType() {
		return TaskType.INSTALLED_CACHE;
	}

}
