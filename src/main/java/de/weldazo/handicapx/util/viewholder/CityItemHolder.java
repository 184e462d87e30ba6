/*
 * Holds references to the two text views of one city row.
 */
package de.weldazo.handicapx.util.viewholder;

import android.widget.TextView;

public class CityItemHolder {
	public TextView cityName;
	public TextView count;
}
