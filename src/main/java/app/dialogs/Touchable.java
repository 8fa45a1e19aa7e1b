/*
 * Contract for touchable elements: hit testing, pressed state and an event listener.
 */
package app.dialogs;

public interface Touchable
{
	boolean containsPoint(float x, float y);
	
	void setPressed(boolean what);

	void setOnEventListener(OnEventListener listener);
}
