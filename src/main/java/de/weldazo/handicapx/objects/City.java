/*
 * Holds a city name and its toilet count as text. It sorts by name in case-sensitive String order
 * and prints "name:count", for example "Bonn:4".
 */
package de.weldazo.handicapx.objects;

public class City implements Comparable<City> {
    public String name;
    public String toiletCount;

    @Override
    public int compareTo(City another) {
        return name.compareTo(another.name);
    }

    public String toString() {
        return name + ":" + toiletCount;
    }
}
