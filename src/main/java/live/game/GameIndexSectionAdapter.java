package live.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Draws the index tag (A, B, ...) as a title bar above the first row of each group of a game
 * index list. The list shows two games a row, and each group is padded to an even count, so row r
 * holds items 2r and 2r+1 of the data and one tag. The first headerCount adapter rows (the
 * adapter's own header) carry no data.
 */
public class GameIndexSectionAdapter extends RecyclerView.ItemDecoration {

    private static final int ITEMS_PER_ROW = 2;

    private List<? extends BaseTargetModel> data;
    private int headerCount;
    private final int titleHeight;
    private final int textPadding;
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    public GameIndexSectionAdapter(Context context, List<? extends BaseTargetModel> data) {
        this.data = data;
        titleHeight = DensityUtils.dp2px(context, 30);
        textPadding = DensityUtils.dp2px(context, 15);
        backgroundPaint.setColor(0xFFF5F5F5);
        textPaint.setColor(0xFF666666);
        textPaint.setTextSize(DensityUtils.dp2px(context, 14));
    }

    public void setData(List<? extends BaseTargetModel> data) {
        this.data = data;
    }

    /**
     * Number of leading adapter rows that belong to no group.
     */
    public GameIndexSectionAdapter setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
        return this;
    }

    /**
     * The same count under the name the seller's game list uses.
     */
    public GameIndexSectionAdapter setSectionType(int headerCount) {
        return setHeaderCount(headerCount);
    }

    /**
     * Tag of the row at an adapter position, or null when the row holds no data.
     */
    private String tagAt(int adapterPosition) {
        int row = adapterPosition - headerCount;
        int index = row * ITEMS_PER_ROW;
        if (data == null || row < 0 || index >= data.size()) {
            return null;
        }
        return data.get(index).getBaseIndexTag();
    }

    private boolean startsGroup(int adapterPosition) {
        String tag = tagAt(adapterPosition);
        if (tag == null || tag.length() == 0) {
            return false;
        }
        return adapterPosition - headerCount == 0 || !tag.equals(tagAt(adapterPosition - 1));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        outRect.set(0, startsGroup(position) ? titleHeight : 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!startsGroup(position)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int bottom = child.getTop() - params.topMargin;
            int top = bottom - titleHeight;
            c.drawRect(left, top, right, bottom, backgroundPaint);
            String tag = tagAt(position);
            textPaint.getTextBounds(tag, 0, tag.length(), textBounds);
            c.drawText(tag, left + textPadding, bottom - (titleHeight - textBounds.height()) / 2f, textPaint);
        }
    }
}
