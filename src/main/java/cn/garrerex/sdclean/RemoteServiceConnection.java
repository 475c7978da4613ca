/*
 * Keeps SDCleanActivity.serviceHandle in step with the bind state. It is set to the IRemoteService
 * proxy on connect and back to null on disconnect, so users must null-check it before each call.
 */
package cn.garrerex.sdclean;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.garrerex.sdclean.service.IRemoteService;

class RemoteServiceConnection implements ServiceConnection {
    private final SDCleanActivity activity;

    RemoteServiceConnection(SDCleanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface returns a local object for an in-process binder or a proxy for a remote one.
        activity.serviceHandle = IRemoteService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceHandle = null;
    }
}
