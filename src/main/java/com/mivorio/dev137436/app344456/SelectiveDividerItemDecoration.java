/*
 * Draws list dividers in a RecyclerView only before items whose view holder asks for one, and pads
 * the first content item and the last item away from the list edges. getItemOffsets reserves room
 * for each divider plus padding, and onDraw paints the divider drawable at the leading edge of
 * each such child. Both ask shouldDrawDivider per child, so their choices match. The drawable
 * comes from the theme's listDivider attribute and the spacing from the material_padding
 * dimension.
 */
package com.mivorio.dev137436.app344456;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Implemented by a ViewHolder to decide per item whether a divider goes before it; holders
     * that don't implement it fall back to defaultSelect, which starts as false.
     */
    public interface DividerItemCheck {
        boolean isSelected();
    }

    private Drawable divider;
    private int orientation;
    /**
     * When true, position 1 rather than 0 counts as the first content item for edge padding; the
     * constructor sets it to true.
     */
    private boolean hasHeader;
    private int edgePadding;
    private boolean defaultSelect;
    private int dividerPadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Index 0 in the returned array refers to the single requested attribute,
        // android:listDivider.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager orientations are accepted; any other value throws here.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Edge padding starts out equal to the gap beside each divider.
        this.edgePadding = this.dividerPadding;
    }

    /**
     * Returns the holder's own isSelected when it implements DividerItemCheck, otherwise
     * defaultSelect.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        boolean result = defaultSelect;
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerItemCheck) {
            result = ((DividerItemCheck)holder).isSelected();
        }
        return result;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int leadingPadding = 0;
        int trailingPadding = 0;
        // The first content item (position 1 with a header, 0 without) gets leading padding, and
        // the last adapter item gets trailing padding. Because of the else-if, an item that is
        // both gets only the leading pad. Example: with a header and 2 items, position 1 is first
        // and last, so it gets leading padding only.
        if (position == (this.hasHeader ? 1 : 0)) {
            leadingPadding = this.edgePadding;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            trailingPadding = this.edgePadding;
        }
        // Position 0 never gets a divider, since nothing comes before it.
        if (position > 0  && shouldDrawDivider(view, parent)) {
            if (this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Leading inset = edge padding + dividerPadding + divider size, trailing inset =
                // trailing padding. Example with padding 16 and a 2 px divider: 16 + 16 + 2 = 34
                // for the first content item, and 0 + 16 + 2 = 18 for a middle one.
                outRect.set(0, leadingPadding + dividerPadding + divider.getIntrinsicHeight(), 0, trailingPadding);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leadingPadding + dividerPadding + divider.getIntrinsicWidth(), 0, trailingPadding, 0);
            }
        } else {
            if (this.orientation == LinearLayoutManager.VERTICAL) {
                // Without a divider, only edge padding is reserved, and that is zero for middle
                // items.
                outRect.set(0, leadingPadding, 0, trailingPadding);
            } else {
                outRect.set(leadingPadding, 0, trailingPadding, 0);
            }
        }
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            // Vertical dividers span the full width inside the parent's horizontal padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();

            // Child indices follow on-screen order, so index 0 is the first visible view, whatever
            // its adapter position, and no divider is painted before it here.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider starts at the child's outer top edge, above its margin, and
                    // follows translationY so it moves with item animations; adding 0.5f rounds to
                    // the nearest pixel for non-negative translations.
                    int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(c);
                }
            }
        } else {
            // Mirrors the vertical case: dividers span the height inside the vertical padding and
            // sit at each selected child's left edge.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    divider.setBounds(left, top, left + dividerWidth, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
