package game.devices

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Group title bars for the one-column game device list, drawn by the blackboard's
 * StickyHeaderDecoration.
 */
class StickyHeaderDecoration(context: Context, callback: HeaderCallback) : RecyclerView.ItemDecoration() {

    interface HeaderCallback {
        fun getHeaderText(position: Int): String
        fun getHeaderId(position: Int): Int
        fun getGroupPosition(position: Int): Int
    }

    private val decoration = app.blackboard.StickyHeaderDecoration(context, object : app.blackboard.StickyHeaderDecoration.StickyHeaderCallback {
        override fun getSectionId(position: Int): Int = callback.getHeaderId(position)

        // The blackboard decoration reserves the bar's gap above section positions below 4 (the
        // first row of its 4-column grid); in one column only the first row of a group gets it.
        override fun getSectionPosition(position: Int): Int =
            if (callback.getGroupPosition(position) == 0) 0 else Int.MAX_VALUE

        override fun getSectionTitle(position: Int): String = callback.getHeaderText(position)
    })

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        decoration.getItemOffsets(outRect, view, parent, state)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        decoration.onDraw(c, parent, state)
    }
}
