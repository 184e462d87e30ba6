/*
 * Holds a country's id, image name, name and toilet count as text. Like City, it sorts
 * case-sensitively by name and prints "name:count".
 */
package de.weldazo.handicapx.objects;

public class Country implements Comparable<Country> {
    public static final String NO_FLAG_FOUND = "NO_FLAG_FOUND";

    public long id;
    public String imageName;
    public String name;
    public String toiletCount;

    @Override
    public int compareTo(Country another) {
        return name.compareTo(another.name);
    }

    public String toString() {
        return name + ":" + toiletCount;
    }
}
