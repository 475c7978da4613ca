package cn.garrerex.sdclean;

import android.os.AsyncTask;

/**
 * Runs after PremiumManager.upgrade() and hides the loading view when done.
 */
class PremiumUpgradeTask extends AsyncTask<Void, Void, Void> {
    private final SDCleanActivity activity;

    PremiumUpgradeTask(SDCleanActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.setLoadingVisible(false);
    }
}
