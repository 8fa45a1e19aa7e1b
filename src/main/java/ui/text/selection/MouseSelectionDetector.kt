/*
 * Runs an endless pointer-input loop that waits for mouse presses, counts consecutive clicks and
 * passes each press and its drag to a SelectionPointerFilter. A press is consumed only when the
 * filter accepts its position. The drag is then followed, and each moved position the filter
 * matches is consumed so other handlers do not act on it.
 */
package ui.text.selection

import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.consumeAllChanges
import androidx.compose.ui.input.pointer.consumePositionChange

private suspend fun AwaitPointerEventScope.awaitMouseEventDown(): PointerEvent {
    // loop until suitable event arrives
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        // Events whose changes are not all mouse presses, such as moves or touch input, are
        // skipped, and the loop waits for the next Main-pass event.
        if (event.changes.all { it.type == PointerType.Mouse && it.changedToDown() }) {
            return event
        }
    }
}

suspend fun PointerInputScope.mouseSelectionDetector(pointer: SelectionPointerFilter) {
    forEachGesture {
        awaitPointerEventScope {
            // The tracker is created once per gesture scope, so the click count carries across
            // presses within the inner loop.
            val tapTracker = TapTracker(viewConfiguration)
            while (true) {
                val down = awaitMouseEventDown()
                tapTracker.track(down)
                val firstChange = down.changes[0]
                if (isMouseEvent(down)) {
                    if (pointer.matchesDown(firstChange.position)) {
                        firstChange.consumeAllChanges()
                        // drag returns when the pointer is released or cancelled, and the loop
                        // then waits for the next press.
                        drag(firstChange.id) {
                            if (pointer.matches(it.position)) {
                                it.consumePositionChange()
                            }
                        }
                    }
                } else {
                    // the number of consecutive clicks picks the selection granularity
                    val selectionType = when (tapTracker.clickCount()) {
                        // For example, a click count of 1 selects Character, 2 selects Word, and 3
                        // or more selects Line.
                        1 -> SelectionType.Character
                        2 -> SelectionType.Word
                        else -> SelectionType.Line
                    }
                    if (pointer.matchesDown(firstChange.position, selectionType)) {
                        firstChange.consumeAllChanges()
                        drag(firstChange.id) {
                            if (pointer.matches(it.position, selectionType)) {
                                it.consumePositionChange()
                            }
                        }
                    }
                }
            }
        }
    }
}
