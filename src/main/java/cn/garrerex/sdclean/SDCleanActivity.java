/*
 * Main screen: a navigation drawer picks one of six fragments for the content container, and an
 * options menu offers about, settings, changelog, share and a hidden premium upgrade. onCreate
 * first prepares the bundled database and starts the collection service, then binds RemoteService,
 * inflates the layout and hands the drawer to NavigationDrawerFragment.setUp. The drawer reports
 * choices back through onNavigationDrawerItemSelected, which builds each page fragment once and
 * reuses it from fragmentCache. onDestroy unbinds and stops the remote service and empties the
 * cache directory.
 */
package cn.garrerex.sdclean;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.garrerex.sdclean.common.PremiumManager;
import cn.garrerex.sdclean.common.ServiceStateListener;
import cn.garrerex.sdclean.common.UninstallListener;
import cn.garrerex.sdclean.service.CollectService;
import cn.garrerex.sdclean.service.IRemoteService;
import cn.garrerex.sdclean.service.RemoteService;
import cn.garrerex.sdclean.support.DialogHelper;
import cn.garrerex.sdclean.support.Logger;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SDCleanActivity extends ActionBarActivity implements NavigationDrawerCallbacks {

	/**
	 * Maps a fragment number (drawer position plus 2) to the fragment built for it, so each page
	 * keeps one instance while this activity lives.
	 */
	@SuppressWarnings("rawtypes")
	private Map fragmentCache;

	private NavigationDrawerFragment navigationDrawerFragment;
	private CharSequence title;
	private MenuItem aboutItem;
	private final String logTag = "SDCleanActivity";
	private MenuItem settingsItem;
	private MenuItem changelogItem;
	private MenuItem uninstallItem;
	private MenuItem shareItem;
	private MenuItem upgradeItem;
	/**
	 * loadAd builds the banner only while this is false.
	 */
	boolean adLoaded = false;
	AdView adView;
	EasyTracker tracker;
	PremiumManager premiumManager;
	UninstallListener uninstallListener = new UninstallMonitorListener(this);
	ServiceStateListener serviceStateListener = new RemoteEventListener(this);
	protected ServiceConnection remoteConnection = new RemoteServiceConnection(this);
	IRemoteService serviceHandle;

	private void showMessage(CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNeutralButton("OK", null);
		Logger.log(logTag, "Showing alert dialog: " + message);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Replaces whatever is in R.id.container; commit() queues the transaction rather than running
	 * it at once.
	 */
	private Fragment replaceFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		return fragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first, so the database file is in place before the layout and the fragments are
		// created.
		initDatabase();
		// BIND_AUTO_CREATE starts RemoteService if it is not running; remoteConnection receives
		// the binding.
		bindService(new Intent(this.getApplicationContext(), cn.garrerex.sdclean.service.RemoteService.class), remoteConnection, Context.BIND_AUTO_CREATE);
		// Created before setContentView, because inflating the drawer fragment can select the
		// first item and call onNavigationDrawerItemSelected, which reads this map.
		fragmentCache = new HashMap();
		setContentView(R.layout.activity_sdclean);
		navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		title = getTitle();
		// setUp looks views up by id, so it must follow setContentView.
		navigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
		tracker = EasyTracker.getInstance(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Page items are inflated only while the drawer is closed; the five items below are added
		// in both cases, and the upgrade item starts hidden.
		if (!navigationDrawerFragment.isDrawerOpen()) {
			getMenuInflater().inflate(R.menu.sdclean, menu);
			restoreActionBar();
		}
		// The ids 100 to 102 and the two string resource ids used as item ids are the values
		// onOptionsItemSelected compares against, so a change to one needs both places changed.
		aboutItem = menu.add(0, 100, 0, R.string.menu_about_string);
		MenuItemCompat.setShowAsAction(aboutItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		settingsItem = menu.add(0, 101, 0, R.string.menu_setting_string);
		changelogItem = menu.add(0, 102, 0, R.string.changelog_title);
		shareItem = menu.add(0, R.string.menu_share_string, 0, R.string.menu_share_string);
		upgradeItem = menu.add(0, R.string.menu_upgrade_premium, 0, R.string.menu_upgrade_premium);
		upgradeItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	protected void onDestroy() {
		super.onDestroy();
		unbindService(remoteConnection);
		stopService(new Intent(this, RemoteService.class));
		File[] files = this.getCacheDir().listFiles();
		if (files != null) {
			for (File tempFile : files) {
				tempFile.delete();
			}
		}
		SDCleanActivity.this.finish();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for every branch except the last fallback, which asks the superclass.
		boolean menuItemClicked = true;
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == 100) {
			Log.d(logTag, "menuItem[aboutItem] selected.");
			this.showAbout();
		} else if (menuItemIndex == 101) {
			Log.d(logTag, "menuItem[settingItem] selected.");
			startActivityForResult(new Intent(this.getApplicationContext(), SettingsActivity.class), 0);
		} else if (menuItemIndex == 102) {
			DialogHelper changeLog = new DialogHelper(this);
			AlertDialog dialog = changeLog.createDialog();
			dialog.show();
		} else if (menuItemIndex == R.string.menu_share_string) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.menu_share_string));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.intent_share_text));
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getText(R.string.menu_share_string)));
		} else if (menuItemIndex == R.string.menu_upgrade_premium) {
			// Calls premiumManager.upgrade(), shows the loading view and runs PremiumUpgradeTask;
			// an exception raised while creating or starting the task is only logged.
			premiumManager.upgrade();
			setLoadingVisible(true);
			try {
				PremiumUpgradeTask premiumUpgradeTask = new PremiumUpgradeTask(this);
				premiumUpgradeTask.execute();
			} catch (Exception e) {
				Logger.log(logTag, "refect call failed", e);
			}
		} else {
			if (item.equals(uninstallItem)) {
				// Passes a fresh, empty entity under the "data" key, the same key
				// UninstalledDialogActivity reads its entity from; FLAG_ACTIVITY_NEW_TASK lets the
				// target start in its own task.
				CanCleanEntity entity = new CanCleanEntity();
				Intent intent = new Intent("cn.garrerex.sdclean.UNINSTALL_EVENT_ACTION");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle bundle = new Bundle();
				bundle.putSerializable("data", entity);
				intent.putExtras(bundle);
				startActivity(intent);
				Log.d(logTag, "start activity " + intent);
			} else {
				menuItemClicked = super.onOptionsItemSelected(item);
			}
		}
		return menuItemClicked;
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		Fragment replaceToFragment = null;
		// Drawer positions 0 to 5 become fragment numbers 2 to 7; for example, position 3 gives 5,
		// a PackageManageFragment. Any number outside 2 to 6, including 7, falls to the default
		// InstalledDataFragment.
		int fragmentNumber = position + 2;
		// A cached instance is reused, so reselecting a page shows the same fragment object again.
		if (fragmentCache.containsKey(fragmentNumber) && fragmentCache.get(fragmentNumber) != null) {
			replaceToFragment = (Fragment) fragmentCache.get(fragmentNumber);
		} else {
			switch (fragmentNumber) {
				case 2:
					replaceToFragment = new StartupFragment();
					break;
				case 3:
					replaceToFragment = new CleanSystemFragment();
					break;
				case 4:
					replaceToFragment = new ResidueFileFragment();
					break;
				case 5:
					replaceToFragment = new PackageManageFragment();
					break;
				case 6:
					replaceToFragment = new ResidueDataFragment();
					break;
				default:
					replaceToFragment = new InstalledDataFragment();
					break;
			}
			fragmentCache.put(fragmentNumber, replaceToFragment);
		}
		replaceFragment(replaceToFragment);
	}

	protected void showAbout() {
		showAboutDialog(null);
	}

	protected void onStart() {
		super.onStart();
		this.tracker.activityStart(this);
	}

	protected void onStop() {
		super.onStop();
		this.tracker.activityStop(this);
	}

	/**
	 * Starts CollectService with flag 2 unless an "uninstall" timestamp in PropStore is under a
	 * day old, and starts it again with flag 1 when Wi-Fi is connected. It then copies the bundled
	 * raw db resource to db.db when that file is missing or the stored "version" differs from this
	 * package's versionCode.
	 */
	private void initDatabase() {
		PropStore preferencesStore;
		try {
			preferencesStore = PropStore.getInstance(this);
			int versionCode = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			File databaseFile = getDatabasePath("db.db");
			boolean shouldCollectData = true;
			// skip collecting when the last uninstall record is less than a day old
			if (preferencesStore.properties.containsKey("uninstall")) {
				// The stored value is epoch milliseconds; a missing value reads as "0", which is
				// always more than a day ago.
				long recordTime = Long.valueOf(preferencesStore.getValue("uninstall", "0"));
				// 1000*60*60*24 = 86,400,000 ms; a record from 23 hours ago skips collection, one
				// from 25 hours ago does not.
				if (System.currentTimeMillis() - recordTime <= (1000 * 60 * 60 * 24))
					shouldCollectData = false;
			}

			if (shouldCollectData) {
				Intent collectIntent = new Intent(this.getApplicationContext(), CollectService.class);
				collectIntent.setFlags(2);
				this.startService(collectIntent);
			}
			if (CleanUtils.isWifiConnected(this.getApplicationContext())) {
				Intent collectIntent = new Intent(this.getApplicationContext(), CollectService.class);
				collectIntent.setFlags(1);
				this.startService(collectIntent);
			}
			// Keyed on versionCode, so each app update overwrites the old database with the
			// bundled copy.
			if (!databaseFile.exists()
					|| !preferencesStore.properties.containsKey("version")
					|| !preferencesStore.properties.getProperty("version")
							.equals(Integer.toString(versionCode))) {
				if (databaseFile.exists())
					databaseFile.delete();
				if (!databaseFile.getParentFile().exists())
					databaseFile.getParentFile().mkdirs();
				InputStream databaseInputStream = this.getResources().openRawResource(R.raw.db);
				FileOutputStream databaseOutputStream = new FileOutputStream(databaseFile);
				// Copies in 8 KB chunks; read returns -1 at the end of the stream, which ends the
				// loop.
				byte temp[] = new byte[8 * 1024];
				int readTimes = 0;
				while ((readTimes = databaseInputStream.read(temp)) > 0) {
					databaseOutputStream.write(temp, 0, readTimes);
				}
				databaseOutputStream.flush();
				databaseOutputStream.close();
				databaseInputStream.close();
				// The version is recorded only after a complete copy, so a copy that fails partway
				// is retried on the next launch.
				preferencesStore.properties
						.setProperty("version", Integer.toString(versionCode));
				preferencesStore.save();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void showAboutDialog(String text) {
		View content = getLayoutInflater().inflate(R.layout.dialog, null, false);
		TextView docsView = (TextView) content.findViewById(R.id.about_credits);
		docsView.setTextColor(docsView.getTextColors().getDefaultColor());
		// A null text shows the about_content_string resource; either text goes through
		// Html.fromHtml, so it is rendered as HTML markup.
		if (text == null) {
			docsView.setText(Html.fromHtml(getText(R.string.about_content_string).toString()));
		} else {
			docsView.setText(Html.fromHtml(text));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setView(content);
		builder.create();
		builder.show();
	}

	/**
	 * Adds a new LinearLayout under main_layout that holds a smart-banner AdView, then requests an
	 * ad.
	 */
	void loadAd() {
		if (!adLoaded) {
			adView = new AdView(this);
			adView.setOnClickListener(new AdClickListener(this));
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			adView.setAdSize(AdSize.SMART_BANNER);
			LinearLayout adContainer = new LinearLayout(this);
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLayoutParams.topMargin = 5;
			adContainer.setLayoutParams(linearLayoutParams);
			((LinearLayout) findViewById(R.id.main_layout)).addView(adContainer);
			adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 17.0F));
			adContainer.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adContainer.setVisibility(View.VISIBLE);
		}
	}

	void setLoadingVisible(boolean show) {
		// GONE rather than INVISIBLE, so the hidden loading view takes no layout space.
		findViewById(R.id.main_loading).setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
