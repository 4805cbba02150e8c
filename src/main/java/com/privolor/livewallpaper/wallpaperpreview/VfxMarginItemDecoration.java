/*
 * Splits a fixed spacing between neighbouring grid columns so every gap is equal and the outer
 * edges get none.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even spacing between the cells of a grid, none on its outer sides.
 */
public class VfxMarginItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spanCount;

    public VfxMarginItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // With spacing 12 and 3 columns, column 0 gets left 0 and right 8, column 1 gets 4 and 4,
        // and column 2 gets 8 and 0. Each gap is 12.
        outRect.left = spacing * column / spanCount;
        outRect.right = spacing - (column + 1) * spacing / spanCount;
        // Only rows after the first get a top gap.
        outRect.top = position >= spanCount ? spacing : 0;
    }
}
