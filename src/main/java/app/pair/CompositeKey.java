/*
 * Holds two Symbols and a CodeGroup as a value key, where any of the three may be null. Equality
 * compares all three field by field, with null equal only to null. The hash XORs their hashes,
 * with null as 0, so equal keys always hash alike. The constructor ignores its boolean argument.
 */
package app.pair;

import app.decoder.CodeGroup;
import app.decoder.Symbol;

final class CompositeKey {
    private final Symbol first;
    private final Symbol second;
    private final CodeGroup tag;

    CompositeKey(Symbol first, Symbol second, CodeGroup tag, boolean ignoredFlag) {
        this.first = first;
        this.second = second;
        this.tag = tag;
    }

    private static boolean equalsNullSafe(Object obj1, Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    private static int hashCodeNullSafe(Object obj) {
        return obj == null ? 0 : obj.hashCode();
    }

    CodeGroup getTag() {
        return this.tag;
    }

    Symbol getFirst() {
        return this.first;
    }

    Symbol getSecond() {
        return this.second;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CompositeKey)) {
            return false;
        }
        CompositeKey other = (CompositeKey) obj;
        return equalsNullSafe(this.first, other.first) && equalsNullSafe(this.second, other.second) && equalsNullSafe(this.tag, other.tag);
    }

    public boolean hasNoSecond() {
        return this.second == null;
    }

    public int hashCode() {
        // XOR is symmetric, so two keys with first and second swapped get the same hash even
        // though they are not equal.
        return ((hashCodeNullSafe(this.first) ^ hashCodeNullSafe(this.second)) ^ hashCodeNullSafe(this.tag));
    }

    public String toString() {
        StringBuilder append = new StringBuilder().append("[ ").append(this.first).
                append(" , ").append(this.second).append(" : ");
        CodeGroup codeGroup = this.tag;
        // Shows the tag's numeric code, or null when there is no tag, giving text such as [ a , b
        // : 7 ].
        return append.append(codeGroup == null ? "null" : Integer.valueOf(codeGroup.getCode())).append(" ]").toString();
    }
}
