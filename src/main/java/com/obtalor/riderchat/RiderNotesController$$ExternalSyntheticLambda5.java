package com.obtalor.riderchat;

import java.util.function.IntConsumer;

/**
 * Holds a RiderNotesController and six values. accept forwards them in field order, with the
 * received int last, to a static RiderNotesController method.
 */
public final class RiderNotesController$$ExternalSyntheticLambda5 implements IntConsumer {
    public final /* synthetic */ RiderNotesController f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ long f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ Runnable f$5;
    public final /* synthetic */ boolean f$6;

    public RiderNotesController$$ExternalSyntheticLambda5(RiderNotesController controller, String text, long value,
            String otherText, int number, Runnable callback, boolean flag) {
        this.f$0 = controller;
        this.f$1 = text;
        this.f$2 = value;
        this.f$3 = otherText;
        this.f$4 = number;
        this.f$5 = callback;
        this.f$6 = flag;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        RiderNotesController.$r8$lambda$qjEPzhzgBUDd6XTymezdMgN6Bto(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, i);
    }
}
