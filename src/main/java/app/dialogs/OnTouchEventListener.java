package app.dialogs;

public interface OnTouchEventListener extends OnEventListener {
}
