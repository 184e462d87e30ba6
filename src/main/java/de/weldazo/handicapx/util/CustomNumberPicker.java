/*
 * A plus/minus control that steps an integer through an inclusive min..max range and wraps at
 * either end. Bounds, step, start value and zero padding come from XML attributes. Each click or
 * setValue call redraws the text and reports the old and new value to the optional listener.
 */
package de.weldazo.handicapx.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.weldazo.handicapx.R;

public class CustomNumberPicker extends LinearLayout implements View.OnClickListener {

	private int steps = 1;
	private View plus;
	private View minus;
	private TextView textView;
	private int current;
	private int max = 99;
	private int min = 0;
	private String base;
	private OnValueChangedListener onValueChangedListener;

	public CustomNumberPicker(Context context) {
		this(context, null);
	}

	public CustomNumberPicker(Context context,AttributeSet attrs) {
		super(context, attrs);
		View v = LayoutInflater.from(context).inflate(R.layout.custom_numberpicker, this, true);
		this.plus = v.findViewById(R.id.plus);
		this.plus.setOnClickListener(this);

		this.minus = v.findViewById(R.id.minus);
		this.minus.setOnClickListener(this);

		// maxMinutes sets max and minutes sets min; currentValue defaults to min.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomNumberPicker, 0, 0);
		this.steps = a.getInt(R.styleable.CustomNumberPicker_stepSize, 1);
		this.max = a.getInt(R.styleable.CustomNumberPicker_maxMinutes, 99);
		this.min = a.getInt(R.styleable.CustomNumberPicker_minutes,0);
		this.current = a.getInt(R.styleable.CustomNumberPicker_currentValue,min);
		boolean leading0 = a.getBoolean(R.styleable.CustomNumberPicker_leadingZeros,false);
		a.recycle();
		//This needs to get calculated only once to always get a fixed length
		int digitcount = Math.max(String.valueOf(max).length(), String.valueOf(min).length());
		this.base = leading0 ? "%0" : "%";
		this.base += digitcount + "d";
		this.textView = v.findViewById(R.id.text);
		setText();

	}

	private void setText(){
		this.textView.setText(String.format(this.base,this.current));
	}

	@Override
	public void onClick(View v) {
		int old = this.current;
		// Any clicked view other than plus counts as minus.
		if(v.getId() == R.id.plus){
			this.current+=this.steps;
		}else{
			this.current-=this.steps;
		}
		// Wrapping jumps to the opposite bound without carrying the rest. With min 0, max 59 and
		// step 5, plus from 57 reaches 62 and shows 0; minus from 0 reaches -5 and shows 59.
		if(this.current > this.max){
			this.current = this.min;
		}
		if(this.current < this.min){
			this.current = this.max;
		}
		setText();
		onValueChanged(old,this.current);
	}

	public void setButtonVisibility(final int visibility){
		this.minus.setVisibility(visibility);
		this.plus.setVisibility(visibility);
	}

	public void setValue(int value){
		// Bounds are inclusive; the listener is called even when value equals the current one.
		if(value > this.max || value < this.min){
			throw new IllegalArgumentException(String.format("Value(%d) not in range min(%d) to max(%d)",value,this.min,this.max));
		}
		int old = this.current;
		this.current = value;
		setText();
		onValueChanged(old,this.current);
	}

	private void onValueChanged(int oldValue,int newValue){
		if(this.onValueChangedListener != null){
			this.onValueChangedListener.onValueChanged(oldValue,newValue);
		}
	}

	public int getValue(){
		return this.current;
	}

	public interface OnValueChangedListener{
		void onValueChanged(int oldValue,int newValue);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener){
		this.onValueChangedListener = listener;
	}

}
