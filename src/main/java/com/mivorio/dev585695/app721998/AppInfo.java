/*
 * Static lookups of the theme and label resource ids in the context's ApplicationInfo;
 * getLabel(context, getResourceId(context)) yields the app's label as text.
 */
package com.mivorio.dev585695.app721998;

import android.content.Context;

/** Facts about the app that its screens look up. */
public final class AppInfo {

    /** The app theme an activity is created with: the application's theme resource. */
    public static int getThemeIndex(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The string id of the app's label. */
    public static int getResourceId(Context context) {
        // labelRes is 0 when the label is not a string resource, and getString(0) then throws.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of a label string. */
    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
