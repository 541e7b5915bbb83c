/*
 * Extends GridLayoutManager so that, when ScreenUtils.shouldAdjustColumns allows, it raises the
 * caller's span count until each column in the RecyclerView is about as wide as a column would be
 * at the requested count across the full screen width. The count is recomputed on attach, and when
 * the view has no width yet it is recomputed once after the next global layout. lastSpanCount
 * holds the caller's count, while adjusted counts go to super.setSpanCount directly so they never
 * overwrite it.
 */
package com.rentarix.axc;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int lastSpanCount;
    /**
     * A weak reference, so the manager does not keep a view alive; it holds null while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Tries spanCount through spanCount+8 columns and keeps the count whose column width is
     * nearest the target. With a screen width of 1200 and a spanCount of 3, the target is 400. For
     * a view 1600 wide, 3 columns give 533 (diff 133), 4 give 400 (diff 0) and 5 give 320 (diff
     * 80, a rise), so it stops and returns 4.
     */
    protected final int computeSpanCount(int spanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        // A width of 0 means the view is not laid out yet, so the unadjusted count is used and the
        // updater retries after layout.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.shouldAdjustColumns(context)) {

            int width = recyclerView.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);

            // Calculate target column width based on given number of columns
            int targetWidth =  screenWidth / spanCount;

            final int maxRange = 8;

            int closest = spanCount;
            int closestDiff = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;

            for (int i = 0; i <= maxRange; i++) {

                int cols = spanCount + i;
                int newWidth = width / cols;
                final int diff = Math.abs(newWidth - targetWidth);
                if (diff < closestDiff) {
                    closestDiff = diff;
                    closest = cols;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;

            }

            return closest;

        } else {
            return spanCount;
        }

    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // lastSpanCount is the count last set by a caller; the adjusted count is set through
        // super, so a fresh attach adjusts from the caller's count again.
        super.setSpanCount(computeSpanCount(lastSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Only callers come through here; internal adjustments bypass it through super so the caller's
     * count is kept.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        lastSpanCount = spanCount;
    }

    /**
     * A one-shot listener that removes itself, then recomputes from lastSpanCount once the view
     * has a width.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Before JELLY_BEAN only the deprecated removeGlobalOnLayoutListener exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(lastSpanCount));
        }
    }

}
