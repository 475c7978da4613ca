package cn.garrerex.sdclean;

import android.view.View;

import cn.garrerex.sdclean.support.Logger;

/**
 * Notes a tap on the ad banner in the log.
 */
class AdClickListener implements View.OnClickListener {
    final SDCleanActivity activity;

    AdClickListener(SDCleanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Logger.log("SDCleanActivity", "ad clicked");
    }
}
