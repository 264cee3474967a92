/*
 * Reserves a gap after each RecyclerView item that wants one and paints the drawable into it.
 * getItemOffsets and both draw methods share shouldDrawDivider and the orientation field, so the
 * reserved space and the painted divider line up. Views opt in by implementing DividerProvider or
 * through a Boolean tag.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.screen3recorder.me.R;

/**
 * Draws a divider after each item that asks for one: below it for a vertical list, to its right
 * for a horizontal one. With a null divider nothing is drawn and no space is reserved.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable divider;
    /**
     * Vertical by default. setOrientation switches to dividers at the items' right edges and
     * accepts only the two LinearLayoutManager constants.
     */
    private int orientation = LinearLayoutManager.VERTICAL;

    public DividerItemDecoration(Context context, Drawable divider) {
        setDivider(divider);
    }

    private void setDivider(Drawable divider) {
        this.divider = divider;
    }

    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Spans the parent's width inside its padding, starting at the child's bottom edge, so it
     * fills the bottom offset from getItemOffsets.
     */
    protected void drawVertical(Canvas c, RecyclerView parent) {
        final int left;
        final int right;
        left = parent.getPaddingLeft();
        right = parent.getWidth() - parent.getPaddingRight();
        // The loop stops before the last attached child, so the last visible item gets no divider
        // drawn.
        final int childCount = parent.getChildCount() - 1;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child)) {
                final int top = child.getBottom();
                final int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    protected void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top;
        final int bottom;
        top = parent.getPaddingTop();
        bottom = parent.getHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount() - 1;
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child)) {
                // The divider fills the right offset reserved in getItemOffsets.
                final int left = child.getRight();
                final int right = left + divider.getIntrinsicWidth();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * The gap equals the drawable's intrinsic height for vertical lists or its intrinsic width for
     * horizontal ones. It goes on the bottom or the right side only.
     */
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
        } else if (shouldDrawDivider(view)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            } else {
                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
            }
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    /**
     * A DividerProvider view decides for itself and its tag is not read. Otherwise the has_divider
     * tag must be a Boolean, and a missing tag means no divider.
     */
    protected boolean shouldDrawDivider(View child) {
        if (child instanceof DividerProvider) {
            return ((DividerProvider) child).hasDivider();
        }
        Boolean tag = (Boolean) child.getTag(R.id.has_divider);
        return tag != null && tag;
    }
}
