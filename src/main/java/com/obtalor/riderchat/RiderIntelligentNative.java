/*
 * Declares the native engine entry points; AVAILABLE records at class load whether the library
 * loaded, and RiderIntelligentSettings checks it before allowing selection, while callers treat a
 * zero handle from open as failure.
 */
package com.obtalor.riderchat;

final class RiderIntelligentNative {
    static final boolean AVAILABLE;

    static {
        boolean loaded;
        try {
            System.loadLibrary("riderchat_intelligent");
            loaded = true;
        } catch (LinkageError | SecurityException e) {
            loaded = false;
        }
        AVAILABLE = loaded;
    }

    private RiderIntelligentNative() {}

    static native long open(boolean captureEnabled);
    static native boolean process(long handle, short[] samples, int frames);
    static native void reset(long handle);
    static native void close(long handle);
}
