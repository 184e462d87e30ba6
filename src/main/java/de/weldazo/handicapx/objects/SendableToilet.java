/*
 * Flattens a Toilet into plain values for the database: booleans and ExtBoolean values become
 * numbers, and each day's opening hours become text. fromToilet builds it from a Toilet and copies
 * the string references as they are.
 */
package de.weldazo.handicapx.objects;

/**
 * SendableToiletObject is the same as ToiletObject with additional fields for the DB
 */
public class SendableToilet {
    /**
     * New instances start with id "-1" until fromToilet copies the Toilet's id.
     */
    public String id = "-1";
    public String name;
    public String description;
    public int isPublic;
    public String latitude;
    public String longitude;

    public String LOCALE;
    public String FEATURE_NAME;
    public double addressLatitude;
    public double addressLongitude;
    public String MAX_ADDRESS_LINE_INDEX;
    public String ADMIN_AREA;
    public String SUB_ADMIN_AREA;
    public String PREMISES;
    public String SUB_LOCALITY;
    public String SUB_THOROUGHFARE;
    public String PHONE;
    public String URL;

    public String city;
    public String country;
    public boolean redactionCheck;
    public String postcode;
    public String street;
    public String addressLines;
    public String countryCode;

    public String open_mo;
    public String open_di;
    public String open_mi;
    public String open_do;
    public String open_fr;
    public String open_sa;
    public String open_so;

    public int isEuroKeyRequired;
    public int emergencyCallAvailable;
    public int automaticDoor;
    public int electricWheelChair;

    public boolean toBeDeleted = false;

    /**
     * Expects origin.openHours and its seven days to be non-null, and the four ExtBoolean fields
     * to be set, since each one is dereferenced. deleteRequested is passed through to toBeDeleted.
     */
    public static SendableToilet fromToilet(Toilet origin, boolean deleteRequested) {
        SendableToilet st = new SendableToilet();
        st.id = origin.id;
        st.name =  origin.name;
        st.description =  origin.description;
        // Stored as 1 for true and 0 for false.
        st.isPublic = origin.isPublic ?  1 :  0;
        st.latitude =  origin.latitude;
        st.longitude =  origin.longitude;

        st.city =  origin.city;
        st.country =  origin.country;
        st.redactionCheck = origin.redactionCheck;
        st.postcode =  origin.postcode;
        st.street =  origin.street;
        st.addressLines =  origin.addressLines;
        st.countryCode =  origin.countryCode;

        // ExtBoolean.toInteger maps TRUE to 1, FALSE to 0 and UNKNOWN to 2.
        st.automaticDoor =  origin.automaticDoor.toInteger();
        st.electricWheelChair =  origin.electricWheelChair.toInteger();
        st.emergencyCallAvailable =  origin.emergencyCallAvailable.toInteger();
        st.isEuroKeyRequired =  origin.isEuroKeyRequired.toInteger();

        // Each day goes through DailyOpenHours.toString, giving the raw text of an unparsed day, a
        // state marker or comma-joined sections; monday fills open_mo.
        st.open_mo =  origin.openHours.monday.toString();
        st.open_di =  origin.openHours.tuesday.toString();
        st.open_mi =  origin.openHours.wednesday.toString();
        st.open_do =  origin.openHours.thursday.toString();
        st.open_fr =  origin.openHours.friday.toString();
        st.open_sa =  origin.openHours.saturday.toString();
        st.open_so =  origin.openHours.sunday.toString();

        st.toBeDeleted = deleteRequested;
        return st;
    }

}
