package app.connection.pc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.blackboard.StickyHeaderDecoration

/**
 * Section title bars for a one-column list, drawn by StickyHeaderDecoration.
 */
class SectionDecoration(context: Context, callbacks: SectionCallbacks) : RecyclerView.ItemDecoration() {

    interface SectionCallbacks {
        fun getSectionTitle(cursor: Int): String
        fun getSectionId(cursor: Int): Int
        fun getPositionInSection(cursor: Int): Int
    }

    private val decoration = StickyHeaderDecoration(context, object : StickyHeaderDecoration.StickyHeaderCallback {
        override fun getSectionId(position: Int): Int = callbacks.getSectionId(position)

        // StickyHeaderDecoration reserves the bar's gap above section positions below 4 (the
        // first row of its 4-column grid); in one column only the first row of a section gets it.
        override fun getSectionPosition(position: Int): Int =
            if (callbacks.getPositionInSection(position) == 0) 0 else Int.MAX_VALUE

        override fun getSectionTitle(position: Int): String = callbacks.getSectionTitle(position)
    })

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        decoration.getItemOffsets(outRect, view, parent, state)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        decoration.onDraw(c, parent, state)
    }
}
