package com.mivorio.dev585695.app721998;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service, which is not part of this build: it takes the calls the
 * screens make and shows no ad, leaving the ad layout as it is.
 */
public final class AdManager {

    /** Would load a banner into the layout. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Would load an ad of the given placement into the layout. */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacementType placement) {
    }

    /** Would refresh the ads shown. */
    public static void refresh() {
    }
}
