// Billing stand-in for the app's premium upgrade: there is no store here, so it buys nothing and
// the app stays unpaid.
package cn.garrerex.sdclean.common;

import android.util.Log;

public class PremiumManager {
    public void upgrade() {
        Log.d("PremiumManager", "no store: nothing bought");
    }
}
