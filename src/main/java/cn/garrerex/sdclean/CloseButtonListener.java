/*
 * Click handler that finishes the given activity whenever the view it is attached to is tapped.
 */
package cn.garrerex.sdclean;

import android.app.Activity;
import android.view.View;

class CloseButtonListener implements View.OnClickListener {
    private final Activity activity;

    CloseButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
