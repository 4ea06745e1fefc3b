/*
 * GridLayoutManager that, on tablets, raises the column count to suit the RecyclerView's real
 * width, keeping cells near the width that a full-screen grid with the requested count would have.
 * The requested count is kept as a base and recalculated when the view is attached; if the view
 * has no width yet, the calculation waits for a global layout pass.
 */
package com.valdedex.bestsongnissasabyan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors every setSpanCount call from outside and serves as the base for each recalculation,
     * which sets the computed count through super.setSpanCount so the base stays.
     */
    protected int spanCount;
    /**
     * A weak reference, so the manager does not keep a detached view alive; it is cleared on
     * detach, and calculateSpanCount then returns the base unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }
    /**
     * Example: screen width 1600 and base 4 give a target cell width of 400. With a view width of
     * 2000, a count of 4 gives a difference of 100, 5 gives 0, and 6 gives 67, which is larger
     * than the last value, so the loop stops and returns 5. At most counts base through base + 8
     * are tried.
     */
    protected final int calculateSpanCount(final int spanCount) {
        final RecyclerView view = recyclerView.get();
        if (view == null)
            return spanCount;

        if (view.getWidth() == 0) {
            // Not laid out yet; recalculate once the width is known
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(view));
            return spanCount;
        }
        Context context = view.getContext();
        if (ScreenUtils.isTablet(context)) {
            // Pick the span count whose cell width is closest to the base cell width
            int viewWidth = view.getWidth(),
                    minimumCellWidth = ScreenUtils.getScreenWidth(context) / spanCount,
                    updatedSpanCount = spanCount, closestValue = Integer.MAX_VALUE, lastValue = Integer.MAX_VALUE;
            for (int index = 0; index < 9; ++index) {
                int currentSpanCount = spanCount + index,
                        currentValue = Math.abs(viewWidth / currentSpanCount - minimumCellWidth);
                if(currentValue < closestValue) {
                    closestValue = currentValue;
                    updatedSpanCount = currentSpanCount;
                } else if(currentValue > lastValue)
                    break;
                lastValue = currentValue;
            }
            return updatedSpanCount;
        }
        return spanCount;
    }
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {
            RecyclerView view = this.recyclerView;
            // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
