/*
 * Draws rounded section headers behind a RecyclerView's items and keeps the current section's
 * header pinned at the top while it scrolls. The callback maps each adapter position to a section
 * id, a position within that section and a title. getItemOffsets reserves header space above
 * items. onDraw paints one header for each run of visible children that share a section id.
 */
package app.blackboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.crypto.AndroidUtils;

import app.connection2.ColorRes;

public final class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
   private final StickyHeaderDecoration.StickyHeaderCallback callback;
   private final Paint backgroundPaint;
   private final TextPaint textPaint;
   private final int headerHeight;
   private final int textPadding;
   private final int textBaseline;
   private final int cornerRadius;

   public StickyHeaderDecoration(Context context, StickyHeaderCallback callback) {
      super();
      this.callback = callback;
      // Sizes are given in dp and converted once: 33 for header height, 13 for text inset, 7 for
      // the baseline lift above the header bottom, 8 for corner radius and 21 for text size.
      this.headerHeight = AndroidUtils.dpToPx(context, 33.0F);
      this.textPadding = AndroidUtils.dpToPx(context, 13.0F);
      this.textBaseline = AndroidUtils.dpToPx(context, 7.0F);
      this.cornerRadius = AndroidUtils.dpToPx(context, 8.0F);
      Paint backGroundPantCache = new Paint();
      backGroundPantCache.setColor(ContextCompat.getColor(context, ColorRes.blackboardGroupTitleBackground));
      this.backgroundPaint = backGroundPantCache;
      TextPaint tp = new TextPaint();
      tp.setAntiAlias(true);
      tp.setTextSize((float)AndroidUtils.dpToPx(context, 21.0F));
      tp.setColor(ContextCompat.getColor(context, ColorRes.blackboardGroupTitleText));
      tp.setTextAlign(Paint.Align.LEFT);
      this.textPaint = tp;
   }

   @Override
   public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      super.getItemOffsets(outRect, view, parent, state);
      int itemPosition = parent.getChildAdapterPosition(view);
      // Items whose position within their section is below 4 get headerHeight of top space; all
      // later items get none.
      outRect.top = this.callback.getSectionPosition(itemPosition) < 4 ? this.headerHeight : 0;
   }

   @Override
   public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
      super.onDraw(c, parent, state);
      int itemCount = state.getItemCount();
      float left = (float)parent.getPaddingLeft();
      float right = (float)(parent.getWidth() - parent.getPaddingRight());
      int childCount = parent.getChildCount();
      if (childCount > 0) {
         int i = 0;
         int previousHeaderSectionId = -1;

         while(true) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            int sectionId = this.callback.getSectionId(position);
            // Only the first visible child of each section draws a header; the first child always
            // does, unless its section id equals the starting value -1.
            if (sectionId != previousHeaderSectionId) {
               float viewBottom = (float)child.getBottom();
               // Keeps the header's bottom at least headerHeight from the top, so it stays pinned
               // when the child scrolls above that line.
               float titleY = (float)Math.max(this.headerHeight, child.getTop());
               // For example, with headerHeight 99 px and a child at top -50 and bottom 60, titleY
               // is 99. If the next position belongs to another section, titleY drops to 60 and
               // the header is drawn from -39 to 60, so it is pushed partly off screen.
               int nextSectionPosition = position + 1;
               // the last item of a section pushes its header up as the next section arrives
               if (nextSectionPosition < itemCount && sectionId != this.callback.getSectionId(nextSectionPosition) && viewBottom < titleY) {
                  titleY = viewBottom;
               }

               c.drawRoundRect(left, titleY - (float)this.headerHeight, right, titleY, (float)this.cornerRadius, (float)this.cornerRadius, this.backgroundPaint);
               c.drawText(this.callback.getSectionTitle(position), (float)(this.textPadding + (int)left), titleY - (float)this.textBaseline, this.textPaint);
            }

            previousHeaderSectionId = sectionId;
            ++i;
            if (i >= childCount) {
               break;
            }
         }
      }

   }

   public interface StickyHeaderCallback {
      int getSectionId(int position);

      int getSectionPosition(int position);

      String getSectionTitle(int position);
   }
}
