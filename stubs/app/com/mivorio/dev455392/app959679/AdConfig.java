/*
 * STAND-IN for the ad network's configuration (see AdHelper): the placements the app asks for.
 */
package com.mivorio.dev455392.app959679;

public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
