/*
 * Carries one gallery item's context into a callback that later delivers bytes. The constructor
 * stores references without copying, so the cursor and cache arrays stay shared with whoever
 * created them and with showGalleryItem.
 */
package com.obtalor.riderchat;

import android.app.Dialog;
import android.widget.FrameLayout;

import java.util.function.Consumer;

/**
 * A byte[] consumer that passes each value, after the nine captured values in field order, to a
 * static DirectChatMedia method.
 */
public final class DirectChatGalleryItem implements Consumer {
	public final DirectChatMedia media;
	public final Dialog dialog;
	public final int index;
	public final int[] cursor;
	public final FrameLayout stage;
	public final byte[][] cache;
	public final Runnable previous;
	public final Runnable next;
	public final Runnable close;

	public DirectChatGalleryItem(DirectChatMedia media, Dialog dialog, int index, int[] cursor, FrameLayout stage, byte[][] cache, Runnable previous, Runnable next, Runnable close) {
		this.media = media;
		this.dialog = dialog;
		this.index = index;
		this.cursor = cursor;
		this.stage = stage;
		this.cache = cache;
		this.previous = previous;
		this.next = next;
		this.close = close;
	}

	@Override
	public final void accept(Object bytes) {
		// The raw Consumer type hands accept an Object, so the cast to byte[] throws
		// ClassCastException for any other value, while null passes through unchanged.
		DirectChatMedia.showGalleryItem(this.media, this.dialog, this.index, this.cursor, this.stage, this.cache, this.previous, this.next, this.close, (byte[]) bytes);
	}
}
