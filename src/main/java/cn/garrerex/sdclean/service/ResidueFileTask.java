/*
 * Finds leftover folders of uninstalled apps under externalPath. Each listed entry is cut to a
 * path relative to externalPath and matched against the files table. A match whose package is not
 * installed becomes an entity with a locale-based label. When the network is available, unmatched
 * paths go in one batch to service.queryUninstallable. Returned entities for installed packages
 * are dropped before the two lists are merged.
 */
package cn.garrerex.sdclean.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.garrerex.natives.NativeFileUtils;
import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.CleanUtils;
import cn.garrerex.sdclean.support.DatabaseHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResidueFileTask extends BaseTask {
	
	public ResidueFileTask(RemoteService service, TaskScheduler scheduler) {
		super(service, scheduler);
	}

	@Override
	ArrayList<CanCleanEntity> collectItems() {
		String[] rootFolder = NativeFileUtils.listFilesIn(externalPath, 2, 1);
		
		SQLiteDatabase db = DatabaseHelpers.getHelper(context).getReadableDatabase();
		ArrayList<CanCleanEntity> dangerous = new ArrayList<>();
		List<String> glCheck = new ArrayList<>();
		
		for (String file : rootFolder) {
			if (file == null || file.length() <= 0) {
				continue;
			}
			// Every occurrence of externalPath is removed, e.g. "/mnt/sd" and "/mnt/sd/abc" give
			// "/abc", the form the files table stores.
			String filePath = file.replace(externalPath, "");
			Cursor cursor = db.rawQuery("select p.name, p.id from package p, files f,package_name where f.package_id=p.id and f.file_path = ?",
					new String[] { filePath } );
			// Only the first matching row is used.
			if (cursor.moveToNext()) {
				CanCleanEntity entity = new CanCleanEntity();
				// label
				Cursor desCursor = db.rawQuery("select pn.name from package_name pn where pn.package_id=? and pn.locale=?",
						new String[] {cursor.getString(1), locale.toString()});
				// The label falls back from the current locale, to "default", to the package row's
				// name.
				if (desCursor.moveToNext()) {
					entity.label = desCursor.getString(0);
				}else {
					desCursor.close();
					desCursor = db.rawQuery("select pn.name from package_name pn where pn.package_id=? and pn.locale=?",
							new String[] {cursor.getString(1), "default"});
					if (desCursor.moveToNext()) {
						entity.label = desCursor.getString(0);
					}else {
						entity.label = cursor.getString(0);
					}
				}

				desCursor.close();
				
				// The package row's name also serves as the package name, so it is what the
				// installed-package check below compares.
				entity.packageName = cursor.getString(0);
				entity.filePaths = new String[] { file };
				if (getInstalledPackageNames().contains(entity.packageName)) {
					cursor.close();
					continue;
				}
				dangerous.add(entity);
				cursor.close();
				continue;
			}else {
				glCheck.add(filePath);
				cursor.close();
			}
		}
		
		// The remote lookup is skipped when offline, and unmatched paths are then not reported.
		if (CleanUtils.isNetworkAvailable(context) && glCheck != null && glCheck.size() > 0) {
			// gl check
			for (Iterator<String> iterator = glCheck.iterator(); iterator.hasNext();) {
				String path = iterator.next();
				if (path == null) {
					iterator.remove();
				}
			}
			List<CanCleanEntity> glCheckEntities = service.queryUninstallable(glCheck.toArray(new String[glCheck.size()]));
			// A null result from the service adds nothing.
			if (glCheckEntities != null) {
				for (Iterator<CanCleanEntity> iterator = glCheckEntities.iterator(); iterator.hasNext();) {
					CanCleanEntity entity = iterator.next();
					if (getInstalledPackageNames().contains(entity.packageName)) {
						iterator.remove();
					}
				}
			}
			if (glCheckEntities != null && glCheckEntities.size() > 0) {
				dangerous.addAll(glCheckEntities);
			}
			
		}
		
		return dangerous;
	}

	@Override
	TaskType getTaskType() {
		return TaskType.RESIDUE_FILE;
	}

}
