/*
 * Formats a record-style string: the class's simple name, then each semicolon-separated field name
 * paired with the value at the same index, as in Point[x=1, y=2].
 */
package com.obtalor.riderchat;

public final /* synthetic */ class DirectChatMedia$CameraPhoto$$ExternalSyntheticRecord0 {
	public static /* synthetic */ String m(Object[] objArr, Class cls, String str) {
		String[] split = str.length() == 0 ? new String[0] : str.split(";");
		StringBuilder sb = new StringBuilder();
		sb.append(cls.getSimpleName());
		sb.append("[");
		for (int i = 0; i < split.length; i++) {
			sb.append(split[i]);
			sb.append("=");
			// objArr must hold at least as many values as there are names.
			Object obj = objArr[i];
			sb.append(obj);
			if (i != split.length - 1) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
