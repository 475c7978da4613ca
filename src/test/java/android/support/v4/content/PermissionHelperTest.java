/*
 * Robolectric tests of PermissionHelper. A plain check flips from -1 to 0 once
 * READ_EXTERNAL_STORAGE is granted, and with a null package name the result depends on which
 * packages the uid has.
 */
package android.support.v4.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String permission = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Test
    public void checkPermission() {
        assertEquals(-1, PermissionHelper.checkPermission(app, permission));
        shadowOf(app).grantPermissions(permission);
        assertEquals(0, PermissionHelper.checkPermission(app, permission));
    }

    @Test
    public void nullPackageNameTakesTheFirstPackageOfTheUid() {
        shadowOf(app).grantPermissions(permission);
        int uid = Process.myUid();
        // With no packages listed for the uid, the null package name cannot be resolved and the
        // check is denied even though the permission is granted.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid);
        assertEquals(-1, PermissionHelper.checkPermissionForPackage(app, permission, Process.myPid(), uid, null));
        // Once the app's own package is listed for the uid, the same call returns granted.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, app.getPackageName());
        assertEquals(0, PermissionHelper.checkPermissionForPackage(app, permission, Process.myPid(), uid, null));
    }
}
