/*
 * Holds SDCleanActivity for an UninstallListener that declares no methods; nothing is implemented
 * here.
 */
package cn.garrerex.sdclean;

import cn.garrerex.sdclean.common.UninstallListener;

class UninstallMonitorListener implements UninstallListener {
    final SDCleanActivity activity;

    UninstallMonitorListener(SDCleanActivity activity) {
        this.activity = activity;
    }
}
