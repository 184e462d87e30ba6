package de.weldazo.handicapx.util;

import com.google.gson.Gson;

/**
 * Alle Keys fuer die Intent-Extras, welche verwendet werden.
 * 
 */
public final class BundleKeys {

	/**
	 * Shared Gson instance for serialising objects into intent extras under these keys.
	 */
	public static final Gson GSON = new Gson();

	/** The label str. */
	public static final String LABEL_STR = "LABEL";

	/** The right button str. */
	public static final String RIGHT_BUTTON_STR = "RIGHT_BTN";

	/** The left button str. */
	public static final String LEFT_BUTTON_STR = "LEFT_BTN";

	public static final String LATITUDE = "LATITUDE";
	
	public static final String LONGITUDE = "LONGITUDE";
	
	public static final String COUNTRY_NAME = "COUNTRY_NAME";
	
	/**
	 * The name of the city.
	 */
	public static final String CITY_NAME = "CITY_NAME";
	
	/**
	 * For saving the ID of a toilet as string.
	 */
	public static final String TOILET_ID = "TOILET_ID";
	
	public static final String COUNTRIES = "COUNTRIES";
	
	public static final String CITIES = "CITIES";

	public static final String TOILET = "TOILET";
	
	public static final String TOILETS = "TOILETS";
	
	public static final String EDIT_MODE = "EDIT_MODE";
	
	/**
	 * Flag key naming a search by map rectangle rather than by city or country.
	 */
	public static final String BY_RECTANGLE = "BY_RECTANGLE";
}
