/*
 * Holds SDCleanActivity for a ServiceStateListener that declares no methods, so nothing is
 * implemented here.
 */
package cn.garrerex.sdclean;

import cn.garrerex.sdclean.common.ServiceStateListener;

class RemoteEventListener implements ServiceStateListener {
    final SDCleanActivity activity;

    RemoteEventListener(SDCleanActivity activity) {
        this.activity = activity;
    }
}
