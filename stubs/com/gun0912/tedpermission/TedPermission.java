// Stand-in for TedPermission's request builder. It checks the permissions with the project's
// PermissionHelper: when all are granted it tells the listener, otherwise it asks the platform for
// the missing ones.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike TedPermission, which reports denials and shows the denied message, this stub ignores the
 * message and only asks the platform for missing permissions, never calling back.
 */
public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (PermissionHelper.checkPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onPermissionGranted();
        } else if (context instanceof Activity) {
            ((Activity) context).requestPermissions(missing.toArray(new String[missing.size()]), 0);
        }
    }
}
