/*
 * Stand-in for the support library's menu-item helper under the obfuscated name that the app
 * calls (no published library holds it). b(item) marks the item busy while the work runs (it is
 * shown disabled), a(item) ends that.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    public static MenuItem b(MenuItem item) {
        return item.setEnabled(false);
    }

    public static MenuItem a(MenuItem item) {
        return item.setEnabled(true);
    }
}
