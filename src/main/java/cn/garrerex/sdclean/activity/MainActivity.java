/*
 * Runs the main screen. onCreate prepares the bundled database and background collection, deletes
 * stale task records, binds to RemoteService and builds the views, while onStart shows the cleaned
 * total and starts counting. CountTask polls the content provider on a background thread and turns
 * each TaskType's status into a count, which it broadcasts under the type's action plus "_count".
 * countReceiver is registered between onStart and onStop; it writes each count into its card and
 * only then makes that card open ListActivity with the type's code. serviceConnection fills in
 * remoteService, and CountTask uses it when a type's count comes back as -2.
 */
package cn.garrerex.sdclean.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.garrerex.sdclean.CleanUtils;
import cn.garrerex.sdclean.PropStore;
import cn.garrerex.sdclean.R;
import cn.garrerex.sdclean.SDCleanApplication;
import cn.garrerex.sdclean.SettingsActivity;
import cn.garrerex.sdclean.service.CollectService;
import cn.garrerex.sdclean.service.IRemoteService;
import cn.garrerex.sdclean.service.RemoteService;
import cn.garrerex.sdclean.service.TaskType;
import cn.garrerex.sdclean.support.DataProvider;
import cn.garrerex.sdclean.support.DialogHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.triggertrap.seekarc.SeekArc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {

  private static final String TAG = MainActivity.class.getSimpleName();

  private Tracker tracker;

  private PropStore settings;
  private ContentResolver resolver;

  CardView uninstalledCard;

  CardView installedCard;

  CardView packageCard;

  TextView packageCountText;

  TextView installedCountText;

  TextView residueCountText;

  TextView totalSizeText;

  ImageButton helpButton;

  ImageButton settingsButton;

  /**
   * Null until onServiceConnected runs; CountTask checks for null before calling it.
   */
  IRemoteService remoteService;

  SeekArc seekArc;

  protected ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // This is called when the connection with the service has been
      // established, giving us the service object we can use to
      // interact with the service.  We are communicating with our
      // service through an IDL interface, so get a client-side
      // representation of that from the raw service object.
      remoteService = IRemoteService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // This is called when the connection with the service has been
      // unexpectedly disconnected -- that is, its process crashed.
      SDCleanApplication application = (SDCleanApplication) getApplication();
      // Restarts the service through the application and binds again, so remoteService is replaced
      // when onServiceConnected fires anew.
      application.startRemoteService();
      Intent intent = new Intent(getApplicationContext(), RemoteService.class);
      bindService(intent, serviceConnection, Context.BIND_ABOVE_CLIENT);
    }
  };
  /**
   * Handles only the grant, with a toast; the denied message is the one set on TedPermission in
   * onCreate.
   */
  PermissionListener permissionListener = new PermissionListener() {
    @Override
    public void onPermissionGranted() {
      // 权限请求成功
      Toast.makeText(MainActivity.this, "Permission Granted", Toast.LENGTH_SHORT).show();
    }
  };

  /**
   * Handles the three "_count" actions that CountTask broadcasts and shows the "count" extra in
   * the matching card's text. A card's click listener is installed only when its count arrives, so
   * tapping a card does nothing until then. Each card opens ListActivity with the type code under
   * "task_key" and uses a different header view as the shared element.
   */
  private BroadcastReceiver countReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(TaskType.RESIDUE_FILE.getAction() + "_count")) {
        residueCountText.setText(getString(R.string.main_item_count_string,
            Integer.toString(intent.getExtras().getInt("count"))));
        uninstalledCard.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent =
                new Intent(MainActivity.this, ListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("task_key", TaskType.RESIDUE_FILE.getCode());
            startWithTransition(intent, findViewById(R.id.text5));
          }
        });
      }
      if (intent.getAction().equals(TaskType.INSTALLED_CACHE.getAction() + "_count")) {
        installedCountText.setText(getString(R.string.main_item_count_string,
            Integer.toString(intent.getExtras().getInt("count"))));
        installedCard.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, ListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("task_key", TaskType.INSTALLED_CACHE.getCode());
            startWithTransition(intent, findViewById(R.id.text3));
          }
        });
      }
      if (intent.getAction().equals(TaskType.PACKAGE_MANAGE.getAction() + "_count")) {
        packageCountText.setText(getString(R.string.main_item_count_string,
            Integer.toString(intent.getExtras().getInt("count"))));
        packageCard.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, ListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("task_key", TaskType.PACKAGE_MANAGE.getCode());
            startWithTransition(intent, findViewById(R.id.text));
          }
        });
      }
    }
  };

  /**
   * Reads the status column of the first task-process row for this action. With status 1 it
   * returns the number of can-clean entities of that type; with any other status it returns that
   * status minus one. Traced: no row keeps -1 and returns -2, status 0 returns -1, and status 1
   * with 7 matching rows returns 7.
   */
  private int queryCount(String action) {
    int statusCode = -1;
    Cursor statusCursor = resolver.query(
        DataProvider.TASK_PROCESS_URI, new String[] {
            "status"
        }, "type = ?", new String[] {
            action
        }, null);
    if (statusCursor.moveToNext()) {
      statusCode = statusCursor.getInt(0);
    }
    statusCursor.close();
    if (statusCode == 1) {
      Cursor cursor =
          resolver.query(DataProvider.CAN_CLEAN_ENTITIES_URI, new String[] {
              "count(*)"
          }, "type = ?", new String[] {
              action
          }, null);
      if (cursor.moveToNext()) {
        statusCode = cursor.getInt(0);
      }
      cursor.close();
    } else {
      statusCode--;
    }
    return statusCode;
  }

  /**
   * From Lollipop on, the target's transition name pairs it with the matching view in the started
   * activity for a shared-element animation; earlier versions start the activity without one.
   */
  private void startWithTransition(Intent intent, View target) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      startActivity(intent,
          ActivityOptionsCompat.makeSceneTransitionAnimation(this,
              target,
              target.getTransitionName()).toBundle());
    } else {
      startActivity(intent);
    }
  }

  @Override
  public void onActivityReenter(int resultCode, Intent data) {
    super.onActivityReenter(resultCode, data);
  }

  /**
   * Decides on two collection runs, then makes sure the database file matches the installed app
   * version. CollectService starts with flag 2 when the stored "uninstall" timestamp is missing or
   * more than 86400000 ms (one day) old. It starts separately with flag 1 whenever Wi-Fi is
   * connected, so one call can start both. Errors are only printed, and the screen starts anyway.
   */
  private void initDatabase() {
    try {
      PropStore props = PropStore.getInstance(this);
      int versionCode =
          getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      File file = getDatabasePath("db.db");

      boolean needCollectData = true;
      // 最后一次卸载扫描必须超过1天
      String time = "uninstall";
      if (props.properties.containsKey(time)) {
        long timestamp = Long.valueOf(props.getValue(time, "0"));
        needCollectData = System.currentTimeMillis() - timestamp > 86400000;
      }
      if (needCollectData) {
        // 再次收集一遍
        Intent intent = new Intent(getApplicationContext(), CollectService.class);
        intent.setFlags(2);
        startService(intent);
      }
      if (CleanUtils.isWifiConnected(getApplicationContext())) {
        Intent intent = new Intent(getApplicationContext(), CollectService.class);
        intent.setFlags(1);
        startService(intent);
      }
      // 初次复制或需要升级数据库，创建目录之后复制一份过去
      if (!file.exists() ||
          !props.properties.containsKey("version") ||
          !props.properties.getProperty("version").equals(Integer.toString(versionCode))) {
        // 删除原有文件
        if (file.exists()) {
          file.delete();
        }
        // The database directory may not exist on first run, and FileOutputStream cannot create a
        // file in a missing directory.
        if (!file.getParentFile().exists()) {
          file.getParentFile().mkdirs();
        }
        // 读取数据库备份
        InputStream inputStream = getResources().openRawResource(R.raw.db);
        // 复制数据库
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
          // Copies the raw resource in 8 KiB chunks; read returns -1 at the end of the stream,
          // which stops the loop.
          byte[] buffer = new byte[8192];
          int readCount = 0;
          while ((readCount = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, readCount);
          }
          outputStream.flush();
        } finally {
          // Both streams are closed even if a write throws. The version below is saved only after
          // a full copy, so a copy that failed is retried on the next launch.
          outputStream.close();
          inputStream.close();
        }
        // 更新数据库版本
        props.properties.setProperty("version", Integer.toString(versionCode));
        props.save();
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes, one id at a time, every task-process row whose time is more than 600000 ms (ten
   * minutes) old, so queryCount only sees statuses from the last ten minutes.
   */
  private void cleanExpiredRecords() {
    Cursor cursor = resolver.query(DataProvider.TASK_PROCESS_URI, new String[] {
        "id", "time"
    }, null, null, null);
    while (cursor.moveToNext()) {
      long timestamp = cursor.getLong(cursor.getColumnIndex("time"));
      if (System.currentTimeMillis() - timestamp > 600000L) {
        resolver.delete(DataProvider.TASK_PROCESS_URI, "id = ?", new String[] {
            Integer.toString(cursor.getInt(cursor.getColumnIndex("id")))
        });
      }
    }
    cursor.close();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    initDatabase();
    tracker = ((SDCleanApplication) getApplication()).getTracker();
    settings = PropStore.getInstance(this);
    resolver = getContentResolver();
    // resolver has to be assigned first, because this query goes through it.
    cleanExpiredRecords();
    // Window features must be requested before setContentView below.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getSupportActionBar().hide();
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    uninstalledCard = (CardView) findViewById(R.id.uninstalledCard);
    installedCard = (CardView) findViewById(R.id.installed_data);
    packageCard = (CardView) findViewById(R.id.package_manage);
    packageCountText = (TextView) findViewById(R.id.text2);
    installedCountText = (TextView) findViewById(R.id.text4);
    residueCountText = (TextView) findViewById(R.id.text6);
    totalSizeText = (TextView) findViewById(R.id.textView2);
    helpButton = (ImageButton) findViewById(R.id.help);
    settingsButton = (ImageButton) findViewById(R.id.settings);
    settingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
      }
    });
    seekArc = (SeekArc) findViewById(R.id.seekArc);
    // Storage permissions are requested at run time only from Marshmallow on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      new TedPermission(this)
          .setPermissionListener(permissionListener)
          .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
          .setPermissions(
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE)
          .check();
    }

    // Paired with unbindService in onDestroy.
    bindService(new Intent(getApplicationContext(), RemoteService.class), serviceConnection,
        Context.BIND_ABOVE_CLIENT);

    DialogHelper helper = new DialogHelper(MainActivity.this);
    if (helper.shouldShow()) {
      helper.createDialog().show();
    }

    // The banner is created and added to the layout only when Wi-Fi is connected.
    if (CleanUtils.isWifiConnected(MainActivity.this)) {
      MobileAds.initialize(MainActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
      final AdRequest request = new AdRequest
          .Builder()
          .build();
      AdView adView = new AdView(MainActivity.this);
      adView.setLayoutParams(
          new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT));
      adView.setAdSize(AdSize.BANNER);
      adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
      RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
      layout.addView(adView);
      adView.loadAd(request);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    unbindService(serviceConnection);
  }

  @Override
  protected void onResume() {
    super.onResume();
    tracker.setScreenName("main");
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override
  protected void onStart() {
    super.onStart();
    // One receiver is registered under three filters; the single unregisterReceiver in onStop
    // removes all three registrations.
    IntentFilter filter = new IntentFilter(TaskType.RESIDUE_FILE.getAction() + "_count");
    registerReceiver(countReceiver, filter);
    filter = new IntentFilter(TaskType.INSTALLED_CACHE.getAction() + "_count");
    registerReceiver(countReceiver, filter);
    filter = new IntentFilter(TaskType.PACKAGE_MANAGE.getAction() + "_count");
    registerReceiver(countReceiver, filter);
    // 异步加载个数
    new CountTask().execute();

    totalSizeText.setText(CleanUtils.formatSize(settings.getCleanSize()));

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      File sdDir = Environment.getExternalStorageDirectory();
      StatFs sf = new StatFs(sdDir.getPath());
      long blockSize = sf.getBlockSize();
      long blockCount = sf.getBlockCount();
      long availCount = sf.getAvailableBlocks();
      // Shows cleaned bytes as a percentage of the card's total size, truncated to int: 1 GiB
      // cleaned on a 32 GiB card gives 3.125, shown as 3.
      seekArc.setProgress((int) (settings.getCleanSize() * 1.0f / (blockSize * blockCount) * 100));
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    unregisterReceiver(countReceiver);
  }

  /**
   * Polls until every TaskType has produced a count and publishes each result as it goes.
   */
  class CountTask extends AsyncTask<Void, Void, Void> {

    /**
     * Holds the codes of the types whose count has been broadcast; only publishCount on the
     * background thread writes it.
     */
    int foundFlags = 0x00;
    int delayMs = 1000;

    @Override
    protected Void doInBackground(Void... voids) {
      int expectedFlags = 0x00;
      // Each round queries every type. The loop ends only when foundFlags holds every code ORed
      // into expectedFlags, so a type stuck at -1 or -2 keeps the task polling.
      while (true) {
        int count;
        for (TaskType type : TaskType.values()) {
          count = queryCount(type.getAction());
          publishCount(type, count);
          expectedFlags |= type.getCode();
        }
        if (foundFlags == expectedFlags) {
          break;
        }
        try {
          // The wait grows by 500 ms per round from 1000 ms until it reaches 10000 ms, then stays
          // there: 1000, 1500, …, 10000, 10000.
          Thread.sleep(delayMs);
          if (delayMs < 10 * 1000) {
            delayMs += 500;
          }
        } catch (InterruptedException e) {
        }
      }
      return null;
    }

    private void publishCount(TaskType type, int count) {
      // A count of -1 is ignored. A count of -2 asks the remote service to mark the type
      // cleanable, which is skipped while it is unbound. Any other value is broadcast and recorded
      // as found.
      switch (count) {
        case -1:
          break;
        case -2:
          try {
            if (remoteService != null) {
              remoteService.setCleanable(type.getCode(), true);
            }
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          break;
        default: {
          Intent intent = new Intent();
          intent.setAction(type.getAction() + "_count");
          intent.putExtra("count", count);
          sendBroadcast(intent);
          foundFlags |= type.getCode();
          break;
        }
      }
    }
  }
}
