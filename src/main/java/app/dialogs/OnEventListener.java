package app.dialogs;

/**
 * Press and release of a {@link Touchable}.
 */
public interface OnEventListener {
    void onPress();

    void onRelease();
}
