/*
 * A GridLayoutManager that, while attached, adjusts its span count so that in landscape each
 * column stays close to the width it would have in portrait. Attaching stores a weak reference to
 * the RecyclerView and runs calculateSpanCount at once. If the view has not been measured yet, a
 * one-shot global layout listener repeats the calculation after layout. The setSpanCount override
 * records each count, and that count is the base for the next calculation.
 */
package did.chicapps.jamesarthur;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Base count for calculateSpanCount, kept in step with the superclass by the setSpanCount
     * override.
     */
    protected int spanCount;

    /**
     * Starts empty and is emptied again on detach, so calculateSpanCount returns its argument
     * unchanged while no view is attached.
     */
    protected WeakReference<RecyclerView> recyclerRef
            = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs once per registration; the two calls
            // are the older and newer names of the same removal.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager
                    = (GridLayoutManager) recyclerView.getLayoutManager();
            // Reads the outer spanCount; if the width is still zero, calculateSpanCount registers
            // a fresh listener and the cycle repeats on the next layout.
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Outside landscape this returns spanCount; in landscape the result lies between spanCount and
     * spanCount + 8, because the loop starts with factor 0.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null) {
            return spanCount;
        }

        if (recycler.getWidth() == 0) {
            recycler.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener(recycler));
            return spanCount;
        }

        Context context = recycler.getContext();
        boolean isLandscape = ScreenUtils.isLandscape(context);
        int targetSpanCount = spanCount;

        if (isLandscape) {
            int recyclerWidth = recycler.getWidth();
            // In landscape the screen's height is the width portrait would give.
            int portraitWidth = ScreenUtils.getScreenHeight(context);
            // Example: a 1920 x 1080 screen with 3 spans gives a target of 360; a recycler 1800
            // wide then tries 600, 450 and 360, and keeps 5.
            int targetColumnWidth = portraitWidth / spanCount;
            int minDelta = Integer.MAX_VALUE;
            int lastDelta = minDelta;
            // pick the span count whose column width comes closest to the target width
            for (int factor = 0; factor < 9; factor++) {
                int div = spanCount + factor;
                int columnWidth = recyclerWidth / div;
                int currentDelta = Math.abs(columnWidth - targetColumnWidth);
                // Column width only shrinks as div grows, so once the delta rises above the
                // previous one the closest match has been passed and the loop stops.
                if (currentDelta < minDelta) {
                    targetSpanCount = div;
                    minDelta = currentDelta;
                } else if (currentDelta > lastDelta) {
                    break;
                }

                lastDelta = currentDelta;
            }
        }

        return targetSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // Goes through the override, so the field also takes the new count.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
