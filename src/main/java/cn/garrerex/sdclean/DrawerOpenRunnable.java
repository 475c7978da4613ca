package cn.garrerex.sdclean;

/**
 * Syncs the drawer indicator once the drawer layout is laid out.
 */
class DrawerOpenRunnable implements Runnable {
    private final NavigationDrawerFragment fragment;

    DrawerOpenRunnable(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.drawerToggle.syncState();
    }
}
