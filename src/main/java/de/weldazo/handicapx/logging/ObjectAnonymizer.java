/*
 * Turns log arguments into tagged strings for logcat lines. The Object overload checks the runtime
 * type and hands off to the matching typed overload. Cities and countries show only their name,
 * strings and coordinates appear in full, and any other type, or null, gives an empty string.
 */
package de.weldazo.handicapx.logging;

import com.google.android.gms.maps.model.LatLng;

import de.weldazo.handicapx.objects.City;
import de.weldazo.handicapx.objects.Country;

public final class ObjectAnonymizer {
    /**
     * Each cast picks a typed overload at compile time, so the checks do not loop back into this
     * method. A null object fails every instanceof check and yields "".
     */
    public static String anonymize(Object object){
        if(object instanceof City){
            return anonymize((City)object);
        } else if(object instanceof String){
            return anonymize((String) object);
        } else if(object instanceof LatLng){
            return anonymize((LatLng) object);
        } else if(object instanceof Country){
            return anonymize((Country) object);
        }
        return "";
    }

    public static String anonymize(City city){
        return "City:<"+city.name+">";
    }

    public static String anonymize(String s){
        return "String:<"+s+">";
    }

    public static String anonymize(LatLng latLng){
        return "LatLng:<"+latLng.toString()+">";
    }

    public static String anonymize(Country country){
        return "Country:<"+country.name+">";
    }
}
