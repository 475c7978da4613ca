/*
 * A drawer page that only shows the startup title string.
 */
package cn.garrerex.sdclean;

public class StartupFragment extends PageFragment {
    public StartupFragment() {
        super(R.string.fragment_page_heaer_title_startup_fragment);
    }
}
