/*
 * Gives the app's display name, taken from the label's string resource when there is one, else the
 * label the package manager reports.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.Context;

/**
 * The app's name, for the sharing text.
 */
public final class AppInfoUtils {

    private AppInfoUtils() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of resId, or the app's label as the system reports it when resId is 0. */
    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        // Reached when resId is 0, for example when the label is plain text rather than a
        // resource.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
