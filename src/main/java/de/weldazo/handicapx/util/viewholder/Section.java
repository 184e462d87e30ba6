package de.weldazo.handicapx.util.viewholder;

public class Section {
	public int position;  //the position of the street name within the adapterView (where we need to display it)
	public int index;     //the index within our full list of street names
	public char toChar;

	/**
	 * Only toChar is used, as a one-character string; position and index are left out.
	 */
	public String toString(){
		return Character.toString(toChar);
	}
}
