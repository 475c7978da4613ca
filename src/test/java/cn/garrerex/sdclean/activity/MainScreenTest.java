/*
 * Covers MainActivity's launch work, its count cards, its private queryCount and CanCleanAdapter's
 * selection messages. The database test compares db.db across three launches: the bundled copy is
 * written only when PropStore's version value differs. collectFlags gathers the flags of
 * CollectService starts. The card test seeds an old task row, a clean-size total and SD folders,
 * then waits for remote scans to fill each count. queryCount returns -2 with no status row, -1
 * with status 0, and otherwise the number of entity rows of that type.
 */
package cn.garrerex.sdclean.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import cn.garrerex.sdclean.AppHost;
import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.PropStore;
import cn.garrerex.sdclean.SettingsActivity;
import cn.garrerex.sdclean.service.CollectService;
import cn.garrerex.sdclean.service.TaskType;
import cn.garrerex.sdclean.support.DataProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void launchCopiesTheDatabaseWhenItsVersionChanges() throws Exception {
        Application app = AppHost.reset();
        Robolectric.buildActivity(MainActivity.class).create();
        File db = app.getDatabasePath("db.db");
        // The first launch writes the bundled database, stores version "1" and starts
        // CollectService once with flags 2.
        byte[] bundled = Files.readAllBytes(db.toPath());
        assertEquals("1", PropStore.getInstance(app).getValue("version", null));
        assertEquals("[2]", collectFlags(app));

        // Appending one byte marks the file: if a later launch copied it again, the byte would be
        // gone.
        try (FileOutputStream out = new FileOutputStream(db, true)) {
            out.write(1);
        }
        PropStore.getInstance(app).setValue("uninstall", Long.toString(System.currentTimeMillis()));
        Robolectric.buildActivity(MainActivity.class).create();
        // Same stored version, so the file keeps its extra byte and was not copied.
        assertEquals(bundled.length + 1, db.length());
        assertEquals("[2]", collectFlags(app));

        // A different stored version makes the next launch copy the bundled file over, restoring
        // the exact bytes.
        PropStore.getInstance(app).setValue("version", "0");
        Robolectric.buildActivity(MainActivity.class).create();
        assertArrayEquals(bundled, Files.readAllBytes(db.toPath()));
    }

    /**
     * Only CollectService starts are kept, in start order, rendered as a list string such as [2].
     */
    private static String collectFlags(Application app) {
        List<Integer> flags = new ArrayList<Integer>();
        for (Intent service : shadowOf(app).getAllStartedServices()) {
            if (service.getComponent().getClassName().equals(CollectService.class.getName())) {
                flags.add(service.getFlags());
            }
        }
        return flags.toString();
    }

    @Test
    public void cardsShowEachTypesCountAndThenOpenItsList() throws Exception {
        Application app = AppHost.reset();
        AppHost.install("com.tencent.mm");
        AppHost.sd("tencent");
        AppHost.sd("sina");
        AppHost.write(new File(AppHost.sd("Download"), "old.apk"), 10);
        PropStore.getInstance(app).addCleanSize(1536);
        ContentValues expired = new ContentValues();
        expired.put("type", TaskType.INSTALLED_CACHE.getAction());
        expired.put("status", 1);
        // The row is dated 600001 ms before now; the launch must remove it, as the check after
        // setup shows.
        long expiredTime = System.currentTimeMillis() - 600001;
        expired.put("time", expiredTime);
        app.getContentResolver().insert(DataProvider.TASK_PROCESS_URI, expired);
        AppHost.remoteService();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the scans the screen asks for may already have written their own rows
        assertEquals(0, AppHost.count(DataProvider.TASK_PROCESS_URI, "time <= " + expiredTime));
        // Right after setup the installed card has no click listener; the click below works only
        // after the counts are in.
        assertFalse(main.installedCard.hasOnClickListeners());
        // The total comes from PropStore: 1536 / 1024 = 1.50KB.
        assertEquals("1.50KB", main.totalSizeText.getText().toString());

        // no status rows: the screen has the remote service scan each type
        AppHost.waitUntil(() -> main.residueCountText.length() > 0 && main.installedCountText.length() > 0
                && main.packageCountText.length() > 0);
        assertEquals("1 items", main.residueCountText.getText().toString());
        assertEquals("1 items", main.installedCountText.getText().toString());
        assertEquals("1 items", main.packageCountText.getText().toString());
        AppHost.waitUntil(AppHost::countsDone);
        main.installedCard.performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        // The list intent carries the type's code under task_key, the extra ListActivity reads.
        assertEquals(TaskType.INSTALLED_CACHE.getCode(), list.getIntExtra("task_key", 0));

        main.settingsButton.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void queryCountReadsTheStatusRow() throws Exception {
        Application app = AppHost.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // queryCount is private, so it is reached through reflection.
        Method queryCount = MainActivity.class.getDeclaredMethod("queryCount", String.class);
        queryCount.setAccessible(true);
        String action = TaskType.RESIDUE_FILE.getAction();
        assertEquals(-2, queryCount.invoke(main, action));

        ContentValues values = new ContentValues();
        values.put("type", action);
        values.put("status", 0);
        app.getContentResolver().insert(DataProvider.TASK_PROCESS_URI, values);
        assertEquals(-1, queryCount.invoke(main, action));

        values.put("status", 1);
        // The update has no selection, so it sets status 1 on every status row, here the single
        // one.
        app.getContentResolver().update(DataProvider.TASK_PROCESS_URI, values, null, null);
        values.clear();
        values.put("type", action);
        app.getContentResolver().insert(DataProvider.CAN_CLEAN_ENTITIES_URI, values);
        app.getContentResolver().insert(DataProvider.CAN_CLEAN_ENTITIES_URI, values);
        // With status 1, the count is the number of entity rows of this type: two inserted, so 2.
        assertEquals(2, queryCount.invoke(main, action));
    }

    @Test
    public void adapterTellsWhenOneAndWhenNoItemIsSelected() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> messages = new ArrayList<Integer>();
        // Records each message's what value in arrival order; messages go through the main looper,
        // which is idled before the check.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        CanCleanAdapter adapter = new CanCleanAdapter(app, handler);
        // Null paths are enough, since only selection is exercised.
        adapter.addItem(new CanCleanEntity("a", "a", null, false, false, 0));
        adapter.addItem(new CanCleanEntity("b", "b", null, false, false, 0));
        FrameLayout parent = new FrameLayout(app);
        CanCleanAdapter.ViewHolder first = adapter.onCreateViewHolder(parent, 0);
        CanCleanAdapter.ViewHolder second = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(first, 0);
        adapter.onBindViewHolder(second, 1);

        // The clicks select a, add b, drop a, then drop b. The adapter sends 1 whenever exactly
        // one item is selected, nothing at two, and 2 when none is left, giving [1, 1, 2].
        first.itemView.performClick();
        second.itemView.performClick();
        first.itemView.performClick();
        second.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1, 1, 2]", messages.toString());
        assertEquals(0, adapter.getSelectedItems().size());
    }
}
