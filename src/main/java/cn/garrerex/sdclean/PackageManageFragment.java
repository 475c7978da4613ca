/*
 * An entity list page for TaskType.PACKAGE_MANAGE scan results.
 */
package cn.garrerex.sdclean;

import cn.garrerex.sdclean.service.TaskType;

public class PackageManageFragment extends EntityListFragment {
    public PackageManageFragment() {
        super(TaskType.PACKAGE_MANAGE);
    }
}
