/*
 * Holds one day's opening hours, parsed from a stored string, and answers whether the place is
 * open right now. prepareFromString first matches the string against the fixed markers of
 * OpenHourState. Only when none matches does it try to read comma-separated time ranges through
 * DateUtil, switching to HOUR_SECTIONS if every range parses. toString writes the day back as the
 * raw text, a marker or the joined sections. isOpenNow decides from the state and, for
 * HOUR_SECTIONS, from the sorted sections. deepCopy gives an independent copy, which
 * WeeklyOpenHours.clone relies on.
 */
package de.weldazo.handicapx.objects;

import de.weldazo.handicapx.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

public class DailyOpenHours {

    /**
     * ERROR_STATE and HOUR_SECTIONS have no marker, so fromString never matches them by text.
     * ERROR_STATE is its fallback, and tryParseOpenHours sets HOUR_SECTIONS.
     */
    public static enum OpenHourState {
        CLOSED("@@@"),
        UNKNOWN("???"),
        EVENTBASED("+++"),
        ALL_DAY(""),
        ERROR_STATE(null),
        HOUR_SECTIONS(null);

        private final String state;

        OpenHourState(String s) {
            state = s;
        }

        /**
         * Scans all constants in declaration order, and the first exact, case-sensitive match
         * wins.
         */
        public static OpenHourState fromString(String state) {
            for(OpenHourState ohs : OpenHourState.values()) {
                if(ohs.state != null && ohs.state.equals(state)) {
                    return ohs;
                }
            }
            // Any text that is not an exact marker, such as a list of time ranges, ends here so
            // prepareFromString can try to parse it.
            return ERROR_STATE;
        }
    }

    /**
     * A new day starts as UNKNOWN, which isOpenNow reports as not open.
     */
    public OpenHourState state = OpenHourState.UNKNOWN;
    /**
     * The TreeSet keeps sections sorted by OpenHourSection.compareTo (open time, then close time)
     * and drops a section equal to one already present.
     */
    public TreeSet<OpenHourSection> openHours = new TreeSet<>();

    /**
     * Keeps the last raw input so toString can return it unchanged while the state is ERROR_STATE.
     */
    public String detailSaver = "";


    /**
     * Sets state from the given text but does not clear openHours, so sections from an earlier
     * call on the same object remain.
     */
    public void prepareFromString(String s) {
        detailSaver = s;
        state = OpenHourState.fromString(s);
        if(state == OpenHourState.ERROR_STATE) {
            // tries to parse the string s for given hours
            tryParseOpenHours(s);
        }
    }

    /**
     * On any failure the state stays ERROR_STATE, so toString falls back to the raw string. For
     * example, "15:00-16:00, 19:00-21:00" loses its spaces and splits into two ranges. If DateUtil
     * parses both, the day is left with two sections and HOUR_SECTIONS.
     */
    private void tryParseOpenHours(String s) {
        // 15:00-16:00, 19:00-21:00 --> 15:00-16:00,19:00-21:00
        s = s.replace(" ", "");
        if(!s.contains(",")) {
            OpenHourSection section = DateUtil.createOpenHourSectionFromString(s);
            if(section == null) {
                return;
            }
            openHours.add(section);
        } else {
            // String.split drops trailing empty pieces, so "15:00-16:00," yields one piece, while
            // an empty piece between two commas is still passed to DateUtil.
            String[] array = s.split(",");
            for (String string : array) {
                OpenHourSection section = DateUtil.createOpenHourSectionFromString(string);
                if (section == null) {
                    // parsing didnt work for one of the sections
                    openHours.clear();
                    return;
                }
                openHours.add(section);
            }
            // a string of commas only gives no sections at all
            if (openHours.isEmpty()) {
                return;
            }
        }
        // Reached only when at least one section parsed and none failed.
        state = OpenHourState.HOUR_SECTIONS;
    }

    /**
     * Copies each section one by one because OpenHourSection holds mutable Date objects. The state
     * and detailSaver values cannot change, so they are shared.
     */
    public DailyOpenHours deepCopy() {
        DailyOpenHours doh = new DailyOpenHours();
        doh.state = state;
        doh.detailSaver = detailSaver;
        for(OpenHourSection ohs : openHours) {
            doh.openHours.add(ohs.deepCopy());
        }
        return doh;
    }

    /**
     * Returns the raw text for ERROR_STATE, the marker for the other fixed states, or each
     * section's toString joined by commas in sorted order.
     */
    public String toString() {
        if(state == OpenHourState.ERROR_STATE) {
            return detailSaver;
        }
        if(state != OpenHourState.HOUR_SECTIONS) {
            return state.state;
        }
        // The hours dialog can set HOUR_SECTIONS without adding a section; such a day has no known
        // hours.
        if(openHours.isEmpty()) {
            return OpenHourState.UNKNOWN.state;
        }
        StringBuilder sb = new StringBuilder();
        for(OpenHourSection ohs : openHours) {
            sb.append(ohs.toString()).append(",");
        }
        // Removes the trailing comma.
        sb.deleteCharAt(sb.lastIndexOf(","));
        return sb.toString();
    }

    /**
     * Fixed states decide alone: ALL_DAY and EVENTBASED count as open, while CLOSED, UNKNOWN and
     * ERROR_STATE count as closed. For HOUR_SECTIONS one matching section is enough. The boxed
     * result is never null.
     */
    public Boolean isOpenNow() {
        Date now = new Date(); // every call of now() is automatically the actual date

        if(state == OpenHourState.ALL_DAY) {
            return true;
        }

        if(state == OpenHourState.CLOSED) {
            return false;
        }

        if(state == OpenHourState.EVENTBASED) {
            return true;
        }

        if(state == OpenHourState.HOUR_SECTIONS) {
            // An empty section set falls through to false.
            for(OpenHourSection openHourSection : openHours) {
                if(isNowWithinSection(now, openHourSection)) {
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Compares minutes since midnight only, so the calendar dates stored in open and close are
     * ignored; open is inclusive and close exclusive. For example, 15:00-16:00 gives 900 to 960,
     * so 15:59 (959) is inside and 16:00 (960) is not. All three Calendars use the default time
     * zone.
     */
    private boolean isNowWithinSection(Date now, OpenHourSection section) {
        Calendar calNow = Calendar.getInstance();
        calNow.setTime(now);

        Calendar calOpen = Calendar.getInstance();
        calOpen.setTime(section.open);

        Calendar calClose = Calendar.getInstance();
        calClose.setTime(section.close);

        // separates hours and minutes
        int nowInMinutes = calNow.get(Calendar.HOUR_OF_DAY) * 60 + calNow.get(Calendar.MINUTE);
        int openInMinutes = calOpen.get(Calendar.HOUR_OF_DAY) * 60 + calOpen.get(Calendar.MINUTE);
        int closeInMinutes = calClose.get(Calendar.HOUR_OF_DAY) * 60 + calClose.get(Calendar.MINUTE);

        return nowInMinutes >= openInMinutes && nowInMinutes < closeInMinutes;
    }
}
