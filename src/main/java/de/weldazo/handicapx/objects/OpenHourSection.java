/*
 * One opening range of a day, stored as two Date values of which DailyOpenHours uses only the time
 * of day. equals and hashCode compare both values null-safely and agree with each other. compareTo
 * orders by open time, then close time, giving the TreeSet in DailyOpenHours its order.
 */
package de.weldazo.handicapx.objects;

import de.weldazo.handicapx.util.DateUtil;

import java.util.Date;

public class OpenHourSection implements Comparable<OpenHourSection> {
    public Date open;
    public Date close;

    public String toString() {
        return DateUtil.openHourSectionToString(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OpenHourSection that = (OpenHourSection) o;

        if (open != null ? !open.equals(that.open) : that.open != null) return false;
        return !(close != null ? !close.equals(that.close) : that.close != null);
    }

    @Override
    public int hashCode() {
        int result = open != null ? open.hashCode() : 0;
        result = 31 * result + (close != null ? close.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(OpenHourSection another) {
        if(open.compareTo(another.open) == 0) {
            return close.compareTo(another.close);
        }
        return open.compareTo(another.open);
    }

    /**
     * New Date objects keep the copy independent; both fields must be non-null.
     */
    public OpenHourSection deepCopy() {
        OpenHourSection ohs = new OpenHourSection();
        ohs.open = new Date(open.getTime());
        ohs.close = new Date(close.getTime());
        return ohs;
    }
}
