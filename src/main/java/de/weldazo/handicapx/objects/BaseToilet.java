package de.weldazo.handicapx.objects;

/**
 * Smaller form of a toilet record, holding only the fields listed below.
 */
public class BaseToilet {
    // fields for the smaller version of Toilet-Objects
    public String id;
    public String name;
    public boolean isPublic;
    public String latitude;
    public String longitude;
    public float avgRating;
    public String ratingCount;
}
