/*
 * Holds one DailyOpenHours per weekday and answers whether the place is open now by choosing
 * today's entry from the system calendar. clone copies every day in depth, so a copied Toilet can
 * be edited on its own.
 */
package de.weldazo.handicapx.objects;

import java.util.Calendar;

public class WeeklyOpenHours {
    /**
     * Each day starts in the UNKNOWN state, which counts as not open.
     */
    public DailyOpenHours monday = new DailyOpenHours();
    public DailyOpenHours tuesday = new DailyOpenHours();
    public DailyOpenHours wednesday = new DailyOpenHours();
    public DailyOpenHours thursday = new DailyOpenHours();
    public DailyOpenHours friday = new DailyOpenHours();
    public DailyOpenHours saturday = new DailyOpenHours();
    public DailyOpenHours sunday = new DailyOpenHours();

    public WeeklyOpenHours clone() {
        WeeklyOpenHours woh = new WeeklyOpenHours();
        woh.monday = monday.deepCopy();
        woh.tuesday = tuesday.deepCopy();
        woh.wednesday = wednesday.deepCopy();
        woh.thursday = thursday.deepCopy();
        woh.friday =  friday.deepCopy();
        woh.saturday = saturday.deepCopy();
        woh.sunday = sunday.deepCopy();
        return woh;
    }

    public Boolean isOpenNow() {
        // Calendar.getInstance uses the default time zone and locale, so "today" follows the
        // system clock.
        Calendar cal = Calendar.getInstance();
        DailyOpenHours doh = getTodayOpenHours(cal.get(Calendar.DAY_OF_WEEK));
        if(doh != null) {
            return doh.isOpenNow();
        }

        return false;
    }

    /**
     * Maps Calendar's DAY_OF_WEEK constants (SUNDAY is 1, SATURDAY is 7) to the fields; any other
     * value yields null, which isOpenNow treats as closed.
     */
    private DailyOpenHours getTodayOpenHours(int dayOfWeek) {
        switch(dayOfWeek) {
            case(Calendar.MONDAY):
                return monday;

            case(Calendar.TUESDAY):
                return tuesday;

            case(Calendar.WEDNESDAY):
                return wednesday;

            case(Calendar.THURSDAY):
                return thursday;

            case(Calendar.FRIDAY):
                return friday;

            case(Calendar.SATURDAY):
                return saturday;

            case(Calendar.SUNDAY):
                return sunday;
        }

        return null;
    }
}
