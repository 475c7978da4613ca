/*
 * Forwards a tap on a drawer list row to NavigationDrawerFragment.selectItem with the row's
 * adapter position; the view and row id are ignored.
 */
package cn.garrerex.sdclean;

import android.view.View;
import android.widget.AdapterView;

class DrawerItemClickListener implements AdapterView.OnItemClickListener {
    private final NavigationDrawerFragment fragment;

    DrawerItemClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        fragment.selectItem(position);
    }
}
