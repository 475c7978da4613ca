/*
 * Shows a dialog offering to delete leftover files of an uninstalled app, taking the
 * CanCleanEntity from the "data" extra. The dialog shows the app label and package name, and its
 * two buttons pass the choice to ConfirmDeleteListener or IgnoreDeleteListener. A missing entity
 * finishes the activity instead.
 */
package cn.garrerex.sdclean;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;

public class UninstalledDialogActivity extends Activity {

	CanCleanEntity entity;
	
	private void showDeleteDialog() {
			new AlertDialog.Builder(this)
					.setTitle("删除残留文件")
					.setMessage("程序名：" + entity.label + "\n包名：" + entity.packageName)
					.setPositiveButton("删除", new ConfirmDeleteListener(this))
					.setNegativeButton("忽略", new IgnoreDeleteListener(this))
					.setCancelable(false).show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		// Must be requested before any content is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setTheme(R.style.MyDialogStyle);
		} else {
			setTheme(R.style.MyDialogStyle);
		}
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		entity = (CanCleanEntity) bundle.getSerializable("data");
		if (entity == null) {
			this.finish();
		} else {
			showDeleteDialog();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
