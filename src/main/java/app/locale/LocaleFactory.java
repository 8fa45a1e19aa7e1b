/*
 * Supplies PlatformLocale values backed by java.util.Locale. getLocales wraps the JVM default
 * locale, and fromLanguageTag wraps the result of parsing a tag.
 */
package app.locale;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.Locale;

import u6.q_2;

public final class LocaleFactory implements PlatformLocaleProvider {
    @NotNull
    public List<PlatformLocale> getLocales() {
        Locale locale = Locale.getDefault();
        Intrinsics.d(locale, "getDefault()");
        return q_2.b(new JavaLocale(locale));
    }

    @NotNull
    public PlatformLocale fromLanguageTag(@NotNull String languageTag) {
        Intrinsics.e(languageTag, "languageTag");
        // Locale.forLanguageTag does not throw on a malformed tag. It builds a Locale from
        // whatever parts it can read, which may be an empty one.
        Locale locale = Locale.forLanguageTag(languageTag);
        Intrinsics.d(locale, "forLanguageTag(languageTag)");
        return new JavaLocale(locale);
    }
}
