/*
 * Hashes a string with SHA-256 over its UTF-8 bytes, reached through the one shared helper
 * instance stored in the static companion field.
 */
package app.crypto;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {
	public static final DigestHelper companion = new DigestHelper(null);

	public static final class DigestHelper {
		private DigestHelper() {
		}

		public DigestHelper(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Returns the 32-byte digest. If the platform has no SHA-256 provider, it prints the stack
		 * trace and returns null, so callers must handle a null result.
		 */
		public final byte[] sha256(String str) {
			Intrinsics.checkNotNullParameter(str, "str");
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				Intrinsics.checkNotNullExpressionValue(md, "getInstance(\"SHA-256\")");
				Charset charset = Charset.forName("UTF-8");
				Intrinsics.checkNotNullExpressionValue(charset, "Charset.forName(charsetName)");
				byte[] bytes = str.getBytes(charset);
				Intrinsics.checkNotNullExpressionValue(bytes, "(this as java.lang.String).getBytes(charset)");
				md.update(bytes);
				return md.digest();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
