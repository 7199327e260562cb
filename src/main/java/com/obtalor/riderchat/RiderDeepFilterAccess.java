/*
 * Decides whether the deep filter noise level may be chosen and run. maySelect needs an approved
 * administrator, a debug build and ENABLED; because ENABLED is false, it returns false for every
 * input. mayProcess adds call, input and filter conditions, and effectiveSelection otherwise falls
 * back to RiderNoisePolicy.
 */
package com.obtalor.riderchat;

final class RiderDeepFilterAccess {
    static final String LEVEL = "deepfilter";
    static final boolean ENABLED = false;

    static boolean maySelect(boolean approvedAdministrator, boolean debugBuild) {
        return approvedAdministrator && debugBuild && ENABLED;
    }

    static boolean mayProcess(boolean callActive, boolean approvedAdministrator,
                              boolean debugBuild, boolean selected, boolean mediaPlayback,
                              boolean noiseFilter, boolean rnnoise, boolean rnnAvailable,
                              boolean processInputMuted) {
        return callActive && maySelect(approvedAdministrator, debugBuild) && selected
                && !mediaPlayback && noiseFilter && rnnoise && rnnAvailable
                && !processInputMuted;
    }

    static String effectiveSelection(boolean approvedAdministrator, boolean debugBuild,
                                     boolean selected, String normalLevel) {
        return maySelect(approvedAdministrator, debugBuild) && selected
                ? LEVEL : RiderNoisePolicy.effectiveLevel(false, normalLevel);
    }
}
