/*
 * Opens ListActivity for a task type through the task_key extra and checks the rows it shows and
 * its multi-select delete flow. open waits until the adapter has items and rows are laid out.
 * holder waits for one position's view holder, and row reads a TextView from it, so each check
 * runs after the asynchronous load. Data comes from AppHost's SD folders and installed packages,
 * scanned by a started main screen.
 */
package cn.garrerex.sdclean.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.garrerex.sdclean.AppHost;
import cn.garrerex.sdclean.CanCleanEntity;
import cn.garrerex.sdclean.PropStore;
import cn.garrerex.sdclean.R;
import cn.garrerex.sdclean.service.TaskType;
import cn.garrerex.sdclean.support.ComputeSizeTask;
import cn.garrerex.sdclean.support.DataProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    private static ListActivity open(TaskType type) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("task_key", type.getCode());
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        // Both conditions are needed: items in the adapter and at least one laid-out child, else
        // holder lookups could keep returning null.
        AppHost.waitUntil(() -> list.adapter.getItemCount() > 0 && list.recyclerView.getChildCount() > 0);
        return list;
    }

    private static RecyclerView.ViewHolder holder(ListActivity list, int position) {
        AppHost.waitUntil(() -> list.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return list.recyclerView.findViewHolderForAdapterPosition(position);
    }

    private static String row(ListActivity list, int position, int id) {
        return ((TextView) holder(list, position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void sizesAreShownAlsoWhenComputedBeforeTheListOpened() throws Exception {
        AppHost.reset();
        AppHost.install("com.tencent.mm");
        AppHost.write(new File(AppHost.sd("tencent"), "cache.dat"), 2048);
        AppHost.start();
        // The wait ends once the scan has stored the entity with size 2048, so the list opens
        // after the size was computed.
        AppHost.waitUntil(() -> AppHost.count(DataProvider.CAN_CLEAN_ENTITIES_URI, "size = 2048") == 1);

        ListActivity list = open(TaskType.INSTALLED_CACHE);
        assertEquals("WeChat", row(list, 0, R.id.appNameTextView));
        // The shown path has the SD root replaced by "SD".
        assertEquals("SD/tencent", row(list, 0, R.id.filePathTextView));
        // 2048 / 1024 = 2.00KB.
        assertEquals("2.00KB", row(list, 0, R.id.fileSizeTextView));

        CanCleanEntity unreadable = new CanCleanEntity("WeChat", "com.tencent.mm", new String[]{"/missing"}, false, false, 0);
        new ComputeSizeTask(AppHost.service.get(), unreadable, TaskType.INSTALLED_CACHE.getCode()).execute();
        // A size task for a missing path updates the open list's row to "failed", so sizes
        // computed while the list is shown reach it too.
        AppHost.waitUntil(() -> row(list, 0, R.id.fileSizeTextView).equals("failed"));
    }

    @Test
    public void pickedEntitiesAreDeletedAndCounted() throws Exception {
        Application app = AppHost.reset();
        File sina = AppHost.sd("sina");
        AppHost.write(new File(sina, "a/b.dat"), 4096);
        AppHost.sd("BaiduMap");
        AppHost.start();

        ListActivity list = open(TaskType.RESIDUE_FILE);
        assertEquals(2, list.adapter.getItemCount());
        // Clicking a row starts the action mode.
        holder(list, 0).itemView.performClick();
        AppHost.waitUntil(() -> list.actionMode != null);
        // 201 selects all and 202 clears the selection, as the counts show; 203 asks to delete the
        // picked rows.
        list.actionMode.getMenu().performIdentifierAction(201, 0);
        assertEquals(2, list.adapter.getSelectedItems().size());
        list.actionMode.getMenu().performIdentifierAction(202, 0);
        assertEquals(0, list.adapter.getSelectedItems().size());

        // Row order isn't fixed, so the position of the entity to delete is found by its label.
        int sinaPosition = row(list, 0, R.id.appNameTextView).equals("Weibo") ? 0 : 1;
        holder(list, sinaPosition).itemView.performClick();
        AppHost.waitUntil(() -> list.actionMode != null);
        list.actionMode.getMenu().performIdentifierAction(203, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> list.adapter.getItemCount() == 1);

        assertFalse(sina.exists());
        assertEquals("Baidu Maps", row(list, 0, R.id.appNameTextView));
        // The deleted entity's row also leaves the provider, the latest dialog is closed, and its
        // 4096 bytes go to the clean size.
        assertEquals(1, AppHost.count(DataProvider.CAN_CLEAN_ENTITIES_URI, null));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4096, PropStore.getInstance(app).getCleanSize());
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh main screen shows the new total: 4096 / 1024 = 4.00KB.
        assertEquals("4.00KB", screen.totalSizeText.getText().toString());
        // The test ends only after the main screen's count work is done.
        AppHost.waitUntil(AppHost::countsDone);
    }
}
