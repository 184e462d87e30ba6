/*
 * Orders toilets by straight-line distance from a given location and returns the closest few. Each
 * toilet's text coordinates are parsed into a Location, and entries that cannot be parsed sort
 * last.
 */
package de.weldazo.handicapx.util;

import android.location.Location;

import de.weldazo.handicapx.objects.Toilet;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class LocationUtils {
    /**
     * Returns an empty list when the location or the list is null; null entries are dropped, and a
     * negative limit makes Stream.limit throw.
     */
    public static List<Toilet> getNearestToilets(Location currentLocation, List<Toilet> toilets, int limit) {
        if (currentLocation == null || toilets == null) {
            return Collections.emptyList();
        }

        return toilets.stream()
                .filter(Objects::nonNull)
                .sorted((toilet1, toilet2) -> {
                    Location location1 = createLocationFromToilet(toilet1);
                    Location location2 = createLocationFromToilet(toilet2);
                    // A toilet without coordinates goes after every toilet with them.
                    if (location1 == null || location2 == null)
                        return Boolean.compare(location1 == null, location2 == null);
                    // For example, toilets 300 m and 100 m away compare as 1, putting the 100 m
                    // one first.
                    return compareDistances(currentLocation, location1, location2);
                })
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * Returns null when either coordinate is missing or not a number.
     */
    public static Location createLocationFromToilet(Toilet toilet) {
        if (toilet == null || toilet.latitude == null || toilet.longitude == null)
            return null;

        // The provider name stays empty because only the coordinates are used for distance.
        Location location = new Location("");
        try {
            location.setLatitude(Double.parseDouble(toilet.latitude));
            location.setLongitude(Double.parseDouble(toilet.longitude));
        } catch (NumberFormatException e) {
            return null;
        }
        return location;
    }

    public static int compareDistances(Location location, Location toilet1, Location toilet2) {
        if (location == null || toilet1 == null || toilet2 == null)
            return 0;
        // Compares distances in metres from Location.distanceTo; equal distances return 0 and keep
        // their stream order.
        return Float.compare(location.distanceTo(toilet1), location.distanceTo(toilet2));
    }

}
