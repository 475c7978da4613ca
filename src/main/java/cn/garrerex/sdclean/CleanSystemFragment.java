/*
 * A drawer page that only shows the clean-system title string.
 */
package cn.garrerex.sdclean;

public class CleanSystemFragment extends PageFragment {
    public CleanSystemFragment() {
        super(R.string.fragment_page_heaer_title_clean_system);
    }
}
