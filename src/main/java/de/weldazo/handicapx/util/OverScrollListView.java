/*
 * A ListView that reports, on each over-scroll callback, whether the list is over-scrolling past
 * its first row to every registered listener. Listeners are only added, never removed, and each is
 * called in the order it was added.
 */
package de.weldazo.handicapx.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class OverScrollListView extends ListView {

    private List<OnOverScrollListener> onOverScrollListeners = new ArrayList<>();

    public interface OnOverScrollListener {
        void isOverScrolling(boolean isOverScrolling);
    }

    public OverScrollListView(Context context) {
        super(context);
    }

    public OverScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OverScrollListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // if we reached the top and this is an overscroll the list is overscrolling
        final boolean isOverscrolling = clampedY && getChildCount() > 0 && getChildAt(0).getTop() != 0;

        // Each callback notifies every listener, so false is sent as well whenever the scroll is
        // not clamped, the list is empty or the first row sits at top 0.
        for (OnOverScrollListener onOverScrollListener : onOverScrollListeners) {
            onOverScrollListener.isOverScrolling(isOverscrolling);
        }
    }

    /**
     * Duplicates are kept and called twice; a null listener would fail inside the notification
     * loop.
     */
    public void addOnOverScrollListener(final OnOverScrollListener onOverScrollListener) {
        this.onOverScrollListeners.add(onOverScrollListener);
    }
}
