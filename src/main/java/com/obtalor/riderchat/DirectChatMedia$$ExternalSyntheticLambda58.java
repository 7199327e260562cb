package com.obtalor.riderchat;

import android.app.Dialog;
import android.widget.FrameLayout;

import java.util.function.Consumer;

/**
 * A byte[] consumer that passes each value, after the nine captured values f$0..f$8 in order, to a
 * static DirectChatMedia method.
 */
public final /* synthetic */ class DirectChatMedia$$ExternalSyntheticLambda58 implements Consumer {
	public final /* synthetic */ DirectChatMedia f$0;
	public final /* synthetic */ Dialog f$1;
	public final /* synthetic */ int f$2;
	public final /* synthetic */ int[] f$3;
	public final /* synthetic */ FrameLayout f$4;
	public final /* synthetic */ byte[][] f$5;
	public final /* synthetic */ Runnable f$6;
	public final /* synthetic */ Runnable f$7;
	public final /* synthetic */ Runnable f$8;

	public /* synthetic */ DirectChatMedia$$ExternalSyntheticLambda58(DirectChatMedia directChatMedia, Dialog dialog, int value, int[] values, FrameLayout layout, byte[][] data, Runnable firstAction, Runnable secondAction, Runnable thirdAction) {
		this.f$0 = directChatMedia;
		this.f$1 = dialog;
		this.f$2 = value;
		this.f$3 = values;
		this.f$4 = layout;
		this.f$5 = data;
		this.f$6 = firstAction;
		this.f$7 = secondAction;
		this.f$8 = thirdAction;
	}

	@Override
	public final void accept(Object obj) {
		// A non-byte[] argument throws ClassCastException, while null passes through unchanged.
		DirectChatMedia.$r8$lambda$jFMXYOgE7hIylEYxbTbxw6K6wY8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, (byte[]) obj);
	}
}
