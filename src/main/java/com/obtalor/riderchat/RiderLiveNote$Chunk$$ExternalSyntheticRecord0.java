/*
 * Mixes two ints and one possibly null object into one hash, multiplying by 31 before each
 * addition.
 */
package com.obtalor.riderchat;

import java.util.Objects;

public final /* synthetic */ class RiderLiveNote$Chunk$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int combineHash(int y, int i, Object a) {
        return ((Integer.hashCode(y) * 31 + Integer.hashCode(i)) * 31) + Objects.hashCode(a);
    }
}
