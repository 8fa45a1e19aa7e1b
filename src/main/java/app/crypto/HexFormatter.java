/*
 * Formats one byte as two lowercase hex digits, packaged as a one-argument function object that
 * FileUtils.toHex passes to joinToString.
 */
package app.crypto;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

/**
 * Formats a single byte as two lowercase hex digits.
 */
final class HexFormatter extends Lambda implements Function1 {
	public static final HexFormatter instance = new HexFormatter();

	HexFormatter() {
		super(1);
	}

	@Override
	public Object invoke(Object o) {
		return format(((Number) o).byteValue());
	}

	public final CharSequence format(byte b) {
		// On a Byte, %02x prints the unsigned value: -1 gives "ff" and 10 gives "0a".
		String s = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
		Intrinsics.checkNotNullExpressionValue(s, "java.lang.String.format(this, *args)");
		return s;
	}
}
