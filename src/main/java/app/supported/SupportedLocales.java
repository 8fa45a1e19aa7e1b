/*
 * Holds one static t0_2 value over a set of SupportedLocale. It is created once from
 * SupportedLocalesProvider through r_2.d and handed out by getSupportedLocales.
 */
package app.supported;

import a0.r_2;
import a0.t0_2;

import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SupportedLocales {
    private static final t0_2<Set<SupportedLocale>> supportedLocales = r_2.d(SupportedLocalesProvider.INSTANCE);

    // Supplies the default value, which is null.
    static final class SupportedLocalesProvider extends Lambda<Set<SupportedLocale>> implements Function0<Set<SupportedLocale>> {
        public static final SupportedLocalesProvider INSTANCE = new SupportedLocalesProvider();

        SupportedLocalesProvider() {
            // The 0 given to Lambda is the function's arity, matching Function0, which takes no
            // arguments.
            super(0);
        }

        @Override
        public final Set<SupportedLocale> invoke() {
            return null;
        }
    }

    public static final t0_2<Set<SupportedLocale>> getSupportedLocales() {
        return supportedLocales;
    }
}
