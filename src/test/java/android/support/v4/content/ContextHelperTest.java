/*
 * Robolectric tests of ContextHelper against the test Application. They cover permission checks
 * before and after granting, drawable lookup, the device-protected storage flag, and starting two
 * activities in one call.
 */
package android.support.v4.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import cn.garrerex.sdclean.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkPermission() {
        // -1 and 0 are PackageManager's PERMISSION_DENIED and PERMISSION_GRANTED.
        assertEquals(-1, ContextHelper.checkPermission(app, Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, ContextHelper.checkPermission(app, Manifest.permission.CAMERA));
        try {
            // A null permission name must throw IllegalArgumentException; reaching the next line
            // means it did not, and the test fails.
            ContextHelper.checkPermission(app, null);
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void drawableAndDeviceProtectedStorage() {
        assertNotNull(ContextHelper.getDrawable(app, R.drawable.ic_drawer));
        // isSupported is expected to be false in this Robolectric environment.
        assertFalse(ContextHelper.isSupported(app));
    }

    @Test
    public void startActivities() {
        // FLAG_ACTIVITY_NEW_TASK is needed to start activities from a non-activity context such as
        // the Application.
        Intent first = new Intent("first").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent second = new Intent("second").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(ContextHelper.startActivities(app, new Intent[]{first, second}, null));
        // Each getNextStartedActivity pops one recorded intent. The launch order is not fixed by
        // the assertion, so either concatenation passes.
        String started = shadowOf(app).getNextStartedActivity().getAction() + shadowOf(app).getNextStartedActivity().getAction();
        assertTrue(started.equals("firstsecond") || started.equals("secondfirst"));
    }
}
