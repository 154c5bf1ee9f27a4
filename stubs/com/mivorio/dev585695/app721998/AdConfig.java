/*
 * Names the two ad placements that screens pass to AdManager.
 */
package com.mivorio.dev585695.app721998;

/** STAND-IN for the ad service's settings (see AdManager): the placements the screens ask for. */
public final class AdConfig {

    public enum AdPlacementType {
        BANNER,
        CONTENT
    }
}
