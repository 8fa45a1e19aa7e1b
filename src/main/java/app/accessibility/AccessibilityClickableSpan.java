/*
 * Turns a tap on a span of text into an accessibility action. On click it puts its span id in a
 * Bundle under a fixed key, then passes that bundle and its stored action code to the delegate's
 * performAction.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import org.jetbrains.annotations.NotNull;

public final class AccessibilityClickableSpan extends ClickableSpan {
    @NotNull private final AccessibilityDelegate delegate;
    private final int action;
    private final int spanId;

    public AccessibilityClickableSpan(int spanId, @NotNull AccessibilityDelegate delegate, int action) {
        this.spanId = spanId;
        this.delegate = delegate;
        this.action = action;
    }

    public void onClick(@NotNull View widget) {
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        this.delegate.performAction(this.action, arguments);
    }
}
