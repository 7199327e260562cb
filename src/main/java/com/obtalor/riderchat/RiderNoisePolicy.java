package com.obtalor.riderchat;

/**
 * Gürültü bastırma seviyesi: "balanced" yalnız rider modu dışında geçerlidir,
 * aksi halde "standard" kullanılır.
 */
final class RiderNoisePolicy {
    static String effectiveLevel(boolean riderMode, String saved) {
        // Any other saved value, including null, gives "standard".
        if (!riderMode && "balanced".equals(saved)) return "balanced";
        return "standard";
    }
}
