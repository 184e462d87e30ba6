/*
 * Converts opening-hour ranges written as "HH:mm-HH:mm" and server timestamps between text and
 * Date. openHourFormat uses the device's default time zone, dateTimeFormat is fixed to UTC, and
 * both are static instances shared across calls.
 */
package de.weldazo.handicapx.util;

import android.content.Context;

import de.weldazo.handicapx.R;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.OpenHourSection;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	private static final SimpleDateFormat openHourFormat = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static {
		dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static OpenHourSection createOpenHourSectionFromString(String s) {
		// Exactly one "-" is needed: "08:00-18:30" gives open and close times, while
		// "08:00-12:00-14:00", "08:00-" or an unparsable part give null.
		if (!s.contains("-")) {
			return null;
		}

		String[] parts = s.split("-");
		if (parts.length != 2) {
			return null;
		}

		try {
			OpenHourSection sec = new OpenHourSection();
			sec.open = openHourFormat.parse(parts[0]);
			sec.close = openHourFormat.parse(parts[1]);
			return sec;
		} catch (ParseException e) {
			Log.l(Log.L.DEBUG, "Incorrect open hour format", e, parts[0], parts[1]);

			return null;
		}
	}

	public static String creationDateToString(String dateTimeString) {
		// Reads a UTC "yyyy-MM-dd HH:mm:ss" stamp and renders it in the device's locale and time
		// zone; unparsable text comes back unchanged.
		try {
			Date date = dateTimeFormat.parse(dateTimeString);
			return DateFormat.getDateTimeInstance().format(date);
		} catch (ParseException e) {
			return dateTimeString;
		}
	}

	public static String openHourSectionToString(OpenHourSection sec) {
		return openHourFormat.format(sec.open) + "-" + openHourFormat.format(sec.close);
	}

	public static String timeToString(Date date) {
		return openHourFormat.format(date);
	}

	public static String openHourSectionToString(OpenHourSection item, Context context) {
		// Unlike the overload above, the two HH:mm times are placed into a string resource rather
		// than joined with "-".
		return context.getResources().getString(R.string.lbl_open_hour_section, DateUtil.timeToString(item.open),
				DateUtil.timeToString(item.close));
	}

}
