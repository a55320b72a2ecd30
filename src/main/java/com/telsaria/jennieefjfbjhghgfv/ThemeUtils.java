/*
 * Reads colours and resource IDs from a context's theme by looking up a single attribute. Text
 * colours are usually read from a context wrapped by createThemedContext.
 */
package com.telsaria.jennieefjfbjhghgfv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the attribute gives in the context's theme, or 0 when it gives none. */
    public static int getAttrColor(Context context, int attrResId) {
        return readColor(context, attrResId, 0);
    }

    /** The resource (a style or theme) the attribute refers to, or 0 when the theme sets none. */
    public static int getAttrResourceId(Context context, int attrResId) {
        // The one-element array puts the attribute at index 0. recycle in the finally block hands
        // the TypedArray back, even if the read throws.
        TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context with the given theme laid over its own. */
    public static Context createThemedContext(Context context, int themeResId) {
        // Attributes the given theme sets win; all other values still come from the wrapped
        // context.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** android:textColorPrimary of the context's theme, black when the theme has none. */
    public static int getPrimaryTextColor(Context themed) {
        return readColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** android:textColorSecondary of the context's theme, or fallback when the theme has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return readColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Shared by all the colour getters. It returns fallback when the attribute is absent from the
     * theme.
     */
    private static int readColor(Context context, int attrResId, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrResId});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
