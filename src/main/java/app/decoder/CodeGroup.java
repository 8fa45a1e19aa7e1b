/*
 * Holds an int code, its widths array and two o_2 points built from leftX and rightX at the same
 * y; equality and hashing use the code alone.
 */
package app.decoder;

import u4.o_2;

public final class CodeGroup {
    private final int code;
    private final int[] widths;
    private final o_2[] ranges;

    public CodeGroup(int code, int[] widths, int leftX, int rightX, int y) {
        this.code = code;
        this.widths = widths;
        float yf = (float) y;
        this.ranges = new o_2[] {
            new o_2((float) leftX, yf),
            new o_2((float) rightX, yf)
        };
    }

    public o_2[] getRanges() {
        return this.ranges;
    }

    public final int[] getWidths() {
        return this.widths;
    }

    public final int getCode() {
        return this.code;
    }

    /**
     * Two groups with the same code are equal even when their widths or ranges differ, so a hash
     * set keeps only the first one added.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CodeGroup)) {
            return false;
        }
        return this.code == ((CodeGroup) obj).code;
    }

    @Override
    public int hashCode() {
        return this.code;
    }
}
