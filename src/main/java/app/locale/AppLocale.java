/*
 * Wraps a PlatformLocale and treats two instances as equal when their language tags match, using
 * the tag for hashing and toString too. The String constructor resolves a tag through the provider
 * from LocaleServices. EMPTY.getCurrent wraps the first locale that provider lists.
 */
package app.locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class AppLocale {

    public static final AppLocaleFactory EMPTY = new AppLocaleFactory((DefaultConstructorMarker)null);

    @NotNull
    private final PlatformLocale platformLocale;

    public AppLocale(@NotNull PlatformLocale platformLocale) {
        Intrinsics.e(platformLocale, "platformLocale");
        this.platformLocale = platformLocale;
    }

    public AppLocale(@NotNull String languageTag) {
        this(LocaleServices.getProvider().fromLanguageTag(languageTag));
    }

    @NotNull
    public final PlatformLocale getPlatformLocale() {
        return platformLocale;
    }

    @NotNull
    public final String getLanguageTag() {
        return platformLocale.getLanguageTag();
    }

    public boolean equals(Object other) {
        if (other == null) return false;

        if (!(other instanceof AppLocale))
            return false;

        if(this == other) {
            return true;
        }

        // Tags are compared, not the wrapped objects, so locales built in different ways but with
        // the same tag are equal.
        return Intrinsics.b(getLanguageTag(), ((AppLocale)other).getLanguageTag());
    }

    public int hashCode() {
        return getLanguageTag().hashCode();
    }

    @NotNull
    public String toString() {
        return getLanguageTag();
    }

    public static final class AppLocaleFactory {
        private AppLocaleFactory() {
        }

        @NotNull
        public final AppLocale getCurrent() {
            // Takes index 0 of the provider's list, so an empty list throws
            // IndexOutOfBoundsException.
            return new AppLocale(LocaleServices.getProvider().getLocales().get(0));
        }
        public AppLocaleFactory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
