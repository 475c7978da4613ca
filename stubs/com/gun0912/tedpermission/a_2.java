// Stand-in for TedPermission's PermissionListener, under the short name the app calls.
package com.gun0912.tedpermission;

public interface a_2 {
    /** onPermissionGranted */
    void a();
}
