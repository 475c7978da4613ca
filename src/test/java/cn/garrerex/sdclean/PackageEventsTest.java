/*
 * Sends ACTION_PACKAGE_REMOVED broadcasts and checks that a removed package with a leftover SD
 * folder leads to an offer screen, UninstalledDialogActivity. The positive button of its dialog
 * deletes the folder and adds the removed bytes to PropStore's clean size. The negative button
 * keeps the folder, and an offer intent with no entity finishes the screen during create.
 */
package cn.garrerex.sdclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.garrerex.sdclean.activity.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The removal of an app and the residue dialog that follows it.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageEventsTest {
    /**
     * The package name goes in the scheme-specific part of a package: URI, the form the removal
     * broadcast carries.
     */
    private static void removed(String packageName) throws Exception {
        AppHost.broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
    }

    @Test
    public void removalOffersToDeleteTheFoldersLeft() throws Exception {
        Application app = AppHost.reset();
        Robolectric.buildActivity(MainActivity.class).create();
        File sina = AppHost.sd("sina");
        AppHost.write(new File(sina, "x.dat"), 1000);
        // Clears what the launch started, so the counts below only see what the three broadcasts
        // triggered.
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        // One removed package has a folder with a file, one has no folder, and the last is the
        // app's own package.
        removed("com.sina.weibo");
        removed("com.baidu.BaiduMap");
        removed("cn.garrerex.sdclean");

        // The three broadcasts start two services in all and exactly one offer activity.
        assertEquals(2, shadowOf(app).getAllStartedServices().size());
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The offer is checked by resolving it through the package manager, since the intent need
        // not name its component.
        assertEquals(UninstalledDialogActivity.class.getName(),
                app.getPackageManager().resolveActivity(offer, 0).activityInfo.name);
        UninstalledDialogActivity screen = Robolectric.buildActivity(UninstalledDialogActivity.class, offer).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message gives the app label and package name on two lines.
        assertEquals("程序名：Weibo\n包名：com.sina.weibo", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes the screen, so the test waits for that before looking at the disk and
        // the total.
        AppHost.waitUntil(screen::isFinishing);

        assertFalse(sina.exists());
        // The 1000 bytes of the deleted file are added to the clean size.
        assertEquals(1000, PropStore.getInstance(app).getCleanSize());
    }

    @Test
    public void ignoreKeepsTheFoldersAndNoEntityClosesAtOnce() throws Exception {
        Application app = AppHost.reset();
        File sina = AppHost.sd("sina");
        Bundle extras = new Bundle();
        // Here the entity goes in directly as a Serializable extra under "data".
        extras.putSerializable("data", new CanCleanEntity("Weibo", "com.sina.weibo", new String[]{"/sina"}, false, false, 0));
        Intent offer = new Intent(app, UninstalledDialogActivity.class).putExtras(extras);
        UninstalledDialogActivity screen = Robolectric.buildActivity(UninstalledDialogActivity.class, offer).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitUntil(screen::isFinishing);
        assertTrue(sina.exists());

        Intent empty = new Intent(app, UninstalledDialogActivity.class).putExtra("other", 1);
        // An intent without the data extra makes the screen finish during create.
        assertTrue(Robolectric.buildActivity(UninstalledDialogActivity.class, empty).create().get().isFinishing());
    }
}
