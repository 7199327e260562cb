package com.obtalor.riderchat;

import java.util.Objects;

public final /* synthetic */ class RiderLiveNote$Chunk$$ExternalSyntheticRecord0 {
    public static /* synthetic */ int combineHash(int y, int i, Object a) {
        return ((((Integer)y).hashCode() * 31 + ((Integer)i).hashCode()) * 31) + Objects.hashCode(a);
    }
}
