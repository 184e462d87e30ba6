/*
 * A FrameLayout whose height is measured under the same constraints as its width, giving square
 * cells when the width is fixed.
 */
package de.weldazo.handicapx.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec twice means an exact width of 300 px yields 300 × 300; under
        // looser specs the height gets the same limit as the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
