package cn.garrerex.sdclean;

/**
 * Implemented by the activity that holds NavigationDrawerFragment.
 */
public interface NavigationDrawerCallbacks {
    void onNavigationDrawerItemSelected(int position);
}
