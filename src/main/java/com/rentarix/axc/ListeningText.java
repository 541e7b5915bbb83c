package com.rentarix.axc;

import android.content.Context;

/**
 * The text shared when there is no track to name: the app's name.
 */
final class ListeningText {

    static int getAccentColor(Context context) {
        // Read from the colorPrimary attribute of the context's theme.
        return ScreenUtils.getThemeColor(context, R.attr.colorPrimary);
    }

    static String getText(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
