/*
 * Adapts a java.util.Locale to PlatformLocale. It reports the BCP 47 language tag from
 * toLanguageTag and exposes the wrapped Locale.
 */
package app.locale;

import kotlin.jvm.internal.Intrinsics;

import java.util.Locale;

public final class JavaLocale implements PlatformLocale {
    private final Locale javaLocale;
    public JavaLocale(Locale javaLocale) {
        Intrinsics.e(javaLocale, "javaLocale");
        this.javaLocale = javaLocale;
    }

    public String getLanguageTag() {
        String s = javaLocale.toLanguageTag();
        Intrinsics.d(s, "javaLocale.toLanguageTag()");
        return s;
    }

    public final Locale getJavaLocale() {
        return javaLocale;
    }
}
