/*
 * Loads the native library and creates a filter handle. Processing and destroying take that
 * handle, and open returns 0 whenever loading or creation throws.
 */
package com.obtalor.riderchat;

final class RiderDeepFilterNative {
    private RiderDeepFilterNative() { }

    static long open() {
        try {
            System.loadLibrary("riderchat_deepfilter");
            return nativeCreate();
        } catch (LinkageError | RuntimeException ignored) {
            // Library unavailable: 0 means no deep filter.
            return 0L;
        }
    }

    static native long nativeCreate();
    static native boolean nativeProcess(long handle, float[] input, float[] output);
    static native void nativeDestroy(long handle);
}
