/*
 * Autocomplete text field that runs its filter with empty text instead of the typed input and
 * turns a chosen android.location.Address into the text placed in the field.
 */
package de.weldazo.handicapx.util;

import android.content.Context;
import android.location.Address;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AddressAutoCompleteTextView extends AutoCompleteTextView {
	public AddressAutoCompleteTextView(Context context) {
		super(context);
	}

	public AddressAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddressAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AddressAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// The adapter's filter always receives "" as its constraint, whatever was typed.
		super.performFiltering("", keyCode);
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		String returnValue = "";
		if (selectedItem instanceof Address) {
			Address address = (Address) selectedItem;
			// getMaxAddressLineIndex is -1 when there are no lines. With two or more lines the
			// first two are joined by a space, with one line that line is used, and with none the
			// result is locality, a comma and the country code. Non-Address items give "".
			if (address.getMaxAddressLineIndex() >= 1) {
				returnValue = address.getAddressLine(0) + " " + address.getAddressLine(1);
			} else if (address.getMaxAddressLineIndex() >= 0) {
				returnValue = address.getAddressLine(0);
			} else {
				returnValue = address.getLocality() + "," + address.getCountryCode();
			}
		}
		return returnValue;
	}

}
