package app.connection2;

/**
 * Compile-time constants: callers inline these values, so changes require recompiling them.
 */
public final class ResourceIds {
    public static final int iconSizeSmall = 2131165355;
    public static final int iconSizeLarge = 2131165356;
}
