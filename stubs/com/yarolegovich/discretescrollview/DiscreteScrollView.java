/*
 * Stand-in for discrete-scrollview's DiscreteScrollView (the library is not served; see README):
 * a RecyclerView that snaps one item to its centre and tells its listeners which item is centred
 * once the scroll settles.
 */
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(T viewHolder, int adapterPosition);
    }

    private final List<OnItemChangedListener<ViewHolder>> listeners = new ArrayList<>();
    /**
     * A LinearSnapHelper lets one hard fling carry the list past several items before it snaps,
     * whereas the library by default moves one item per fling unless sliding on fling is turned
     * on.
     */
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private final LinearLayoutManager layoutManager;
    private int offscreenItems;
    private int currentPosition = NO_POSITION;
    private int targetPosition = 0;

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutManager = new LinearLayoutManager(context, HORIZONTAL, false) {
            @Override
            protected void calculateExtraLayoutSpace(State state, int[] extraLayoutSpace) {
                // Lays out offscreenItems more items on each side than are visible.
                int item = getChildCount() > 0 ? (getOrientation() == HORIZONTAL
                        ? getChildAt(0).getWidth() : getChildAt(0).getHeight()) : 0;
                extraLayoutSpace[0] = extraLayoutSpace[1] = offscreenItems * item;
            }
        };
        setLayoutManager(layoutManager);
        // The padding set in onLayout lets the first and last items be centred; neighbours show in it.
        setClipToPadding(false);
        snapHelper.attachToRecyclerView(this);
    }

    public void setOrientation(DSVOrientation orientation) {
        layoutManager.setOrientation(orientation == DSVOrientation.HORIZONTAL ? HORIZONTAL : VERTICAL);
    }

    public void setOffscreenItems(int items) {
        offscreenItems = items;
        requestLayout();
    }

    public void setOverScrollEnabled(boolean enabled) {
        setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    public void addOnItemChangedListener(OnItemChangedListener<ViewHolder> listener) {
        listeners.add(listener);
    }

    /** Jumps to the item and centres it. */
    @Override
    public void scrollToPosition(int position) {
        targetPosition = position;
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    /** Scrolls until the item is centred. */
    @Override
    public void smoothScrollToPosition(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                        int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() == 0) return;
        // Padding of half the room an item leaves puts the item at the start in the centre.
        View child = getChildAt(0);
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        boolean horizontal = layoutManager.getOrientation() == HORIZONTAL;
        int edge = horizontal
                ? (getWidth() - child.getWidth() - params.leftMargin - params.rightMargin) / 2
                : (getHeight() - child.getHeight() - params.topMargin - params.bottomMargin) / 2;
        edge = Math.max(0, edge);
        if (edge != (horizontal ? getPaddingLeft() : getPaddingTop())) {
            setPadding(horizontal ? edge : 0, horizontal ? 0 : edge, horizontal ? edge : 0,
                    horizontal ? 0 : edge);
            layoutManager.scrollToPositionWithOffset(
                    currentPosition != NO_POSITION ? currentPosition : targetPosition, 0);
            super.onLayout(changed, l, t, r, b);
        }
        if (getScrollState() == SCROLL_STATE_IDLE) notifyIfCentredItemChanged();
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == SCROLL_STATE_IDLE) notifyIfCentredItemChanged();
    }

    private void notifyIfCentredItemChanged() {
        View centred = snapHelper.findSnapView(layoutManager);
        int position = centred == null ? NO_POSITION : getChildAdapterPosition(centred);
        if (position == NO_POSITION || position == currentPosition) return;
        currentPosition = position;
        ViewHolder holder = getChildViewHolder(centred);
        for (OnItemChangedListener<ViewHolder> listener : listeners) {
            listener.onCurrentItemChanged(holder, position);
        }
    }
}
