/*
 * Checks a permission in two stages: the context's pid/uid grant comes first, then, if the
 * permission maps to an app op, the app-op mode for a package. Results use the PermissionChecker
 * codes for granted, denied, or denied by app op.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.v4.app.AppOpsManagerCompat;

public final class PermissionHelper {
    public static int checkPermission(Context context, String permission) {
        return checkPermissionForPackage(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }

    /**
     * A null packageName makes the method use the first package the package manager lists for the
     * uid. A uid with no packages counts as denied.
     */
    public static int checkPermissionForPackage(Context context, String permission, int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) != PackageManager.PERMISSION_DENIED) {
            String op = AppOpsManagerCompat.permissionToOp(permission);
            // A permission with no matching app op is decided by the grant check alone.
            if (op == null) {
                return PermissionChecker.PERMISSION_GRANTED;
            }
            if (packageName == null) {
                String[] packages = context.getPackageManager().getPackagesForUid(uid);
                if (packages == null || packages.length <= 0) {
                    return PermissionChecker.PERMISSION_DENIED;
                }
                packageName = packages[0];
            }
            // Any mode other than allowed maps to the app-op denial code, not to plain denial.
            if (AppOpsManagerCompat.noteProxyOp(context, op, packageName) != AppOpsManagerCompat.MODE_ALLOWED) {
                return PermissionChecker.PERMISSION_DENIED_APP_OP;
            }
            return PermissionChecker.PERMISSION_GRANTED;
        }
        return PermissionChecker.PERMISSION_DENIED;
    }
}
