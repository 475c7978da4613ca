// Stand-in for TedPermission's request builder, under the short names the app calls. It checks the
// permissions with the project's PermissionHelper: when all are granted it tells the listener,
// otherwise it asks the platform for the missing ones.
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class d {
    private final Context context;
    private a_2 listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    public d(Context context) {
        this.context = context;
    }

    /** setPermissionListener */
    public d a(a_2 listener) {
        this.listener = listener;
        return this;
    }

    /** setDeniedMessage */
    public d a(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    /** setPermissions */
    public d a(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /** check */
    public void a() {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (PermissionHelper.checkPermission(context, permission) != 0) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.a();
        } else if (context instanceof Activity) {
            ((Activity) context).requestPermissions(missing.toArray(new String[missing.size()]), 0);
        }
    }
}
