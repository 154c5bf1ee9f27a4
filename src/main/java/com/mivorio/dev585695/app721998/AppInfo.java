package com.mivorio.dev585695.app721998;

import android.content.Context;

/** Facts about the app that its screens look up. */
public final class AppInfo {

    /** The app theme an activity is created with: the application's theme resource. */
    public static int getThemeIndex(Context context) {
        return context.getApplicationInfo().theme;
    }
}
