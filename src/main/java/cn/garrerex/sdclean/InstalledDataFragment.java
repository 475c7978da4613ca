/*
 * An entity list page for TaskType.INSTALLED_CACHE scan results.
 */
package cn.garrerex.sdclean;

import cn.garrerex.sdclean.service.TaskType;

public class InstalledDataFragment extends EntityListFragment {
    public InstalledDataFragment() {
        super(TaskType.INSTALLED_CACHE);
    }
}
