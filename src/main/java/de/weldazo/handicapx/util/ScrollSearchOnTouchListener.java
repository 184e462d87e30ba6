/*
 * A touch listener that shows or hides a given view depending on how far the finger has moved
 * vertically since it went down.
 */
package de.weldazo.handicapx.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class ScrollSearchOnTouchListener implements View.OnTouchListener {

    private float mStartY;
    private final View view;

    public ScrollSearchOnTouchListener(Context context, final View view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = y - mStartY;
                // The threshold is the view's own height: with a height of 100, moving 150 down
                // shows it, moving 150 up hides it, and anything within 100 changes nothing.
                if (deltaY > this.view.getHeight()) {
                    view.setVisibility(View.VISIBLE);
                    view.animate().setDuration(200);
                } else if (deltaY * -1 > this.view.getHeight()) {
                    view.setVisibility(View.GONE);
                    view.animate().setDuration(200);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }

        // Returning false leaves the event unconsumed, so the touched view still handles its own
        // scrolling.
        return false;
    }
}
