/*
 * Both methods decide the last item through the same isLast check: getItemOffsets reserves a gap
 * of size px after every other item, and onDraw paints a filled rectangle of that thickness into
 * the gap. The line starts inset px in from the list's padding and runs to the far padded edge.
 * The decoration keeps no state between calls beyond its paint and the values fixed in the
 * constructor.
 */
package live.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A line between the rows of a list. With orientation VERTICAL (0) the line runs under each row,
 * starting inset px from the left; with HORIZONTAL (1) it runs right of each column, inset px
 * from the top. The last item gets no line.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    private final int orientation;
    private final int size;
    private final int inset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DividerDecoration(Context context, int orientation, int size, int inset, int color) {
        this.orientation = orientation;
        this.size = size;
        this.inset = inset;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last item is judged against state.getItemCount(), so appending items gives the old
        // last row its gap on the next layout.
        if (isLast(view, parent, state)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // A zero-height child is skipped, so no line is painted for a collapsed row.
            if (isLast(child, parent, state) || child.getHeight() == 0) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == VERTICAL) {
                // The line sits below the child's bottom margin, inside the reserved gap: bottom
                // 200, margin 8 and size 2 give a rectangle from 208 to 210.
                int top = child.getBottom() + lp.bottomMargin;
                c.drawRect(parent.getPaddingLeft() + inset, top,
                        parent.getWidth() - parent.getPaddingRight(), top + size, paint);
            } else {
                int left = child.getRight() + lp.rightMargin;
                c.drawRect(left, parent.getPaddingTop() + inset, left + size,
                        parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }

    private boolean isLast(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A child being removed reports NO_POSITION and is never treated as the last item.
        return position != RecyclerView.NO_POSITION && position == state.getItemCount() - 1;
    }
}
