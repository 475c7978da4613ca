/*
 * A drawer page that only shows the residue-data title string.
 */
package cn.garrerex.sdclean;

public class ResidueDataFragment extends PageFragment {
    public ResidueDataFragment() {
        super(R.string.fragment_page_heaer_title_residue_data_fragment);
    }
}
