/*
 * A grid layout manager that, on large screens, adjusts its span count once the RecyclerView has a
 * width, so that each column comes close to the screen width divided by the starting span count.
 * It holds a weak reference to the view between attach and detach. If the view has not been
 * measured yet, a one-shot global layout listener reruns the calculation later and applies the
 * result.
 */
package com.telnoria.happy_asmara_full_album;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the value last passed to setSpanCount, so it can be fed back into
     * calculateSpanCount.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the input unchanged when the manager is detached or the screen is not large; at
     * width 0 it also registers a SpanCountUpdater. Assignments inside change only the parameter,
     * not the field. Example: a screen width of 1000 with input 2 gives a target of 500. A view
     * 1000 wide then gives 500 at 2 spans (diff 0) and 333 at 3 spans (diff 167), so the loop
     * stops and returns 2.
     */
    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // The RecyclerView hasn't been laid out properly
                // We need to wait until it's been measured to calculate a span count
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            } else {
                final Context context = recyclerView.getContext();
                if (DisplayHelper.isLargeScreen(context)) {
                    final int recyclerViewWidth = recyclerView.getWidth();
                    final int screenWidth = DisplayHelper.getScreenWidth(context);
                    int prevSpanCount = spanCount;

                    // Start with the minimum spanCount value and then increase until the
                    // width of each column is as close as possible to the target column width.
                    int prevDiff = Integer.MAX_VALUE;
                    int idealSpanCount = spanCount;
                    int idealSpanCountWidth = screenWidth / idealSpanCount;
                    int idealDiff = Integer.MAX_VALUE;

                    // Tries at most nine span counts, from the input up to the input plus 8.
                    final int scanLimit = 9;
                    for (int i = 0; i < scanLimit; ++i) {
                        spanCount = prevSpanCount + i;
                        int spanWidth = recyclerViewWidth / spanCount;
                        int diff = Math.abs(spanWidth - idealSpanCountWidth);
                        if (diff < idealDiff) {
                            // Closer to the target width - may be the best
                            idealSpanCount = spanCount;
                            idealDiff = diff;
                        } else if (diff > prevDiff) {
                            // We have started to get worse - the best spanCount was already found
                            break;
                        }
                        prevDiff = diff;
                    }
                    spanCount = idealSpanCount;
                }
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Stored before calculating, because calculateSpanCount reads the view only through this
        // reference.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so that later calculations return their input unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;  // Non-static inner class has implicit reference to outer

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it fires only once; releases before Jelly Bean offer only
            // the older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            glm.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
