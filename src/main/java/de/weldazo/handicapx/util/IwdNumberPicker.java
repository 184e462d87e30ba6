/*
 * A compound view for choosing a value from min to max in fixed steps, shown either as a wheel
 * picker or as a two-digit text. The wheel works only on indices from 0 up, so every read or write
 * converts with value = index * stepSize + min and index = (value - min) / stepSize. init reads
 * range, step and start value from XML attributes, fills the wheel's labels, then wires the change
 * and click handling. showNumberPicker switches which of the two inner views is visible.
 */
package de.weldazo.handicapx.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.weldazo.handicapx.R;

public class IwdNumberPicker extends FrameLayout {

    private NumberPicker numberPicker;
    private TextView textView;

    /**
     * Distance between neighbouring values; it must not be zero, since it divides in every
     * value-to-index conversion.
     */
    private int stepSize = 1;
    private int min = 0;
    private int max = 100;
    /**
     * Outside listener that gets real values rather than wheel indices; it stays null until
     * something assigns it, and then nothing is forwarded.
     */
    private OnValueChangeListener onValueChangedListener;


    public IwdNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IwdNumberPicker(Context context) {
        this(context, null);
    }

    public interface OnValueChangeListener extends NumberPicker.OnValueChangeListener {}

    /**
     * Turns the picker index back into a value, e.g. index 3 with stepSize 5 and min 0 gives 15.
     */
    public int getValue() {
        return numberPicker.getValue() * stepSize + min;
    }

    private void init(final Context context, final AttributeSet attrs) {
        // Attaches the inflated layout to this view, so the findViewById calls below can find the
        // inner picker and text.
        LayoutInflater.from(context).inflate(R.layout.iwd_number_picker, this, true);

        numberPicker = findViewById(R.id.np_time_value);
        textView = findViewById(R.id.tv_show_time_value);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.IwdNumberPicker,
                0, 0);

        int minutes;
        int maxMinutes;
        int currentValue;
        try {
            // min is given the same attribute as minutes, so the index conversions subtract the
            // configured lower bound.
            minutes = min = a.getInt(R.styleable.IwdNumberPicker_minutes, 0);
            maxMinutes = max = a.getInt(R.styleable.IwdNumberPicker_maxMinutes, 100);
            currentValue = a.getInt(R.styleable.IwdNumberPicker_currentValue, 50);
            stepSize = a.getInt(R.styleable.IwdNumberPicker_stepSize, 1);

            // Runs inside the try because it needs min, max and stepSize already read from the
            // attributes.
            setPickerValues();
        } finally {
            a.recycle();
        }

        // since the numberPicker needs steps corrected minutes we have to recalculate them
        numberPicker.setMinValue((minutes - min) / stepSize);
        // For example maxMinutes 60, min 0 and step 5 give a top index of 12.
        numberPicker.setMaxValue((maxMinutes - min) / stepSize);
        // Integer division rounds down, so a start value of 52 with step 5 and min 0 selects index
        // 10, labelled 50.
        numberPicker.setValue((currentValue - min) / stepSize);

        // Formats each index as its value, so index 3 with step 5 and min 10 renders "25".
        numberPicker.setFormatter(value -> String.format("%02d", value * stepSize + min));
        numberPicker.invalidate();

        numberPicker.setOnValueChangedListener(this::onInternalValueChanged);
        // Maps the new index back to a value for the text, e.g. index 2 with step 5 and min 10
        // shows "20".
        numberPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            textView.setText(String.format("%02d", newVal * stepSize + min));
        });

        // Makes the whole view clickable while the wheel is hidden, so a tap can reveal it.
        updateClickListener();
    }

    private void setPickerValues() {
        // One label per step including both ends, e.g. min 0, max 60, step 5 gives 13 labels from
        // "00" to "60".
        final int size = ((max - min) / stepSize) + 1;
        final String[] pickerValues = new String[size];
        for (int i = 0; i < size; i++) {
            // "%02d" pads to two digits, so 5 becomes "05", while 100 keeps all three digits.
            pickerValues[i] = String.format("%02d", min + i * stepSize);
        }
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(size - 1);
        numberPicker.setDisplayedValues(pickerValues);
    }

    /**
     * Converts both indices to real values before updating the text and notifying, so listeners
     * never see raw indices.
     */
    private void onInternalValueChanged(NumberPicker picker, int oldVal, int newVal) {
        // map the actual minute values to the actual values of the value list
        oldVal = oldVal * stepSize + min;
        newVal = newVal * stepSize + min;
        updateTextView(newVal);
        final OnValueChangeListener listener = onValueChangedListener;
        if (listener != null) {
            listener.onValueChange(picker, oldVal, newVal);
        }
    }

    public void setValue(final int value) {

        if (value < min || value > max) {
            throw new IllegalArgumentException(
                    String.format(
                            "Value(%d) not in range min(%d) to max(%d)",
                            value,
                            min,
                            max
                    )
            );
        }

        // Values between steps round down, e.g. 17 with step 5 and min 0 selects index 3 (labelled
        // 15), while the text view still shows 17.
        final int index = (value - min) / stepSize;

        numberPicker.setValue(index);
        updateTextView(value);
    }

    private void updateTextView(final int value) {
        textView.setText(String.format("%02d", value));
    }

    private void updateClickListener() {
        // Clickable only while the wheel is hidden; when it is visible the click listener is
        // cleared.
        final boolean isVisible = numberPicker.getVisibility() == View.VISIBLE;
        setClickable(!isVisible);
        if (!isVisible) {
            setOnClickListener(v -> showNumberPicker(true));
        } else {
            setOnClickListener(null);
        }
    }

    public void showNumberPicker(final boolean show) {
        setViewVisibility(show);
    }

    private void setViewVisibility(final boolean show) {
        if (show) {
            numberPicker.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            setClickable(false);
        } else {
            numberPicker.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            setClickable(true);
        }
    }

    /**
     * Changes made directly on the returned picker use indices and skip the value mapping done by
     * this view.
     */
    public NumberPicker getNumberPicker() {
        return numberPicker;
    }

    public TextView getTextView() {
        return textView;
    }
}
