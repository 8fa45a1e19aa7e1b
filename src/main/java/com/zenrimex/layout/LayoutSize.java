/*
 * Holds a mutable width and height pair, both starting at 0.1, used to copy one control's size
 * onto another.
 */
package com.zenrimex.layout;

public final class LayoutSize {
    private float height = 0.1f;
    private float width = 0.1f;

    LayoutSize() {
    }

    public final float getHeight() {
        return height;
    }

    public final float getWidth() {
        return width;
    }

    public final void setHeight(float f) {
        height = f;
    }

    public final void setWidth(float f) {
        width = f;
    }
}
