package de.weldazo.handicapx.objects;

/**
 * extended Boolean that is able to hold a third unknown value
 */
public enum ExtBoolean {
    TRUE, FALSE, UNKNOWN;

    /**
     * Only "0" and "1" map to FALSE and TRUE; null and every other string map to UNKNOWN.
     */
    public static ExtBoolean fromString(String value) {
        if("0".equals(value)) {
            return FALSE;
        } else if ("1".equals(value)) {
            return TRUE;
        } else {
            return UNKNOWN;
        }
    }

    public int toInteger() {
        // UNKNOWN is sent as 2.
        return this == TRUE ? 1 : this == FALSE ? 0 : 2;
    }

}
