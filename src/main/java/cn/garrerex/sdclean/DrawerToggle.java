/*
 * Extends the support library's action-bar drawer toggle so that open and close events also reach
 * the owning NavigationDrawerFragment and its activity's options menu. Each callback first lets
 * the superclass update the indicator, then checks isAdded before touching the fragment.
 */
package cn.garrerex.sdclean;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Once the user has opened the drawer, it is no longer opened for them at start.
 */
class DrawerToggle extends ActionBarDrawerToggle {
    private final NavigationDrawerFragment fragment;

    DrawerToggle(NavigationDrawerFragment fragment, Activity activity, DrawerLayout drawerLayout,
            int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.fragment = fragment;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        // A fragment that is not added has no activity, so getActivity would return null and the
        // cast and menu call below would fail.
        if (!fragment.isAdded()) {
            return;
        }
        // Set only on open, never cleared on close, so the flag stays true for the fragment's
        // lifetime.
        fragment.userLearnedDrawer = true;
        ((FragmentActivity) fragment.getActivity()).supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        if (fragment.isAdded()) {
            ((FragmentActivity) fragment.getActivity()).supportInvalidateOptionsMenu();
        }
    }
}
