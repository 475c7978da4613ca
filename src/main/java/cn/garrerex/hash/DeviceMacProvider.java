/*
 * Looks up the Wi-Fi system service through the application context each time getMac is called. A
 * missing WifiManager or connection info yields null rather than an exception, so callers must
 * handle null.
 */
package cn.garrerex.hash;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The device's Wi-Fi MAC address, as WifiManager reports it.
 */
public class DeviceMacProvider {
    private final Context context;

    public DeviceMacProvider(Context context) {
        this.context = context;
    }

    public String getMac() {
        // The application context serves the lookup, so the Context held here is used only to
        // reach it.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }
}
