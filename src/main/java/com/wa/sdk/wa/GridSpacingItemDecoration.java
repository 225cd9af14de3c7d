package com.wa.sdk.wa;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds spacing between the items of a grid; spanCount is the number of columns.
 */

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Assumes every item spans one column. spanCount must be above zero because it is used as a
     * divisor.
     */
    private int spanCount;
    private int spacing;
    private int verticalSpacing;
    private boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, int verticalSpacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.verticalSpacing = verticalSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // The columns in which the item is located

        if (includeEdge) {
            // Splits spacing so every column gets the same total width. With 3 columns and spacing
            // 30, left/right are 30/10, 20/20 and 10/30, leaving 30 px between columns and at both
            // outer edges. Integer division can drop a pixel.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;


            // Only the first row gets a top gap; every row gets a bottom gap.
            if (position < spanCount) { // top edge
                outRect.top = verticalSpacing;
            }
            outRect.bottom = verticalSpacing; // item bottom

        } else {
            // Without edges, 3 columns and spacing 30 give 0/20, 10/10 and 20/0: 30 px between
            // columns and none outside.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Only rows after the first get a top gap, so vertical spacing appears between rows
            // only.
            if (position >= spanCount) {
                outRect.top = verticalSpacing; // item top
            }
        }
    }
}
