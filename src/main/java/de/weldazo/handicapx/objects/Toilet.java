/*
 * A toilet's full record, grouping location, address, four ExtBoolean features, a WeeklyOpenHours
 * and a ToiletRating. prepare creates a new record marked by TOILET_ID_NEW. clone produces a copy
 * whose opening hours and rating can be edited without touching the source. isOpenNow asks the
 * weekly hours about the current moment, and SendableToilet.fromToilet turns the record into its
 * flat form.
 */
package de.weldazo.handicapx.objects;

/**
 * ToiletObject holds all informations of a given toilet. This includes all ratings, opening
 * hours, addresses and goodies
 */
public class Toilet {

    /**
     * Id that prepare() assigns to a newly created Toilet.
     */
    public static final String TOILET_ID_NEW = "NEW";

    public String id;
    public String country;

    public String city;

    public boolean isPublic;
    public String postcode;
    public String latitude;
    public String longitude;
    public String name;
    public String description;
    public String street;

    public String dateCreated;


    /**
     * These stay null until set, and SendableToilet.fromToilet requires all four.
     */
    public ExtBoolean isEuroKeyRequired;
    public ExtBoolean emergencyCallAvailable;
    public ExtBoolean automaticDoor;
    public ExtBoolean electricWheelChair;

    /**
     * Every day starts as UNKNOWN, so a new toilet reports as not open.
     */
    public WeeklyOpenHours openHours = new WeeklyOpenHours();

    /* rating that can be set for a toilet */
    public ToiletRating rating = new ToiletRating();
    public float avgRating;
    public String ratingCount;


    public boolean redactionCheck;
    public String dateEdited;
    public String addressLines;
    public String countryCode;

    /**
     * Strings and enum constants are shared because neither can change. openHours and rating are
     * copied in depth, so edits on the copy stay local. A null openHours stays null, while a null
     * rating is replaced by a new, empty ToiletRating.
     */
    public Toilet clone() {
        Toilet to = new Toilet();
            to.country = country;
            to.city = city;
            to.postcode = postcode;
            to.street = street;
            to.id = id;
            to.latitude = latitude;
            to.longitude = longitude;
            to.name = name;
            to.isPublic = isPublic;
            to.description = description;
            to.isEuroKeyRequired = isEuroKeyRequired;
            to.emergencyCallAvailable = emergencyCallAvailable;
            to.automaticDoor = automaticDoor;
            to.electricWheelChair = electricWheelChair;
            if(openHours == null) {
                to.openHours = null;
            } else {
                to.openHours = openHours.clone();
            }
            if(rating == null) {
                to.rating = new ToiletRating();
            } else {
                to.rating = rating.clone();
            }
            to.dateCreated = dateCreated;
            to.redactionCheck = redactionCheck;
            to.dateEdited = dateEdited;
            to.addressLines = addressLines;
            to.countryCode = countryCode;
        return to;
    }

    public static Toilet prepare() {
        Toilet t = new Toilet();
        t.id = TOILET_ID_NEW;
        return t;
    }

    /**
     * One constant per detail field, including one per weekday for times and one per rating
     * category.
     */
    public static enum ToiletDetails {
        ID, NAME, PUBLIC, ADDRESS_LINES, LATITUDE, LONGITUDE,
        TIME_MON, TIME_TUE, TIME_WED, TIME_THU, TIME_FRI, TIME_SAT, TIME_SUN,
        EUROKEY, EMERGENCY, AUTODOOR, E_WHEEL_CHAIR, DESCRIPTION, DATE_CREATED, REDACTION_CHECK,
        RATING_ACCESSIBILITY, RATING_CLEANLINESS, RATING_EQUIPMENT, RATING_FINDABILITY,
        RATING_COUNT, RATING_AVG, DATE_EDITED
    }

    /**
     * Returns whether this toilet is open at the moment of the method call,
     * based on today's open hours.
     */
    public boolean isOpenNow() {
        // Delegates to the weekly hours, which pick today's entry, so openHours must be non-null.
        return openHours.isOpenNow();
    }
}
