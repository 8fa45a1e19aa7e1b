package util;

import java.text.Collator;
import java.util.Locale;

/**
 * Gives the index letter of a name: its first character, or for a Chinese first character the
 * initial of its pinyin, found by collating it against the first character of each letter group.
 */
public class LetterResolver {
    private static final String BOUNDARIES = "\u963f\u82ad\u64e6\u642d\u86fe\u53d1\u5676\u54c8\u51fb\u5580\u5783\u5988\u62ff\u54e6\u556a\u671f\u7136\u6492\u584c\u6316\u6614\u538b\u531d";
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    private final Collator collator = Collator.getInstance(Locale.CHINA);

    public String getFirstLetter(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        char c = name.charAt(0);
        if (c < '\u4e00' || c > '\u9fa5') {
            return String.valueOf(c);
        }
        String s = String.valueOf(c);
        for (int i = BOUNDARIES.length() - 1; i >= 0; i--) {
            if (collator.compare(s, String.valueOf(BOUNDARIES.charAt(i))) >= 0) {
                return String.valueOf(LETTERS.charAt(i));
            }
        }
        return s;
    }
}
