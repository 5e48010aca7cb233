package com.miletia.mongoose.sounds;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager whose number of columns varies to fit the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Calculates the ideal number of spans for a given RecyclerView.
     *
     * @param preferredSpans the number of columns originally requested
     * @return the number of spans that should be used
     */
    protected final int computeSpanCount(int preferredSpans) {

        // May be null after detaching; onDetachedFromWindow clears the reference.
        RecyclerView view = recyclerViewRef.get();

        if (view == null) {
            // The LayoutManager is detached from its RecyclerView;
            // return the preferred number of spans.
            return preferredSpans;
        }

        // A zero width means layout has not happened yet; without the listener the span count
        // would stay at the preferred value.
        if (view.getWidth() == 0) {
            // The view has not been laid out yet, so its width is not known.
            // A one-time global layout listener recomputes the span count
            // once the layout has finished.
            SpanCountListener l = new SpanCountListener(view);
            ViewTreeObserver vto = view.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(l);

            // Return the preferred number until the width is known.
            return preferredSpans;

        }

        Context context = view.getContext();

        if (ScreenInfo.isWideScreen(context)) {

            final int viewWidth = view.getWidth();
            // preferredSpans must be greater than 0. For example, a grid width of 1200 with 3
            // preferred spans gives a target column width of 400 px.
            final int minColumnWidth = ScreenInfo
                .getGridWidth(context) / preferredSpans;

            int bestSpanCount = preferredSpans, bestSpanDiff = Integer.MAX_VALUE;
            // Column width only shrinks as the count grows, so once the difference starts rising
            // it will not fall again. With viewWidth 1700: 3 columns give 566 (diff 166), 4 give
            // 425 (diff 25) and 5 give 340 (diff 60), so the loop stops and returns 4.
            int previousSpanDiff  = bestSpanDiff;

            // Try up to nine column counts, starting at the preferred one
            for (int i = 0; i < 9; i++) {

                int colCount = preferredSpans + i;
                int colWidth = viewWidth / colCount;
                int spanDiff = Math.abs(colWidth - minColumnWidth);

                // Pick the column count whose actual width in pixels
                // is closest to the specification
                if (spanDiff < bestSpanDiff) {
                    bestSpanCount = colCount;
                    bestSpanDiff = spanDiff;
                } else if (spanDiff > previousSpanDiff) {
                    // Scaling columns up, we've finished
                    // if the span difference is greater than
                    // it was for the previous column count
                    break;
                }

                previousSpanDiff = spanDiff;

            }

            return bestSpanCount;

        } else {

            // Use the original number of spans
            return preferredSpans;

        }

    }

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef
            = new WeakReference<RecyclerView>(null);

    protected int columns;

    public ColumnGridLayoutManager(Context context, int preferredSpanCount) {
        super(context, preferredSpanCount);
    }

    // RecyclerView.LayoutManager methods ======================================================================

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Tracks the preferred count that callers set. Computed counts go to super.setSpanCount, so
        // computeSpanCount(columns) always starts from the preferred count.
        columns = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            // Removed first so the recomputation runs once per listener rather than on every
            // layout pass.
            forceRemoveGlobalLayoutListener(recyclerView,this);

            // The computed count is this manager's own, and leaves its preferred count as it is.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));

        }

        @SuppressWarnings("deprecation")
        private void forceRemoveGlobalLayoutListener(RecyclerView view, ViewTreeObserver.OnGlobalLayoutListener victim) {

            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN); older versions
            // have only the misspelled method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(victim);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(victim);
            }

        }

    }

}
