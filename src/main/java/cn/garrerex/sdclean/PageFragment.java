/*
 * Holds a string resource id given by the subclass constructor. On each view creation it returns a
 * bare TextView set to that string; the container and saved state are not used.
 */
package cn.garrerex.sdclean;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A drawer page that shows its title.
 */
public class PageFragment extends Fragment {
    private final int titleRes;

    PageFragment(int titleRes) {
        this.titleRes = titleRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView titleView = new TextView(getActivity());
        titleView.setText(titleRes);
        return titleView;
    }
}
