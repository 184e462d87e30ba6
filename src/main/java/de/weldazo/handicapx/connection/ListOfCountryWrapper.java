/*
 * Holds a list of countries under the field name array, so an object with that key can be mapped
 * onto it.
 */
package de.weldazo.handicapx.connection;

import de.weldazo.handicapx.objects.Country;

import java.util.List;

public class ListOfCountryWrapper {
  public List<Country> array;
}
