/*
 * Stand-in for the ad service: it loads and shows no ads, so the ad slot stays empty.
 */
package com.rentarix.axc;

import android.content.Context;
import android.widget.LinearLayout;

final class AdHelper {

    static void resume() {
    }

    static void load(Context context, LinearLayout adLayout) {
    }
}
