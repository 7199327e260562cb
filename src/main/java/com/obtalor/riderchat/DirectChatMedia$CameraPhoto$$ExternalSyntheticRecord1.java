/*
 * Combines three hash codes, null-safe, as (h1 × 31 + h2) × 31 + h3; hashes 1, 2, 3 give 1026.
 */
package com.obtalor.riderchat;

import java.util.Objects;

public final /* synthetic */ class DirectChatMedia$CameraPhoto$$ExternalSyntheticRecord1 {
	public static /* synthetic */ int m(Object obj, Object obj2, Object obj3) {
		return Objects.hashCode(obj3) + ((Objects.hashCode(obj2) + (Objects.hashCode(obj) * 31)) * 31);
	}
}
