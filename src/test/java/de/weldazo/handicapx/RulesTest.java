/*
 * Checks the rules the app's classes keep on their own, without any screen: filter matching, daily
 * open hours, open-now checks, date formatting, ordering of the nearest toilets, the view model's
 * free-version limit and subscription expiry, stored filters and redeem codes, log anonymizing,
 * crash toast settings, the number picker's range and reading XML arrays. Each test builds its
 * inputs directly, mostly with the small helpers toilet, days and hours. It then asserts on return
 * values, or on the state the classes leave in the "HandicapXPrefs" preferences. That file is
 * cleared before every test, so a subscription or filter stored by one test cannot change the
 * next.
 */
package de.weldazo.handicapx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.location.Location;
import android.util.Xml;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.maps.model.LatLng;

import de.weldazo.handicapx.logging.ObjectAnonymizer;
import de.weldazo.handicapx.objects.City;
import de.weldazo.handicapx.objects.Country;
import de.weldazo.handicapx.objects.DailyOpenHours;
import de.weldazo.handicapx.objects.DailyOpenHours.OpenHourState;
import de.weldazo.handicapx.objects.ExtBoolean;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.objects.ToiletFilter;
import de.weldazo.handicapx.util.DateUtil;
import de.weldazo.handicapx.util.IwdNumberPicker;
import de.weldazo.handicapx.util.LocationUtils;
import de.weldazo.handicapx.util.XmlUtils;

import org.acra.config.ToastConfiguration;
import org.acra.config.ToastConfigurationBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules the jobs rest on, each group through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Runs before every test. purchasesSetExpiryPerProduct expects no subscription to be stored
     * once renewal stops, and the redeem-code checks expect no code at first, so each test has to
     * start from an empty preferences file.
     */
    @Before
    public void clearPreferences() {
        // commit writes synchronously, so the file is already empty when the test body runs; apply
        // could still be writing at that point.
        RuntimeEnvironment.getApplication().getSharedPreferences("HandicapXPrefs", Context.MODE_PRIVATE)
                .edit().clear().commit();
    }

    /**
     * Builds a toilet whose four feature flags all hold the same ExtBoolean, so a single value
     * decides every feature filter at once. The coordinates are stored as strings, as the Toilet
     * fields require, so 52.53 becomes "52.53".
     */
    static Toilet toilet(String id, boolean isPublic, ExtBoolean feature, double lat, double lng) {
        Toilet t = new Toilet();
        t.id = id;
        t.isPublic = isPublic;
        // A chained assignment gives all four fields the same value.
        t.isEuroKeyRequired = t.automaticDoor = t.electricWheelChair = t.emergencyCallAvailable = feature;
        t.latitude = String.valueOf(lat);
        t.longitude = String.valueOf(lng);
        return t;
    }

    @Test
    public void filtersMatchByTheirFlags() {
        // Every feature is TRUE on pub, FALSE on nonPub and UNKNOWN on unknown; each filter below
        // is checked against these three toilets.
        Toilet pub = toilet("1", true, ExtBoolean.TRUE, 0, 0);
        Toilet nonPub = toilet("2", false, ExtBoolean.FALSE, 0, 0);
        Toilet unknown = toilet("3", false, ExtBoolean.UNKNOWN, 0, 0);

        // Going by the assertions, the two flags mean "keep public" and "keep non-public"; with
        // both set, both kinds of toilet pass.
        ToiletFilter onlyPublic = new ToiletFilter.PublicToiletFilter(true, false);
        ToiletFilter onlyNonPublic = new ToiletFilter.PublicToiletFilter(false, true);
        ToiletFilter both = new ToiletFilter.PublicToiletFilter(true, true);
        assertTrue(onlyPublic.matches(pub));
        assertFalse(onlyPublic.matches(nonPub));
        assertFalse(onlyNonPublic.matches(pub));
        assertTrue(onlyNonPublic.matches(nonPub));
        assertTrue(both.matches(pub) && both.matches(nonPub));

        // Each feature filter is built with (true, false, true). The assertions expect TRUE and
        // UNKNOWN toilets to pass and FALSE toilets to fail, so the three flags stand for TRUE,
        // FALSE and UNKNOWN in that order.
        List<ToiletFilter> yesOrUnknown = Arrays.asList(
                new ToiletFilter.EuroKeyRequiredFilter(true, false, true),
                new ToiletFilter.AutomaticDoorFilter(true, false, true),
                new ToiletFilter.ElectricWheelChairFilter(true, false, true),
                new ToiletFilter.EmergencyCallFilter(true, false, true));
        for (ToiletFilter filter : yesOrUnknown) {
            // toString serves as the assertion message, so a failure names the filter that broke
            // the rule.
            assertTrue(filter.toString(), filter.matches(pub));
            assertFalse(filter.toString(), filter.matches(nonPub));
            assertTrue(filter.toString(), filter.matches(unknown));
        }
        // With no flag set, even a toilet whose features are all TRUE is rejected. With only the
        // middle flag set, a toilet whose features are all FALSE passes.
        assertFalse(new ToiletFilter.AutomaticDoorFilter(false, false, false).matches(pub));
        assertTrue(new ToiletFilter.EmergencyCallFilter(false, true, false).matches(nonPub));

        Toilet closed = toilet("4", true, ExtBoolean.TRUE, 0, 0);
        // "@@@" on every weekday closes the toilet all week, and "" opens it all day;
        // openHoursParseAndPrint checks both states.
        for (DailyOpenHours day : days(closed)) {
            day.prepareFromString("@@@");
        }
        Toilet open = toilet("5", true, ExtBoolean.TRUE, 0, 0);
        for (DailyOpenHours day : days(open)) {
            day.prepareFromString("");
        }
        // With its flag set, the filter drops the toilet that is closed every day and keeps the
        // one that is open all day.
        assertFalse(new ToiletFilter.OpenHoursFilter(true).matches(closed));
        assertTrue(new ToiletFilter.OpenHoursFilter(true).matches(open));
        // without the flag, closed toilets stay
        assertTrue(new ToiletFilter.OpenHoursFilter(false).matches(closed));
    }

    /**
     * Returns the seven days in Monday-to-Sunday order. Arrays.asList holds the toilet's own
     * DailyOpenHours objects, so preparing a list item changes the toilet itself.
     */
    static List<DailyOpenHours> days(Toilet t) {
        return Arrays.asList(t.openHours.monday, t.openHours.tuesday, t.openHours.wednesday, t.openHours.thursday,
                t.openHours.friday, t.openHours.saturday, t.openHours.sunday);
    }

    /**
     * Parses one day's text through prepareFromString, the same path the app uses to read stored
     * hours.
     */
    static DailyOpenHours hours(String s) {
        DailyOpenHours d = new DailyOpenHours();
        d.prepareFromString(s);
        return d;
    }

    @Test
    public void openHoursParseAndPrint() {
        // Each three-character marker maps to a fixed state, and the empty string maps to ALL_DAY.
        assertEquals(OpenHourState.CLOSED, hours("@@@").state);
        assertEquals(OpenHourState.UNKNOWN, hours("???").state);
        assertEquals(OpenHourState.EVENTBASED, hours("+++").state);
        assertEquals(OpenHourState.ALL_DAY, hours("").state);

        DailyOpenHours sections = hours("15:00-16:00, 08:00-12:00");
        assertEquals(OpenHourState.HOUR_SECTIONS, sections.state);
        // Both sections are kept even though they arrive out of order and with a space after the
        // comma.
        assertEquals(2, sections.openHours.size());
        // sorted, without the blank
        assertEquals("08:00-12:00,15:00-16:00", sections.toString());
        assertEquals("@@@", hours("@@@").toString());

        // one bad part discards them all, and the raw text is kept
        DailyOpenHours broken = hours("08:00-12:00,noon");
        assertEquals(OpenHourState.ERROR_STATE, broken.state);
        assertTrue(broken.openHours.isEmpty());
        assertEquals("08:00-12:00,noon", broken.toString());
        // commas alone are no sections, and the raw text is kept
        assertEquals(OpenHourState.ERROR_STATE, hours(", ,").state);
        assertEquals(", ,", hours(", ,").toString());
        // hour sections without a section, as the hours dialog leaves them, print as unknown
        DailyOpenHours none = new DailyOpenHours();
        none.state = OpenHourState.HOUR_SECTIONS;
        assertEquals("???", none.toString());

        // The copy must not share section objects with the original. Moving the copy's first
        // opening time to 0 leaves the original's printed text as it was.
        DailyOpenHours copy = sections.deepCopy();
        copy.openHours.first().open.setTime(0);
        assertEquals("08:00-12:00,15:00-16:00", sections.toString());
    }

    @Test
    public void openNowFollowsStateAndTimeOfDay() {
        // All-day and event-based days count as open, and closed and unknown days do not, whatever
        // the clock says.
        assertTrue(hours("").isOpenNow());
        assertTrue(hours("+++").isOpenNow());
        assertFalse(hours("@@@").isOpenNow());
        assertFalse(hours("???").isOpenNow());

        Calendar now = Calendar.getInstance();
        // Minutes since local midnight; 14:05, for example, gives 14 * 60 + 5 = 845.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // a section from now to two minutes later is open, one that ends now is not (close is exclusive)
        assertTrue(hours(hhmm(minutes) + "-" + hhmm(minutes + 2)).isOpenNow() || minutes >= 24 * 60 - 2);
        // At midnight the section would be "00:00-00:00", which says nothing, so the check is
        // skipped.
        if (minutes > 0) {
            assertFalse(hours("00:00-" + hhmm(minutes)).isOpenNow());
        }
    }

    /**
     * Formats minutes since midnight as HH:MM, clamped to 1439 so the result never passes 23:59.
     * For example, 845 gives "14:05" and 1441 gives "23:59".
     */
    static String hhmm(int minutes) {
        return String.format("%02d:%02d", Math.min(minutes, 24 * 60 - 1) / 60, Math.min(minutes, 24 * 60 - 1) % 60);
    }

    @Test
    public void dateUtilParsesSectionsAndCreationDates() throws Exception {
        // A section needs exactly two HH:MM times joined by a single dash. A lone time, three
        // times or another notation all give null.
        assertNull(DateUtil.createOpenHourSectionFromString("08:00"));
        assertNull(DateUtil.createOpenHourSectionFromString("08:00-12:00-13:00"));
        assertNull(DateUtil.createOpenHourSectionFromString("8h-12h"));
        assertEquals("08:00-12:30", DateUtil.openHourSectionToString(DateUtil.createOpenHourSectionFromString("08:00-12:30")));

        // Text that does not parse as a creation date is returned unchanged.
        assertEquals("not a date", DateUtil.creationDateToString("not a date"));
        // The expected string is built by reading the stored text as UTC and formatting it in the
        // default zone and locale, the same conversion creationDateToString is expected to make.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        Date date = utc.parse("2016-03-01 05:40:00");
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(date),
                DateUtil.creationDateToString("2016-03-01 05:40:00"));
        // the noon hour stays at noon
        assertEquals(java.text.DateFormat.getDateTimeInstance().format(utc.parse("2016-03-01 12:40:00")),
                DateUtil.creationDateToString("2016-03-01 12:40:00"));
    }

    @Test
    public void nearestToiletsAreSortedAndLimited() {
        Location here = new Location("");
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        List<Toilet> toilets = new ArrayList<>();
        // a toilet without coordinates, or with ones that are no numbers, is never among the nearest
        Toilet nowhere = toilet("nowhere", true, ExtBoolean.TRUE, 0, 0);
        nowhere.latitude = nowhere.longitude = null;
        toilets.add(nowhere);
        Toilet commas = toilet("commas", true, ExtBoolean.TRUE, 0, 0);
        commas.latitude = "52,52";
        toilets.add(commas);
        // The toilets are added farthest first, t6 at 0.06 degrees north down to t1 at 0.01. The
        // expected t1..t5 order therefore has to come from sorting by distance, and the limit of 5
        // cuts t6.
        for (int i = 6; i >= 1; i--) {
            toilets.add(toilet("t" + i, true, ExtBoolean.TRUE, 52.52 + i * 0.01, 13.40));
        }
        List<Toilet> nearest = LocationUtils.getNearestToilets(here, toilets, 5);
        assertEquals(5, nearest.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("t" + (i + 1), nearest.get(i).id);
        }
        // Without a location there is nothing to measure against, so the result is empty.
        assertTrue(LocationUtils.getNearestToilets(null, toilets, 5).isEmpty());
    }

    @Test
    public void viewModelLimitsTheFreeVersionAndFiltersTheFullVersion() {
        MainViewModel model = new MainViewModel();
        Location here = new Location("");
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        List<Toilet> toilets = new ArrayList<>();
        // Only even numbers are public (t2, t4 and t6), so three of the seven pass the public-only
        // filter below.
        for (int i = 1; i <= 7; i++) {
            toilets.add(toilet("t" + i, i % 2 == 0, ExtBoolean.TRUE, 52.52 + i * 0.01, 13.40));
        }
        model.updateToilets(toilets, here);
        // The model's results are read only after the main looper has been idled, so that work
        // posted there has run.
        shadowIdle();
        // Without a purchase, only 5 of the 7 toilets are published.
        assertEquals(5, model.getToilets().getValue().size());

        // A purchased, renewing monthly subscription unlocks the full version, so the next update
        // publishes all 7.
        model.handlePurchase(new Purchase(Collections.singletonList("full_version_monthly_sub"),
                Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), true));
        shadowIdle();
        model.updateToilets(toilets, here);
        shadowIdle();
        assertEquals(7, model.getToilets().getValue().size());

        // With filtering switched on and only public toilets kept, the 7 drop to the 3
        // even-numbered ones.
        model.saveFilterOptions(true, Collections.singletonList(new ToiletFilter.PublicToiletFilter(true, false)));
        shadowIdle();
        model.updateToilets(toilets, here);
        shadowIdle();
        assertEquals(3, model.getToilets().getValue().size());
    }

    static void shadowIdle() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void purchasesSetExpiryPerProduct() {
        MainViewModel model = new MainViewModel();
        // A fixed purchase time keeps the expected expiry reproducible.
        long bought = new Date(1_700_000_000_000L).getTime();
        // Pairs of product id and months added to the purchase time; the half-year product, for
        // example, expires 6 calendar months after it was bought.
        String[][] products = {{"full_version_monthly_sub", "1"}, {"full_version_half_year_sub", "6"}, {"full_version_yearly_sub", "12"}};
        for (String[] product : products) {
            model.handlePurchase(new Purchase(Collections.singletonList(product[0]), Purchase.PurchaseState.PURCHASED, bought, true));
            Calendar expected = Calendar.getInstance();
            expected.setTimeInMillis(bought);
            // Calendar.add(MONTH) respects month lengths, so the expected expiry matches a
            // calendar shift rather than a fixed number of days.
            expected.add(Calendar.MONTH, Integer.parseInt(product[1]));
            MainViewModel.Subscription sub = SharedPrefManager.INSTANCE.loadSubscription();
            // The product id is the assertion message, so a failure shows which product had the
            // wrong expiry.
            assertEquals(product[0], expected.getTimeInMillis(), (long) sub.getExpiryDate());
            assertTrue(sub.isActive());
        }
        // a pending purchase changes nothing; one that no longer renews ends the subscription
        model.handlePurchase(new Purchase(Collections.singletonList("full_version_monthly_sub"), Purchase.PurchaseState.PENDING, bought, true));
        // The yearly subscription from the loop's last pass is still stored, which shows that the
        // pending purchase wrote nothing.
        assertEquals(MainViewModel.SubscriptionType.YearlySub, SharedPrefManager.INSTANCE.loadSubscription().getType());
        model.handlePurchase(new Purchase(Collections.singletonList("full_version_monthly_sub"), Purchase.PurchaseState.PURCHASED, bought, false));
        assertNull(SharedPrefManager.INSTANCE.loadSubscription());
        // Once no subscription is stored, the full-version check publishes false.
        model.checkForFullVersion();
        shadowIdle();
        assertFalse(model.getHasFullVersion().getValue());
    }

    @Test
    public void preferencesKeepFiltersAndCheckTheRedeemCodePattern() {
        Context context = RuntimeEnvironment.getApplication();
        List<ToiletFilter> filters = Arrays.asList(new ToiletFilter.PublicToiletFilter(false, true),
                new ToiletFilter.EuroKeyRequiredFilter(true, false, false), new ToiletFilter.OpenHoursFilter(true));
        // Saves three filters of different concrete types, including the single-flag
        // OpenHoursFilter.
        SharedPrefManager.INSTANCE.saveFilters(filters);
        // the adapter brings back each concrete filter type with its flags
        assertEquals(filters, SharedPrefManager.INSTANCE.loadFilters());

        android.content.SharedPreferences prefs = context.getSharedPreferences("HandicapXPrefs", Context.MODE_PRIVATE);
        // Writes an entry of an unknown filter type straight into the key SharedPrefManager reads.
        prefs.edit().putString("FilterSettings", "[{\"filterType\":\"NO_SUCH_TYPE\"}]").commit();
        // Unreadable filter settings load as an empty list, and the stored key is removed.
        assertTrue(SharedPrefManager.INSTANCE.loadFilters().isEmpty());
        assertFalse(prefs.contains("FilterSettings"));

        assertFalse(SharedPrefManager.INSTANCE.hasValidRedeemCode());
        // Of the two codes, only the one with three groups of three digits passes; the first,
        // which starts with a two-digit group, is refused.
        prefs.edit().putString("HandicapXCode", "12-345-678").commit();
        assertFalse(SharedPrefManager.INSTANCE.hasValidRedeemCode());
        prefs.edit().putString("HandicapXCode", "123-456-789").commit();
        assertTrue(SharedPrefManager.INSTANCE.hasValidRedeemCode());
    }

    @Test
    public void anonymizerLabelsKnownTypesOnly() {
        City city = new City();
        city.name = "Berlin";
        Country country = new Country();
        country.name = "Germany";
        // City and Country are labelled with their type and their name in angle brackets, and a
        // String with itself. Only the prefix of the LatLng label is checked.
        assertEquals("City:<Berlin>", ObjectAnonymizer.anonymize((Object) city));
        assertEquals("Country:<Germany>", ObjectAnonymizer.anonymize((Object) country));
        assertEquals("String:<x>", ObjectAnonymizer.anonymize((Object) "x"));
        assertTrue(ObjectAnonymizer.anonymize((Object) new LatLng(1, 2)).startsWith("LatLng:<"));
        // Types the anonymizer does not know, such as Integer, give an empty string, and so does
        // null.
        assertEquals("", ObjectAnonymizer.anonymize((Object) 42));
        assertEquals("", ObjectAnonymizer.anonymize((Object) null));
    }

    @Test
    public void toastBuilderKeepsDefaultsUnlessSet() {
        ToastConfiguration defaults = new ToastConfigurationBuilder().withText("crash").build();
        // The crash toast is enabled unless withEnabled says otherwise.
        assertTrue(defaults.getEnabled());
        assertEquals("crash", defaults.getText());

        ToastConfiguration set = new ToastConfigurationBuilder().withText("crash").withEnabled(false).withLength(1).build();
        assertFalse(set.getEnabled());
        assertEquals(1, set.getLength());
        try {
            // build needs the text; without it the builder throws IllegalStateException.
            new ToastConfigurationBuilder().build();
            fail("a toast needs its text");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void numberPickerKeepsTheRangeOfItsLayout() {
        // The attributes give a range of 10 to 20 in steps of 5, with 15 selected, as a layout
        // would.
        IwdNumberPicker picker = new IwdNumberPicker(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.minutes, "10").addAttribute(R.attr.maxMinutes, "20")
                .addAttribute(R.attr.stepSize, "5").addAttribute(R.attr.currentValue, "15").build());
        assertEquals(15, picker.getValue());
        picker.setValue(10);
        assertEquals(10, picker.getValue());
        // The inner NumberPicker's value indexes its displayed strings, so after setValue(10) the
        // entry it points at reads "10".
        assertEquals("10", picker.getNumberPicker().getDisplayedValues()[picker.getNumberPicker().getValue()]);
        try {
            picker.setValue(25);
            fail("25 is past the layout's maximum");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void xmlArraysAreReadInOrder() throws Exception {
        // nextTag moves the parser onto the <array> start tag, where readArray expects to begin.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<array> <string>a</string> <string></string> <string>c</string> </array>"));
        parser.nextTag();
        // The whitespace between elements is skipped, the empty <string></string> gives "", and
        // the document order is kept.
        assertEquals(Arrays.asList("a", "", "c"), XmlUtils.readArray(parser));
    }
}
