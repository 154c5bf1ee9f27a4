/*
 * Builds and starts intents for links. Plain URLs go to any app that takes ACTION_VIEW, sms links
 * choose between writing and viewing, and mivorio links are matched to the app's own screens by
 * simple class name.
 */
package com.mivorio.dev585695.app721998;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Starts the activities that links lead to. */
public final class IntentHelper {

    /** Opens the URL in another app; throws ActivityNotFoundException when none takes it. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // Starting an activity from a Context that is not an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The intent for an sms: or smsto: link: smsto writes to the number, sms views it. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Only the exact scheme "smsto" gives SENDTO; every other value, "SMSTO" included, gives
        // VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens mivorio://ScreenName/page: starts the screen of activity_000_classes whose class is
     * named ScreenName, passing /page (if any) as its navigation page. False when no screen has
     * that name.
     */
    public static boolean openMivorioUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null) {
            return false;
        }
        for (String className : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            // Compares the name after the last dot, ignoring case: "a.b.Radio" matches the host
            // "radio". A class name with no dot is compared whole, and the first match wins.
            if (screen.equalsIgnoreCase(className.substring(className.lastIndexOf('.') + 1))) {
                Intent intent = new Intent().setClassName(activity, className);
                String page = uri.getPath();
                // A bare "/" is not passed; "/news" is passed with its slash.
                if (page != null && page.length() > 1) {
                    intent.putExtra("com.mivorio.dev585695.app721998.NAVIGATION_PAGE", page);
                }
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // A listed class that cannot be started also gives false.
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
