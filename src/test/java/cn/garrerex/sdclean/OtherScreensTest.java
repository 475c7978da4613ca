/*
 * Drives SDCleanActivity with its navigation drawer and page fragments under Robolectric, along
 * with the entity detail dialog, the settings screen, the options menu and the changelog dialog.
 * launch builds the activity, and page reads whichever fragment sits in the container, so each
 * test can check which page a drawer click produced. Some tests seed data before the screen opens,
 * because the screens read what is already stored when they start. They do this through
 * AppHost.reset, a row in the content provider, a serialized entity file or PropStore.
 */
package cn.garrerex.sdclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import cn.garrerex.sdclean.activity.MainActivity;
import cn.garrerex.sdclean.service.TaskType;
import cn.garrerex.sdclean.support.DataProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens of the other version: SDCleanActivity and its drawer, settings, entity detail, and
 * the changelog.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * Builds the activity through the full setup lifecycle. waitUntil gets a condition that holds
     * at once, so it returns on its first check.
     */
    private static SDCleanActivity launch() {
        SDCleanActivity activity = Robolectric.buildActivity(SDCleanActivity.class).setup().get();
        AppHost.waitUntil(() -> true);
        return activity;
    }

    /**
     * Returns the fragment now in R.id.container, which each drawer pick sets. findFragmentById
     * gives null if nothing has been added.
     */
    private static Fragment page(SDCleanActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startSetsUpBindsAndShowsTheDrawerAndFirstPage() throws Exception {
        Application app = AppHost.reset();
        // Called before launch; after setup returns, the test expects serviceHandle to be set.
        AppHost.remoteService();
        SDCleanActivity activity = launch();
        assertTrue(app.getDatabasePath("db.db").exists());
        // The first service the activity started must carry the flag value 2.
        assertEquals(2, shadowOf(app).getNextStartedService().getFlags());
        assertNotNull(activity.serviceHandle);
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Six drawer rows, one for each page the next test walks through in order.
        assertEquals(6, drawer.getCount());
        assertTrue(page(activity) instanceof StartupFragment);
        // The first page's view is a single TextView holding its title.
        assertEquals("Startup", ((TextView) page(activity).getView()).getText().toString());
    }

    @Test
    public void drawerOpensThePageOfEachTitle() throws Exception {
        Application app = AppHost.reset();
        // A residue row is stored before launch so the residue page has exactly one entity to
        // list. paths is a bracketed list string, and filePaths holds the text null.
        ContentValues saved = new ContentValues();
        saved.put("type", TaskType.RESIDUE_FILE.getAction());
        saved.put("appName", "Weibo");
        saved.put("packageName", "com.sina.weibo");
        saved.put("filePaths", "null");
        saved.put("paths", "[/sd/sina]");
        app.getContentResolver().insert(DataProvider.CAN_CLEAN_ENTITIES_URI, saved);
        SDCleanActivity activity = launch();
        NavigationDrawerFragment navigation = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        ListView drawer = (ListView) navigation.getView();
        // Robolectric draws no frames: the drawer's slide goes on as its layout computes scroll
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Order matches the drawer rows: clicking position i must put pages[i] in the container.
        Class<?>[] pages = {StartupFragment.class, CleanSystemFragment.class, ResidueFileFragment.class,
                PackageManageFragment.class, ResidueDataFragment.class, InstalledDataFragment.class};
        for (int position = 0; position < pages.length; position++) {
            drawer.performItemClick(null, position, position);
            // Robolectric draws no frames, so the drawer's close slide is stepped by calling
            // computeScroll inside the wait until isDrawerOpen turns false.
            AppHost.waitUntil(() -> {
                layout.computeScroll();
                return !navigation.isDrawerOpen();
            });
            assertEquals(pages[position], page(activity).getClass());
        }
        // Home from the options panel opens the drawer again, checked the same way by stepping its
        // scroll.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
        AppHost.waitUntil(() -> {
            layout.computeScroll();
            return navigation.isDrawerOpen();
        });

        drawer.performItemClick(null, 2, 2);
        AppHost.waitUntil(() -> page(activity) instanceof ResidueFileFragment);
        Fragment residue = page(activity);
        RecyclerView list = (RecyclerView) residue.getView();
        // The page fills its list asynchronously, so the test waits for the single inserted
        // entity's row before clicking it.
        AppHost.waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        AppHost.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntityDetailDialog.class.getName(), detail.getComponent().getClassName());
        // The entity reaches EntityDetailDialog as a path in the data extra, and that file must
        // exist on disk.
        assertTrue(new File(detail.getStringExtra("data")).exists());
        drawer.performItemClick(null, 3, 3);
        AppHost.waitUntil(() -> page(activity) instanceof PackageManageFragment);
        drawer.performItemClick(null, 2, 2);
        // After visiting another page, returning to row 2 must show the same residue fragment
        // instance, not a new one.
        AppHost.waitUntil(() -> page(activity) == residue);
    }

    @Test
    public void entityDetailListsThePathsOfTheEntity() throws Exception {
        Application app = AppHost.reset();
        File file = new File(app.getCacheDir(), "entity");
        // EntityDetailDialog reads a Java-serialized CanCleanEntity from the file whose path is in
        // the data extra.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new CanCleanEntity("Weibo", "com.sina.weibo", new String[]{"/sd/sina", "/sd/weibo"}, false, false, 0));
        }
        EntityDetailDialog detail = Robolectric.buildActivity(EntityDetailDialog.class,
                new Intent(app, EntityDetailDialog.class).putExtra("data", file.getPath())).setup().get();
        // The title is the label followed by ": files", and the list has one row per path, two
        // here.
        assertEquals("Weibo: files", detail.getTitle().toString());
        assertEquals(2, ((ListView) detail.findViewById(R.id.stayByDelListView)).getAdapter().getCount());
        detail.findViewById(R.id.closeButton).performClick();
        assertTrue(detail.isFinishing());

        // Without a data extra the dialog finishes already during create.
        assertTrue(Robolectric.buildActivity(EntityDetailDialog.class).create().get().isFinishing());
    }

    @Test
    public void menuItemsOfTheDrawerScreen() throws Exception {
        AppHost.reset();
        SDCleanActivity activity = launch();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.string.menu_upgrade_premium).isVisible());

        // Items 100, 101 and 102 open the about dialog, settings and the changelog, as the check
        // after each call shows.
        activity.onOptionsItemSelected(menu.findItem(100));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) about.findViewById(R.id.about_credits)).getText().toString().startsWith("SD Clean\nFinds"));
        activity.onOptionsItemSelected(menu.findItem(101));
        // Settings is started for a result, not with a plain start.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(102));
        assertEquals("Changelog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        activity.onOptionsItemSelected(menu.findItem(R.string.menu_share_string));
        // Share goes through a chooser: the started intent wraps the ACTION_SEND intent in
        // EXTRA_INTENT, and its text is intent_share_text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getText(R.string.intent_share_text).toString(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void settingsStoreTheSwitchAndOpenTheMarket() throws Exception {
        Application app = AppHost.reset();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Row 0 is the uninstall monitor check box; one click stores "true" under
        // uninstall_monitor_switch.
        settings.getListView().performItemClick(null, 0, 0);
        assertEquals("true", PropStore.getInstance(app).getValue("uninstall_monitor_switch", null));
        PropStore.getInstance(app).setValue("uninstall_monitor_switch", "false");
        // A new settings screen reads the stored value, so writing "false" straight to the store
        // leaves the box unchecked.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((CheckBoxPreference) reopened.findPreference("uninstall_monitor_switch")).isChecked());

        // Row 1 opens the market details page for the app's own package.
        settings.getListView().performItemClick(null, 1, 1);
        assertEquals("market://details?id=cn.garrerex.sdclean", shadowOf(settings).getNextStartedActivity().getDataString());
        // With checkActivities(true), Robolectric refuses intents that no activity resolves, so
        // the same click now ends in the failure toast.
        shadowOf(app).checkActivities(true);
        settings.getListView().performItemClick(null, 1, 1);
        assertEquals("Couldn't launch the market !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changelogShowsOncePerVersion() throws Exception {
        AppHost.reset();
        Robolectric.buildActivity(MainActivity.class).create();
        // The first create shows the changelog. The second create in the same test adds no dialog,
        // so the seen state outlives the activity.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Changelog", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
