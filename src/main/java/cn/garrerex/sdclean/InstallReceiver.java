/*
 * On a package broadcast, starts CollectService with flag value 4 and with the package name taken
 * from the intent's data URI.
 */
package cn.garrerex.sdclean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.garrerex.sdclean.service.CollectService;

public class InstallReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Intent collectService = new Intent(context, CollectService.class);
        collectService.setFlags(4);
        // The scheme-specific part of the data URI becomes the packageName extra. An intent with
        // no data throws here.
        collectService.putExtra("packageName", intent.getData().getSchemeSpecificPart());
        context.startService(collectService);
    }
}
