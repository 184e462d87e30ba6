/*
 * Holds references to the flag image and the name and count text views of one country row.
 */
package de.weldazo.handicapx.util.viewholder;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import de.weldazo.handicapx.util.HandicapXAsyncTask;

public class CountryItemHolder {
	public ImageView flagImage;
	public TextView countryName;
	public TextView count;
	/**
	 * Task typed to take String inputs and yield a Drawable, stored with the row's views.
	 */
	public HandicapXAsyncTask<String, Void, Drawable> loadImageTask;
}
