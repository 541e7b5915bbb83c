package com.rentarix.axc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme colours and screen sizes.
 */
final class ScreenUtils {

    /** The colour that a theme attribute gives, or 0 when the theme has none. */
    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references, so data holds the final colour rather than a
        // resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource (such as a style) that a theme attribute names, or 0 when it names none. */
    static int resolveThemeInt(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false stops at a reference, so data is the resource id it names.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The primary colour of the style styleId. */
    static int resolveThemeValue(Context context, int styleId) {
        // getColor falls back to 0 when the style has no colorPrimary. recycle returns the pooled
        // array, so the array must not be read afterwards.
        TypedArray array = context.obtainStyledAttributes(styleId, new int[]{R.attr.colorPrimary});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** The colour of controls drawn on a background of the given colour: white on dark, black on light. */
    static int getPrimaryColor(int backgroundColor) {
        // Weighted brightness from 0 to 1. Pure red (255, 0, 0) gives 0.299 and so white controls.
        // Mid grey (128, 128, 128) gives about 0.502 and so black.
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /** The colour halfway between a control's colour and its background, for controls that are off. */
    static int getTintedColor(int backgroundColor, int color) {
        // The result is always opaque because alpha is dropped. White over black gives (127, 127,
        // 127), since the division rounds down.
        return Color.rgb((Color.red(backgroundColor) + Color.red(color)) / 2,
                (Color.green(backgroundColor) + Color.green(color)) / 2,
                (Color.blue(backgroundColor) + Color.blue(color)) / 2);
    }

    /** Grids fit their columns to the screen width in this app. */
    static boolean shouldAdjustColumns(Context context) {
        return true;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
