/*
 * Plain stand-in for the Android support library's RecyclerView, which no package registry
 * serves and which would outgrow its one caller, ColumnGridLayoutManager. It only holds a
 * LayoutManager and tells it when the view is attached to and detached from a window.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class RecyclerView extends View {
    private final Recycler recycler = new Recycler();
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        // Unlike the library, a manager set while already attached gets no onAttachedToWindow
        // call.
        this.layoutManager = layoutManager;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutManager != null) {
            layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutManager != null) {
            layoutManager.onDetachedFromWindow(this, recycler);
        }
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public static final class Recycler {
    }
}
