/*
 * Grid layout manager that, in landscape, raises the span count so each column's width stays close
 * to the portrait column width, and keeps the requested count in portrait. The public setSpanCount
 * records the requested base count in columnCount, while attachment and the deferred layout
 * listener push the computed count straight to the superclass. The attached RecyclerView is held
 * weakly and cleared on detach.
 */
package com.miletia.squirrel.sounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that automatically adjusts the number of columns in the layout.
 * <p>
 * The automatic adjustment happens by comparing the default column width
 * to the effective column width (view width divided by the number of columns)
 * and finding the number of columns where the difference of both widths is the smallest.
 * </p>
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Returns columns unchanged when detached, in portrait, or when the view is not yet measured,
     * scheduling a retry after layout in that last case. Example: portrait width 720 with 3
     * columns gives a target of 240; at landscape width 1280, 3→426 (diff 186), 4→320 (80), 5→256
     * (16), 6→213 (27, rising) breaks, so 5 is returned.
     */
    protected final int computeSpanCount(int columns) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null)
            return columns;

        if (recyclerView.getWidth() == 0) {
            // Each call adds its own listener, which removes itself after firing once.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return columns;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLandscape(context)) {
            int recyclerWidth = recyclerView.getWidth();
            int columnWidth = ScreenUtils.getPortraitWidth(context) / columns;
            int currentColumns = columns;
            int bestColumns = currentColumns;
            int bestWidthDiff = Integer.MAX_VALUE;
            int prevWidthDiff = Integer.MAX_VALUE;

            // At most nine candidates, columns through columns+8; the loop stops at the first rise
            // in difference.
            for (int i = 0; i < 9; i++) {
                currentColumns = columns + i;
                int itemWidth = recyclerWidth / currentColumns;
                int widthDiff = Math.abs(itemWidth - columnWidth);
                if (widthDiff < bestWidthDiff) {
                    bestWidthDiff = widthDiff;
                    bestColumns = currentColumns;
                }
                else if (widthDiff > prevWidthDiff) {
                    break;
                }
                prevWidthDiff = widthDiff;
            }

            return bestColumns;
        }
        else {
            return columns;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(this.computeSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Clearing the reference makes later computations return the base count and stops holding
        // the detached view.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        // The computed count bypasses this override, so columnCount keeps the base count that each
        // recomputation starts from.
        this.columnCount = spanCount;
    }

    /**
     * One-shot global layout listener that recomputes the span count once the RecyclerView has
     * been laid out and has a width; it first unregisters itself.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Goes through the superclass setter so columnCount keeps the base count.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }

}
