/*
 * An entity list page for TaskType.RESIDUE_FILE scan results.
 */
package cn.garrerex.sdclean;

import cn.garrerex.sdclean.service.TaskType;

public class ResidueFileFragment extends EntityListFragment {
    public ResidueFileFragment() {
        super(TaskType.RESIDUE_FILE);
    }
}
