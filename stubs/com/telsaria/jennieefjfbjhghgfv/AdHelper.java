/*
 * Stand-in for the ad service, which is not rebuilt: it shows no ad. The screens make their two ad
 * calls on it as before, and their ad slot stays empty and hidden.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {
    /** Shows no ad: the content-ad slot, if the screen has one, is left empty and hidden. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing to refresh, as no ad is shown. */
    public static void refreshAds() {
    }
}
