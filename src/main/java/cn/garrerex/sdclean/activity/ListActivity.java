/*
 * Shows the cleanable entries of one task type in a list and lets the user select and delete them.
 * onCreate reads the task code from the intent, binds RemoteService and starts a background poll
 * of the task-progress provider; once that row reports status 1, the saved entities are read from
 * the provider into the CanCleanAdapter. While the activity is started, a broadcast receiver adds
 * entities and size updates as they arrive. One Handler is shared by the adapter and by each
 * CleanTask: its what 1 and 2 open and close the action mode, and 71 and 72 drive the delete
 * progress and result.
 */
package cn.garrerex.sdclean.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.R;
import cn.garrerex.sdclean.SDCleanApplication;
import cn.garrerex.sdclean.service.IRemoteService;
import cn.garrerex.sdclean.service.RemoteService;
import cn.garrerex.sdclean.service.TaskType;
import cn.garrerex.sdclean.support.CleanTask;
import cn.garrerex.sdclean.support.DataProvider;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListActivity extends AppCompatActivity {

    private final String tag = getClass().getSimpleName();
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    CanCleanAdapter adapter;
    LinearLayout progressLayout;
    /**
     * Code of the TaskType this screen shows, read from the "task_key" extra (0 when missing). It
     * picks the title, the confirm text, the broadcast action, the provider rows and the analytics
     * screen name.
     */
    int taskType;
    TextView titleView;
    IRemoteService remoteService;
    /**
     * Binds RemoteService with BIND_ABOVE_CLIENT; on connect the raw binder is wrapped as
     * IRemoteService through the AIDL Stub.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            remoteService = cn.garrerex.sdclean.service.IRemoteService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ((SDCleanApplication) getApplication()).startRemoteService();
            bindService(new Intent(ListActivity.this.getApplicationContext(), RemoteService.class), serviceConnection,
                    BIND_ABOVE_CLIENT);
        }
    };

    /**
     * Takes live results for this screen: the task type's own action carries a whole
     * CanCleanEntity, and "action_compute_file_size" carries a new size for one package name.
     */
    private BroadcastReceiver fileSizeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_compute_file_size")) {
                // When the broadcast has no "size" extra, getLongExtra hands the adapter -2.
                adapter.updateSize(intent.getStringExtra("packageName"), intent.getLongExtra("size", -2));
            } else {
                CanCleanEntity parcelable = intent.getParcelableExtra("entity");
                adapter.addItem(parcelable);
            }
            // The first broadcast that leaves the adapter with items swaps the spinner for the
            // list, so rows can show before loadTask finishes.
            if (adapter.getItemCount() > 0) {
                progressLayout.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    };
    MenuItem deleteItem;
    MenuItem selectAllItem;
    MenuItem unselectAllItem;
    ActionBar actionBar;
    /**
     * Set as the enter shared-element callback in onCreate; it maps the toolbar title, which gets
     * the transition name "list_title" there.
     */
    private final SharedElementCallback sharedElementCallback = new SharedElementCallback() {
        @Override
        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
            // Transition names and postponed enter transitions exist only from Lollipop on, so
            // older versions skip the mapping entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final View titleView = ListActivity.this.titleView;
                if (titleView == null) {
                    // If there's no view, we don't need to do shared element transitions
                    names.clear();
                    sharedElements.clear();
                } else {
                    // Map the title view as the shared element, keyed by its transition name
                    names.clear();
                    names.add(titleView.getTransitionName());

                    sharedElements.clear();
                    sharedElements.put(titleView.getTransitionName(), titleView);
                }
                // The shared element is mapped, so the enter transition can start.
                ListActivity.this.startPostponedEnterTransition();
            }
        }
    };
    private ProgressDialog progressDialog;
    /**
     * Contextual action bar with select-all, clear and delete. It is started and finished through
     * the Handler's what 1 and 2, and actionMode holds the live instance.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // The ids 201, 202 and 203 are matched again in onActionItemClicked, so both places
            // must change together.
            selectAllItem = menu.add(0, 201, 0, "selecAll");

            selectAllItem.setTitle("selecAll");
            selectAllItem.setIcon(R.drawable.btn_check_on_focused_holo_dark);
            MenuItemCompat.setShowAsAction(selectAllItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

            unselectAllItem = menu.add(0, 202, 0, "unSelecAll");

            unselectAllItem.setTitle("unSelecAll");
            unselectAllItem.setIcon(R.drawable.btn_check_off_focused_holo_dark);
            MenuItemCompat.setShowAsAction(unselectAllItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

            deleteItem = menu.add(0, 203, 0, "delete");

            deleteItem.setTitle("delete");
            deleteItem.setIcon(R.drawable.ic_action_delete);
            MenuItemCompat.setShowAsAction(deleteItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu built in onCreateActionMode was
            // not changed.
            return false;
        }


        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            int msgId = 0;
            switch (item.getItemId()) {
                case 201:
                    Log.d("FileFragment", "menuItem[selecAll] selected.");
                    adapter.selectAll();
                    break;
                case 202:
                    Log.d("FileFragment", "menuItem[unSelecAll] selected.");

                    adapter.clearSelection();
                    break;
                case 203:
                    Log.d("FileFragment", "menuItem[deleteItem] selected.");
                    // The confirm message depends on which of the three TaskType codes this screen
                    // was opened for; the checks are independent.
                    if (taskType == TaskType.RESIDUE_FILE.getCode()) {
                        msgId = R.string.confirm_dialog_text_residue_file_file;
                    }
                    if (taskType == TaskType.PACKAGE_MANAGE.getCode()) {
                        msgId = R.string.confirm_dialog_text_package_manage;
                    }
                    if (taskType == TaskType.INSTALLED_CACHE.getCode()) {
                        msgId = R.string.confirm_dialog_text_installed_cache_file;
                    }
                    // The negative button only lets AlertDialog close itself on the press; no
                    // entries or selection are touched.
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    };

                    new AlertDialog.Builder(ListActivity.this)
                            .setTitle(R.string.confirm_dialog_title)
                            .setMessage(msgId)
                            .setPositiveButton(R.string.confirm_dialog_btn_positvie_string, confirmListener)
                            .setNegativeButton(R.string.confirm_dialog_btn_negative_string, cancelListener)
                            .create()
                            .show();
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode drops any selection. Nulling actionMode lets a later what 1 start a
            // fresh mode, and keeps confirmListener and what 2 from finishing a mode that is
            // already gone.
            if (adapter.getItemCount() > 0) {
                adapter.clearSelection();
            }
            actionMode = null;
        }

        protected DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection is copied first, because actionMode.finish() runs
                // onDestroyActionMode, which clears the adapter's selection. Reading it afterwards
                // would give an empty list.
                ArrayList<CanCleanEntity> clearEntities = new ArrayList<CanCleanEntity>(adapter.getSelectedItems());

                if (actionMode != null) {
                    actionMode.finish();
                }

                if (clearEntities != null) {
                    // The dialog starts with max 0 and can't be cancelled. Later what 71 messages
                    // set the real progress and max, and what 72 dismisses it.
                    progressDialog = new ProgressDialog(ListActivity.this);
                    progressDialog.setTitle(R.string.progress_dialog_text_deleteing);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(0);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                    // CleanTask gets the same Handler, so its messages arrive on the main thread
                    // in handleMessage below.
                    new CleanTask(ListActivity.this, handler, clearEntities).start();
                }
            }

        };

    };
    ActionMode actionMode;


    /**
     * The Handler is built with the looper of the thread that creates the activity. Every case
     * below therefore runs on the UI thread and may touch views and dialogs.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 1:
                    // what 1 opens the action mode only once; a repeated 1 while a mode is open
                    // changes nothing.
                    if (actionMode == null) {
                        actionMode = ListActivity.this.startSupportActionMode(actionModeCallback);
                    }
                    break;
                case 2:
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    break;
                case 72:
                    // what 72 carries the entities under "list". They leave the adapter and,
                    // below, the provider, and then the progress dialog closes.
                    ArrayList<CanCleanEntity> removeList = bundle.getParcelableArrayList("list");
                    adapter.removeItems(removeList);
                    for (CanCleanEntity entity : removeList) {
                        // Each removed entity's row is deleted by package name, so a later
                        // loadEntities for this type no longer returns it.
                        contentResolver.delete(DataProvider.CAN_CLEAN_ENTITIES_URI,
                                "packageName = ?",
                                new String[]{entity.packageName});
                    }

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;

                case 71:
                    // what 71 carries "progress" and "max" for the delete dialog. The update is
                    // dropped if no dialog is showing.
                    int progress = bundle.getInt("progress");
                    int max = bundle.getInt("max");

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setProgress(progress);
                        progressDialog.setMax(max);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        tracker = ((SDCleanApplication) getApplication()).getTracker();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        // The toolbar's first child is taken as the title view, which the shared-element mapping
        // and scene transition use.
        titleView = (TextView) toolbar.getChildAt(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            titleView.setTransitionName("list_title");
        }

        super.onCreate(savedInstanceState);

        // For example, if the extra holds TaskType.PACKAGE_MANAGE's code, the title below and the
        // confirm text later are the package-manage strings.
        taskType = getIntent().getIntExtra("task_key", 0);
        if (taskType == TaskType.RESIDUE_FILE.getCode()) {
            actionBar.setTitle(R.string.fragment_page_heaer_title_residue_file_fragment);
        }
        if (taskType == TaskType.PACKAGE_MANAGE.getCode()) {
            actionBar.setTitle(R.string.fragment_page_heaer_title_package_manage);
        }
        if (taskType == TaskType.INSTALLED_CACHE.getCode()) {
            actionBar.setTitle(R.string.fragment_page_heaer_title_installed_data_fragment);
        }
        setContentView(R.layout.activity_list);

        recyclerView = (RecyclerView) findViewById(R.id.list_recycler_view);

        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new CanCleanAdapter(this, handler);
        recyclerView.setAdapter(adapter);
        progressLayout = (LinearLayout) findViewById(R.id.progressBar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat.makeSceneTransitionAnimation(this, titleView, titleView.getTransitionName());
            this.setEnterSharedElementCallback(sharedElementCallback);
        }

        bindService(new Intent(getApplicationContext(), RemoteService.class), serviceConnection, BIND_ABOVE_CLIENT);
        // contentResolver must be set before loadTask.execute(), because doInBackground reads it
        // on the worker thread right away.
        contentResolver = getApplicationContext().getContentResolver();
        loadTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService in onCreate. The rebind in onServiceDisconnected reuses the
        // same connection, so this one call covers it.
        unbindService(serviceConnection);
    }

    /**
     * The saved entities of one task type, as RemoteService.saveEntities wrote them.
     */
    public static List<CanCleanEntity> loadEntities(ContentResolver contentResolver, int taskType) {
        List<CanCleanEntity> entities = new ArrayList<CanCleanEntity>();
        // Selects rows whose "type" column equals the task type's action string, the same string
        // the receiver listens for.
        Cursor entitiesCursor = contentResolver.query(DataProvider.CAN_CLEAN_ENTITIES_URI, null, "type = ?",
                new String[]{TaskType.fromCode(taskType).getAction()}, null);
        while (entitiesCursor.moveToNext()) {
            CanCleanEntity entity = new CanCleanEntity();
            entity.label = entitiesCursor.getString(entitiesCursor.getColumnIndex("appName"));
            entity.packageName = entitiesCursor.getString(entitiesCursor.getColumnIndex("packageName"));
            String filePathsStr = entitiesCursor.getString(entitiesCursor.getColumnIndex("filePaths"));
            // List columns hold text like "[/a, /b]". When the text is longer than 2 characters,
            // the brackets are cut and the rest is split on ", ", giving {"/a", "/b"}. "[]" has
            // length 2 and leaves the field unset.
            if (filePathsStr.length() > 2) {
                entity.cacheDirs = filePathsStr
                        .substring(1, filePathsStr.length() - 1).split(", ");
            }
            String stringStringArr = entitiesCursor.getString(entitiesCursor.getColumnIndex("paths"));
            if (stringStringArr.length() > 2) {
                entity.filePaths = stringStringArr
                        .substring(1, stringStringArr.length() - 1).split(", ");
            }

            // Column-to-field mapping as read here: "keepParent" sets cleanable, "needROOT" sets
            // userData, "fileIncludes" sets flags, and each flag column counts as true only when
            // it equals 1.
            entity.count = entitiesCursor.getInt(entitiesCursor.getColumnIndex("fileCount"));
            entity.size = entitiesCursor.getLong(entitiesCursor.getColumnIndex("size"));
            entity.remoted = entitiesCursor.getInt(entitiesCursor.getColumnIndex("remoted")) == 1;
            entity.cleanable = entitiesCursor.getInt(entitiesCursor.getColumnIndex("keepParent")) == 1;
            entity.userData = entitiesCursor.getInt(entitiesCursor.getColumnIndex("needROOT")) == 1;

            entity.flags = entitiesCursor.getInt(entitiesCursor.getColumnIndex("fileIncludes"));
            entities.add(entity);
        }
        entitiesCursor.close();
        return entities;
    }

    ContentResolver contentResolver;
    /**
     * Runs once from onCreate. It polls TASK_PROCESS_URI on a worker thread until this type's
     * status row reads 1, then loads the saved entities.
     */
    private AsyncTask<Void, Void, List<CanCleanEntity>> loadTask = new AsyncTask<Void, Void, List<CanCleanEntity>>() {
        // Sleeps go 1000, 1500, 2000, 2500, then 3000 ms for every later try. After five failed
        // polls about 10 seconds have passed.
        int delay = 1000;

        @Override
        protected List<CanCleanEntity> doInBackground(Void... params) {
            while (true) {
                Cursor cursor = contentResolver.query(DataProvider.TASK_PROCESS_URI, new String[]{
                                "status"},
                        "type = ?",
                        new String[]{TaskType.fromCode(taskType).getAction()}, null);
                // A missing row counts the same as an unfinished one: the cursor is closed and the
                // loop waits again.
                if (cursor.moveToNext() && cursor.getInt(0) == 1) {
                    cursor.close();
                    return loadEntities(contentResolver, taskType);
                } else {
                    cursor.close();
                }
                // Wait before polling again, backing off by 500 ms up to 3 seconds
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
                if (delay < 3000) {
                    delay += 500;
                }
            }
        }

        @Override
        protected void onPostExecute(List<CanCleanEntity> canCleanEntities) {
            // onPostExecute runs on the UI thread, so showEntities may touch the adapter and views
            // directly.
            showEntities(canCleanEntities);
        }

        protected void showEntities(List<CanCleanEntity> entities) {
            adapter.addItems(entities);
            progressLayout.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // The screen name adds the numeric task code, for example "list_2" when taskType is 2.
        tracker.setScreenName("list_" + taskType);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());



    }

    @Override
    protected void onStart() {
        super.onStart();

        // The filter listens for both broadcast kinds the receiver tells apart: the task type's
        // own action for new entities and "action_compute_file_size" for sizes.
        IntentFilter fileSizeFilter = new IntentFilter(TaskType.fromCode(taskType).getAction());
        fileSizeFilter.addAction("action_compute_file_size");
        registerReceiver(fileSizeReceiver, fileSizeFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Registered in onStart and removed here, so broadcasts reach the list only while the
        // activity is started.
        unregisterReceiver(fileSizeReceiver);
    }
}
