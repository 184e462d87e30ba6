/*
 * Drives the app through MainActivity as a user would: viewing a toilet's details, rating it,
 * commenting, reporting a new toilet, and editing and deleting one. Each result is checked on
 * screen and also on the backend, read through the activity's own IToiletService. After
 * JobTestBase.start, a test either walks the search screens to a toilet the backend already holds,
 * or creates one with createToilet and opens its details directly. The KnownAddresses shadow
 * replaces the platform geocoder with a single fixed address, so address search and map taps both
 * resolve to Probeweg 5. After each test, deleteProbestadt deletes every toilet the backend lists
 * for Probestadt.
 */
package de.weldazo.handicapx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.weldazo.handicapx.connection.ConnectionFailedException;
import de.weldazo.handicapx.connection.IToiletService;
import de.weldazo.handicapx.fragments.AlertDialogFragment;
import de.weldazo.handicapx.fragments.CitiesFragment;
import de.weldazo.handicapx.fragments.CommentDialogFragment;
import de.weldazo.handicapx.fragments.MainActivityFragment;
import de.weldazo.handicapx.fragments.NEditFragment;
import de.weldazo.handicapx.fragments.NMapFragment;
import de.weldazo.handicapx.fragments.OpenHourEditDialogFragment;
import de.weldazo.handicapx.fragments.RatingDialogFragment;
import de.weldazo.handicapx.fragments.SearchToiletsFragment;
import de.weldazo.handicapx.fragments.ToiletDetailsFragment;
import de.weldazo.handicapx.fragments.ToiletsListFragment;
import de.weldazo.handicapx.objects.Comment;
import de.weldazo.handicapx.objects.DailyOpenHours.OpenHourState;
import de.weldazo.handicapx.objects.ExtBoolean;
import de.weldazo.handicapx.objects.SendableToilet;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.util.AddressAutoCompleteTextView;
import de.weldazo.handicapx.util.IwdNumberPicker;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Jobs 7 to 11: a toilet's details, rating, commenting, reporting, editing and deleting. */
@Config(shadows = ToiletJobsTest.KnownAddresses.class)
public class ToiletJobsTest extends JobTestBase {

    /** The device's geocoder, knowing one address: found by a part of its lines, or near its point. */
    @Implements(Geocoder.class)
    public static class KnownAddresses {
        /**
         * The one address both lookups know; it is built once and shared by every test of this
         * class.
         */
        static final Address PROBEWEG = new Address(Locale.GERMANY);

        static {
            PROBEWEG.setAddressLine(0, "Probeweg 5");
            PROBEWEG.setAddressLine(1, "10999 Probestadt");
            PROBEWEG.setAddressLine(2, "Germany");
            PROBEWEG.setThoroughfare("Probeweg");
            PROBEWEG.setLocality("Probestadt");
            PROBEWEG.setCountryName("Germany");
            PROBEWEG.setCountryCode("DE");
            PROBEWEG.setLatitude(52.5);
            PROBEWEG.setLongitude(13.45);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // "Near" means within 0.01 degrees on both axes. A tap at 52.501, 13.451 is 0.001 off
            // each way and resolves to Probeweg; asking for at most 0 results gives an empty list.
            boolean near = Math.abs(latitude - PROBEWEG.getLatitude()) < 0.01 && Math.abs(longitude - PROBEWEG.getLongitude()) < 0.01;
            return near && max > 0 ? List.of(PROBEWEG) : List.of();
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The name matches when the trimmed query appears in any address line, ignoring case,
            // so "probeweg" finds "Probeweg 5". Locale.ROOT keeps the lowercasing independent of
            // the device's language.
            boolean found = false;
            for (int i = 0; i <= PROBEWEG.getMaxAddressLineIndex(); i++) {
                found |= PROBEWEG.getAddressLine(i).toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT));
            }
            return found && max > 0 ? List.of(PROBEWEG) : List.of();
        }
    }

    /**
     * The city that createToilet uses and that the cleanup lists.
     */
    private static final String CITY = "Probestadt";

    /** Deletes the toilets the test made (all in Probestadt), so the backend's data is as before. */
    @After
    public void deleteProbestadt() throws Exception {
        // The service comes from the activity, so if start never ran there is nothing to call and
        // the cleanup is skipped.
        if (activity != null) {
            for (Toilet t : service().getToiletsByCity(CITY, "Germany")) {
                deleteOnServer(t.id);
            }
        }
    }

    /**
     * Sends only the id with toBeDeleted set. The failing-sends test uses this to remove a toilet
     * while its details screen is still open.
     */
    private void deleteOnServer(String id) throws ConnectionFailedException {
        SendableToilet gone = new SendableToilet();
        gone.id = id;
        gone.toBeDeleted = true;
        service().deleteToilet(gone);
    }

    /**
     * The tests talk to the backend through the same client the app uses, so the checks see
     * exactly what the screens sent.
     */
    private IToiletService service() {
        return activity.getService();
    }

    /** A toilet of this test in Probestadt, open all day, all features known; returns its id. */
    private String createToilet(String name) throws Exception {
        // TOILET_ID_NEW marks a new report. The integer 1 sets public and all four features, and
        // an empty string per day means open all day. reportToilet gives no id back, so idOf looks
        // the toilet up by name; each test uses its own name.
        SendableToilet t = new SendableToilet();
        t.id = Toilet.TOILET_ID_NEW;
        t.name = name;
        t.isPublic = 1;
        t.latitude = "52.5";
        t.longitude = "13.45";
        t.city = CITY;
        t.countryCode = "DE";
        t.addressLines = "Probeweg 5\n10999 Probestadt\nGermany";
        t.open_mo = t.open_di = t.open_mi = t.open_do = t.open_fr = t.open_sa = t.open_so = "";
        t.isEuroKeyRequired = t.emergencyCallAvailable = t.automaticDoor = t.electricWheelChair = 1;
        service().reportToilet(t);
        return idOf(name);
    }

    /**
     * Returns the id of the first toilet in Probestadt with this name, or null; the tests use null
     * to show that nothing was sent.
     */
    private String idOf(String name) throws Exception {
        for (Toilet t : service().getToiletsByCity(CITY, "Germany")) {
            if (name.equals(t.name)) {
                return t.id;
            }
        }
        return null;
    }

    /** Opens the details screen as the map and the list do: a ToiletDetailsFragment with "TOILET_ID". */
    private ToiletDetailsFragment openDetails(String id) {
        // TOILET_ID is the argument key the details screen reads.
        ToiletDetailsFragment details = new ToiletDetailsFragment();
        Bundle args = new Bundle();
        args.putString("TOILET_ID", id);
        details.setArguments(args);
        activity.startFragmentTransaction(details, MainActivity.FragmentSlideDirection.BT);
        waitForScreen(ToiletDetailsFragment.class);
        // The details arrive after the screen is shown, so the test waits until the name has been
        // filled in.
        waitFor("the details", () -> !text(R.id.details_toilet_name).isEmpty());
        return details;
    }

    @SuppressWarnings("unchecked")
    private <D extends DialogFragment> D dialog(Class<D> type) {
        idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return (D) f;
            }
        }
        fail("no " + type.getSimpleName());
        return null;
    }

    /** Waits for the app's toast with this text (a toast of an earlier test may still be shown). */
    private void toast(String expected) {
        // toastText already waits for any toast on this activity; this waits further until its
        // text is the expected one.
        waitFor("the toast \"" + expected + "\"", () -> expected.equals(toastText()));
    }

    private static String textIn(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * A dialog has its own window, so its buttons are found through the dialog's view and not
     * through activity.findViewById.
     */
    private void press(DialogFragment dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
        idle();
    }

    /** Taps the row whose item has this name, once the list has rows. */
    private void tap(int listId, String name) throws Exception {
        // A StickyListHeadersListView wraps a plain ListView, and the rows are clicked on the
        // wrapped one. Each item's public name field is read by reflection, so countries, cities
        // and toilets are all matched the same way; an item without such a field ends the test
        // with an exception.
        View shown = view(listId);
        ListView list = shown instanceof StickyListHeadersListView ? ((StickyListHeadersListView) shown).getWrappedList() : (ListView) shown;
        waitFor("the rows", () -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item != null && name.equals(item.getClass().getField("name").get(item))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        fail("no row " + name);
    }

    /**
     * getMapAsync hands the map over later on the main thread. The one-element array lets the
     * lambda store it, since a lambda can only capture effectively final locals.
     */
    private GoogleMap mapOf(Fragment screen, int holder) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(holder)).getMapAsync(m -> map[0] = m);
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** A finger drawn upwards over the list, past its end. */
    private void dragUp(View list) {
        // The gesture goes down 10 px above the bottom and makes 30 moves of 100 px each, ending
        // far above the top. For a list 600 px high, it goes down at 590, the last move is at
        // -2410 and it lifts at -2000.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, list.getHeight() - 10, 0));
        for (int i = 1; i <= 30; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, list.getHeight() - 10 - i * 100, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, -2000, 0));
        idle();
    }

    @Test
    public void job7DetailsFromTheListWithHoursRatingsDistanceMapCommentsAndNavigation() throws Exception {
        // 0.0225 degrees north of toilet 101: about 2.5 km
        start(52.5444, 13.4132);
        // The path a user takes: search, country, city, the city's map, its list view, then the
        // row.
        click(R.id.btn_search_toilets);
        waitForScreen(SearchToiletsFragment.class);
        tap(R.id.listview_countries, "Germany");
        waitForScreen(CitiesFragment.class);
        tap(R.id.listview_cities, "Berlin");
        waitForScreen(NMapFragment.class);
        click(R.id.btn_results_as_list);
        waitForScreen(ToiletsListFragment.class);
        tap(R.id.tab_content_list, "Alexanderplatz Station");

        ToiletDetailsFragment details = waitForScreen(ToiletDetailsFragment.class);
        waitFor("the details", () -> "Alexanderplatz Station".equals(text(R.id.details_toilet_name)));
        assertEquals("Public toilet", text(R.id.details_toilet_public));
        assertEquals("Alexanderplatz 1\n10178 Berlin\nGermany", text(R.id.details_toilet_address_lines));
        assertEquals("Behind the ticket hall, lift from the tram stop.", text(R.id.details_info_text));
        assertEquals(R.drawable.details_ext_boolean_true, featureIcon(R.id.details_infos_autodoor));
        // seven days, all day; only today's row is marked
        ViewGroup hours = view(R.id.details_opening_hours_holder);
        assertEquals(7, hours.getChildCount());
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes the array;
        // a Wednesday gives 4 and so "Wednesday".
        String today = days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        for (int i = 0; i < 7; i++) {
            View row = hours.getChildAt(i);
            assertEquals("Open all day", textIn(row, R.id.opening_hours_day_thehours));
            String day = textIn(row, R.id.opening_hours_day_theday);
            // Only today's row has a background, which is how it is marked.
            assertEquals(day, today.equals(day), row.getBackground() != null);
        }
        Toilet stored = service().getToiletDetails("101");
        // The bars are compared with the backend's values, allowing half a star either way.
        assertEquals(stored.rating.avg, ((RatingBar) view(R.id.details_toilet_rating_avg)).getRating(), 0.5f);
        assertEquals(stored.rating.findability, ((RatingBar) view(R.id.details_rating_findability)).getRating(), 0.5f);
        assertEquals(stored.rating.count + " ratings", text(R.id.details_toilet_rating_avg_count));
        assertEquals("2 km away", text(R.id.details_distance));
        List<Marker> markers = mapOf(details, R.id.details_map_holder).getMarkers();
        assertEquals(1, markers.size());
        // The map shows one marker, at toilet 101's coordinates.
        assertEquals(new LatLng(52.5219, 13.4132), markers.get(0).getPosition());

        // comments come when the list is pulled past its end, newest first
        ListView list = view(R.id.details_list_view);
        // Before the drag, the list holds one entry that is not a comment; comments follow it from
        // position 1 on.
        assertEquals(1, list.getCount());
        dragUp(list);
        // One entry plus the two comments makes at least 3.
        waitFor("the comments", () -> list.getCount() >= 3);
        assertEquals("Lift was out of order today, use the one on the other side.", ((Comment) list.getItemAtPosition(1)).comment);
        assertEquals("Clean and easy to reach from the tram.", ((Comment) list.getItemAtPosition(2)).comment);
        assertEquals(View.GONE, view(R.id.lbl_no_comments_found).getVisibility());

        click(R.id.details_btn_navigation);
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The navigation intent carries the toilet's coordinates as "lat,lng" after "q=".
        assertEquals("google.navigation:q=52.5219,13.4132", navigation.getDataString());
    }

    /** Sets the dialog's bars: accessibility, cleanliness, equipment, findability. */
    private void rate(RatingDialogFragment rating, float... stars) {
        // The stars are given in the same order as the bars in this array.
        int[] bars = {R.id.details_rating_accessibility, R.id.details_rating_clean, R.id.details_rating_equipment, R.id.details_rating_findability};
        for (int i = 0; i < 4; i++) {
            ((RatingBar) rating.requireView().findViewById(bars[i])).setRating(stars[i]);
        }
    }

    @Test
    public void job8RatingNeedsAllFourCategoriesThenReachesTheBackend() throws Exception {
        start(null, null);
        String id = createToilet("Probe WC Rating");
        openDetails(id);
        click(R.id.details_btn_rate);
        RatingDialogFragment rating = dialog(RatingDialogFragment.class);
        // Findability is left at 0 stars, so the send is refused. The test then checks that
        // nothing was stored and that the dialog stays open.
        rate(rating, 2, 3, 4, 0);
        press(rating, R.id.send);
        toast("Please rate all four categories.");
        assertEquals(0, service().getToiletDetails(id).rating.count);
        assertTrue(rating.isAdded());

        rate(rating, 2, 3, 4, 5);
        press(rating, R.id.send);
        // After a successful send, the dialog closes.
        waitFor("the dialog to close", () -> !rating.isAdded());
        Toilet rated = service().getToiletDetails(id);
        assertEquals(1, rated.rating.count);
        assertEquals(2f, rated.rating.accessibility, 0.01f);
        assertEquals(3f, rated.rating.clean, 0.01f);
        assertEquals(4f, rated.rating.equipment, 0.01f);
        assertEquals(5f, rated.rating.findability, 0.01f);
    }

    @Test
    public void job9CommentNeedsFiveCharactersThenTheListIsRefreshed() throws Exception {
        start(null, null);
        String id = createToilet("Probe WC Comment");
        Toilet toilet = service().getToiletDetails(id);
        // The number of comments on the first page before this test adds one.
        int before = service().getCommentsByToilet(toilet, 0).size();
        openDetails(id);
        click(R.id.details_btn_comment);
        CommentDialogFragment comment = dialog(CommentDialogFragment.class);
        EditText input = comment.requireView().findViewById(R.id.comment_edit_text);
        // "Nice" has four characters, one short of the minimum.
        input.setText("Nice");
        press(comment, R.id.send);
        toast("Please write a comment of at least 5 characters.");
        assertEquals(before, service().getCommentsByToilet(toilet, 0).size());

        // The accepted text contains non-ASCII letters, which must come back unchanged from the
        // backend and appear in the list.
        input.setText("Großzügig und sauber");
        press(comment, R.id.send);
        waitFor("the dialog to close", () -> !comment.isAdded());
        toast("Thank you for your comment!");
        assertEquals(before + 1, service().getCommentsByToilet(toilet, 0).size());
        ListView list = view(R.id.details_list_view);
        // The list holds one entry more than there are comments, because of the entry ahead of
        // them, and the new comment is the last row.
        assertEquals(before + 2, list.getCount());
        assertEquals("Großzügig und sauber", ((Comment) list.getItemAtPosition(before + 1)).comment);
        assertEquals(View.GONE, view(R.id.lbl_no_comments_found).getVisibility());
    }

    /** The hours dialog of a day (0 = Monday): the state chosen, copied to the days given. */
    private void editHours(int day, int state, int... copyTo) {
        // day indexes the form's rows, 0 being Monday, and state is a spinner position. In job 10,
        // position 3 results in every day showing "Open all day". copyTo holds the ids of the day
        // labels to tick.
        ViewGroup lines = view(R.id.opening_hours_holder);
        lines.getChildAt(day).findViewById(R.id.opening_hours_edit).performClick();
        OpenHourEditDialogFragment hours = dialog(OpenHourEditDialogFragment.class);
        ((Spinner) hours.requireView().findViewById(R.id.daily_open_hours_state_spinner)).setSelection(state);
        for (int other : copyTo) {
            hours.requireView().findViewById(other).performClick();
        }
        press(hours, R.id.send);
    }

    private void choose(int group, int button) {
        // Clicks a radio button inside the given group, as a user choosing an answer would.
        view(group).findViewById(button).performClick();
    }

    @Test
    public void job10NewToiletFoundByAddressWithHoursSentAfterConfirmingMissingDetails() throws Exception {
        start(52.52, 13.40);
        click(R.id.btn_new_toilet);
        NEditFragment edit = waitForScreen(NEditFragment.class);
        // The search box is shown once the map is ready.
        waitFor("the map", () -> view(R.id.search_txt_holder).getVisibility() == View.VISIBLE);
        assertEquals("Report a new toilet", text(R.id.header));
        // The detail fields stay hidden until an address has been chosen.
        assertEquals(View.GONE, view(R.id.edit_details).getVisibility());

        AddressAutoCompleteTextView search = view(R.id.search_txt);
        search.requestFocus();
        search.setText("probeweg");
        // The suggestions come from the geocoder shadow; the test waits for the single Probeweg
        // match.
        waitFor("a suggestion", () -> search.getAdapter().getCount() == 1);
        // Opening the drop-down, selecting its first row and completing it is the path a tap on a
        // suggestion takes.
        search.showDropDown();
        idle();
        search.setListSelection(0);
        search.performCompletion();
        idle();
        // Choosing a suggestion shows its first address line in the info window and places one
        // marker at the address's point.
        assertEquals(View.VISIBLE, view(R.id.edit_address_infowindow).getVisibility());
        assertEquals("Probeweg 5", text(R.id.text1));
        List<Marker> markers = mapOf(edit, R.id.map).getMarkers();
        assertEquals(1, markers.size());
        assertEquals(new LatLng(52.5, 13.45), markers.get(0).getPosition());

        // Tapping the info window opens the detail fields, filled with the full address.
        click(R.id.edit_address_infowindow);
        assertEquals(View.VISIBLE, view(R.id.edit_details).getVisibility());
        assertEquals("Probeweg 5\n10999 Probestadt\nGermany", text(R.id.address_lines_txt));
        ((EditText) view(R.id.name_txt)).setText("WC");
        choose(R.id.rdgrp_public_nonpublic, R.id.rbtn_details_public);
        click(R.id.send);
        // A two-character name is refused with a toast, and nothing reaches the backend.
        toast("Please enter a name of at least 5 characters.");
        assertNull(idOf("WC"));

        ((EditText) view(R.id.name_txt)).setText("Probe WC Neu");
        // Sets Monday to spinner position 3 and copies it to every other day.
        editHours(0, 3, R.id.lbl_checked_tuesday, R.id.lbl_checked_wednesday, R.id.lbl_checked_thursday,
                R.id.lbl_checked_friday, R.id.lbl_checked_saturday, R.id.lbl_checked_sunday);
        ViewGroup lines = view(R.id.opening_hours_holder);
        for (int i = 0; i < 7; i++) {
            assertEquals("Open all day", textIn(lines.getChildAt(i), R.id.opening_hours_day_thehours));
        }
        choose(R.id.rdgrp_eurokey, R.id.rbtn_details_true);
        choose(R.id.rdgrp_emergency, R.id.rbtn_details_false);
        // The automatic door and electric wheelchair are left unanswered, so sending asks for
        // confirmation first.
        click(R.id.send);
        AlertDialogFragment confirm = dialog(AlertDialogFragment.class);
        assertEquals("Some details are still unknown. Send anyway?", textIn(confirm.requireView(), R.id.text1));
        // Nothing is sent until the question has been answered.
        assertNull(idOf("Probe WC Neu"));
        // The right button confirms, and the app goes back to the main screen.
        press(confirm, R.id.right_button);
        waitForScreen(MainActivityFragment.class);

        String id = idOf("Probe WC Neu");
        assertNotNull(id);
        Toilet sent = service().getToiletDetails(id);
        assertTrue(sent.isPublic);
        assertEquals("Probeweg 5\n10999 Probestadt\nGermany", sent.addressLines);
        assertEquals(52.5, Double.parseDouble(sent.latitude), 1e-9);
        assertEquals(13.45, Double.parseDouble(sent.longitude), 1e-9);
        assertEquals(OpenHourState.ALL_DAY, sent.openHours.sunday.state);
        assertEquals(ExtBoolean.TRUE, sent.isEuroKeyRequired);
        assertEquals(ExtBoolean.FALSE, sent.emergencyCallAvailable);
        // Unanswered questions reach the backend as UNKNOWN, and a new report is not marked as
        // checked.
        assertEquals(ExtBoolean.UNKNOWN, sent.automaticDoor);
        assertFalse(sent.redactionCheck);
    }

    @Test
    public void job11EditSendsTheChangeAndDeleteNeedsConfirming() throws Exception {
        start(52.52, 13.40);
        String id = createToilet("Probe WC Edit");
        openDetails(id);
        click(R.id.details_btn_edit);
        waitForScreen(NEditFragment.class);
        // The form is filled after the screen appears, so the test waits for the name.
        waitFor("the form", () -> "Probe WC Edit".equals(text(R.id.name_txt)));
        assertEquals("Edit toilet", text(R.id.header));
        waitFor("the address", () -> text(R.id.address_lines_txt).startsWith("Probeweg 5"));
        ((EditText) view(R.id.name_txt)).setText("Probe WC Edited");
        // Only the automatic door is changed; the other features stay TRUE, as createToilet set
        // them.
        choose(R.id.rdgrp_autodoor, R.id.rbtn_details_false);
        click(R.id.send);
        // A successful edit returns to the details screen.
        waitForScreen(ToiletDetailsFragment.class);
        // the details' view is made again, with one map
        idle();
        // The rebuilt details screen holds exactly one map.
        assertEquals(1, ((ViewGroup) view(R.id.details_map_holder)).getChildCount());
        Toilet edited = service().getToiletDetails(id);
        assertEquals("Probe WC Edited", edited.name);
        assertEquals(ExtBoolean.FALSE, edited.automaticDoor);
        assertEquals(ExtBoolean.TRUE, edited.electricWheelChair);
        assertEquals("Probeweg 5\n10999 Probestadt\nGermany", edited.addressLines);

        click(R.id.details_btn_edit);
        waitForScreen(NEditFragment.class);
        // The delete button appears once the form holds the existing toilet.
        waitFor("the form", () -> view(R.id.btn_delete_toilet).getVisibility() == View.VISIBLE);
        click(R.id.btn_delete_toilet);
        AlertDialogFragment ask = dialog(AlertDialogFragment.class);
        assertEquals("Do you really want to delete this toilet?", textIn(ask.requireView(), R.id.text1));
        // The left button declines, so the toilet keeps its edited name on the backend.
        press(ask, R.id.left_button);
        assertEquals("Probe WC Edited", service().getToiletDetails(id).name);
        click(R.id.btn_delete_toilet);
        // This time the right button confirms the delete.
        press(dialog(AlertDialogFragment.class), R.id.right_button);
        // back where the edit began
        waitForScreen(ToiletDetailsFragment.class);
        toast("Thank you! The toilet has been deleted.");
        try {
            service().getToiletDetails(id);
            fail("toilet " + id + " still there");
        } catch (ConnectionFailedException e) {
            // After the delete, the backend answers 404 for the id.
            assertEquals(404, e.getResponseCode());
        }
    }

    @Test
    public void editWithoutLocationPermissionIsFilledHoursCancelKeepsThemAndATurnKeepsOneMapAndTheDialog() throws Exception {
        start(null, null);
        String id = createToilet("Probe WC Perm");
        openDetails(id);
        click(R.id.details_btn_edit);
        waitForScreen(NEditFragment.class);
        waitFor("the form", () -> "Probe WC Perm".equals(text(R.id.name_txt)));
        waitFor("the address", () -> text(R.id.address_lines_txt).startsWith("Probeweg 5"));

        // Monday 08:00 to 16:00; then the opening hour turned to 9 and cancelled
        ViewGroup lines = view(R.id.opening_hours_holder);
        // Monday's dialog is opened, set to spinner position 4 and given one section, which the
        // assertion below reads as 08:00 to 16:00.
        lines.getChildAt(0).findViewById(R.id.opening_hours_edit).performClick();
        OpenHourEditDialogFragment hours = dialog(OpenHourEditDialogFragment.class);
        ((Spinner) hours.requireView().findViewById(R.id.daily_open_hours_state_spinner)).setSelection(4);
        idle();
        press(hours, R.id.btn_open_hour_section_add);
        press(hours, R.id.send);
        // The form shows a section with an en dash between spaces, unlike the stored "08:00-16:00"
        // form.
        assertEquals("08:00 – 16:00", textIn(lines.getChildAt(0), R.id.opening_hours_day_thehours));
        lines.getChildAt(0).findViewById(R.id.opening_hours_edit).performClick();
        hours = dialog(OpenHourEditDialogFragment.class);
        ListView sections = hours.requireView().findViewById(R.id.opening_hours_section_list);
        // The picker for the first section's opening hour.
        NumberPicker picker = ((IwdNumberPicker) sections.getChildAt(0).findViewById(R.id.hours_open)).getNumberPicker();
        picker.setValue(9);
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand,
        // as a scroll by the user would call it.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 8, 9);
        // Cancel discards the change to 9, so reopening the dialog and sending keeps 08:00.
        press(hours, R.id.cancel);
        lines.getChildAt(0).findViewById(R.id.opening_hours_edit).performClick();
        press(dialog(OpenHourEditDialogFragment.class), R.id.send);
        assertEquals("08:00 – 16:00", textIn(lines.getChildAt(0), R.id.opening_hours_day_thehours));

        // e.g. the device is turned with the hours dialog open
        lines.getChildAt(0).findViewById(R.id.opening_hours_edit).performClick();
        idle();
        // recreate replaces the activity, as a configuration change would, so the field is pointed
        // at the new one.
        controller.recreate();
        activity = controller.get();
        waitForScreen(NEditFragment.class);
        idle();
        // After the recreation the map holder still has exactly one map, and the open dialog
        // survives and can still send.
        assertEquals(1, ((ViewGroup) view(R.id.map)).getChildCount());
        press(dialog(OpenHourEditDialogFragment.class), R.id.send);
        assertEquals("08:00 – 16:00", textIn(((ViewGroup) view(R.id.opening_hours_holder)).getChildAt(0), R.id.opening_hours_day_thehours));
    }

    @Test
    public void searchSuggestionsLookedAtLeaveTheEditedAddressAlone() throws Exception {
        start(52.52, 13.40);
        click(R.id.btn_new_toilet);
        NEditFragment edit = waitForScreen(NEditFragment.class);
        waitFor("the map", () -> view(R.id.search_txt_holder).getVisibility() == View.VISIBLE);
        GoogleMap map = mapOf(edit, R.id.map);
        // A tap 0.001 degrees from Probeweg resolves to that address.
        map.performMapClick(new LatLng(52.501, 13.451));
        waitFor("the address", () -> view(R.id.edit_address_infowindow).getVisibility() == View.VISIBLE);
        click(R.id.edit_address_infowindow);
        String edited = "Probeweg 7\n10999 Probestadt\nGermany";
        ((EditText) view(R.id.address_lines_txt)).setText(edited);

        // back on the map, suggestions are looked at but none is picked
        map.performMapClick(new LatLng(52.501, 13.451));
        AddressAutoCompleteTextView search = view(R.id.search_txt);
        search.requestFocus();
        search.setText("probeweg");
        waitFor("a suggestion", () -> search.getAdapter().getCount() == 1);
        search.showDropDown();
        idle();
        click(R.id.edit_address_infowindow);
        // Looking at suggestions without picking one leaves the edited address lines untouched.
        assertEquals(edited, text(R.id.address_lines_txt));
    }

    @Test
    public void serviceReadsDetailsInTheirOrderCommentsFromBase64AndServerErrorsWithTheirCode() throws Exception {
        start(null, null);
        // 103 is a toilet the backend already holds; its fields are checked in the order the
        // service reads them.
        Toilet t = service().getToiletDetails("103");
        assertEquals("103", t.id);
        assertEquals("Rotes Rathaus", t.name);
        assertTrue(t.isPublic);
        assertEquals("Rathausstraße 15\n10178 Berlin\nGermany", t.addressLines);
        assertEquals("52.5186", t.latitude);
        assertEquals("13.4081", t.longitude);
        assertEquals("08:00-12:00,13:00-18:00", t.openHours.friday.toString());
        assertEquals(OpenHourState.CLOSED, t.openHours.saturday.state);
        // The features in the order eurokey, emergency call, automatic door, electric wheelchair.
        assertEquals(List.of(ExtBoolean.FALSE, ExtBoolean.TRUE, ExtBoolean.TRUE, ExtBoolean.UNKNOWN),
                List.of(t.isEuroKeyRequired, t.emergencyCallAvailable, t.automaticDoor, t.electricWheelChair));
        assertEquals("", t.description);
        assertEquals("2015-01-20 08:30:00", t.dateCreated);
        assertTrue(t.redactionCheck);
        assertEquals(List.of(3f, 4f, 3f, 2f, 3f), List.of(t.rating.accessibility, t.rating.clean, t.rating.equipment, t.rating.findability, t.rating.avg));
        assertEquals(1, t.rating.count);
        assertEquals("", t.dateEdited);
        try {
            // An unknown id raises ConnectionFailedException carrying the HTTP status.
            service().getToiletDetails("999");
            fail("no toilet 999");
        } catch (ConnectionFailedException e) {
            assertEquals(404, e.getResponseCode());
        }

        // Only the id is filled in, which is enough for the comment request.
        Toilet alex = new Toilet();
        alex.id = "101";
        List<Comment> comments = service().getCommentsByToilet(alex, 0);
        assertEquals(2, comments.size());
        assertEquals("Clean and easy to reach from the tram.", comments.get(0).comment);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The stored comment date is read as UTC and formatted in the default zone and locale.
        assertEquals(DateFormat.getDateTimeInstance().format(utc.parse("2016-03-01 17:40:00")), comments.get(0).date);
        // the page starts at the index given
        assertEquals("Lift was out of order today, use the one on the other side.", service().getCommentsByToilet(alex, 1).get(0).comment);
    }

    @Test
    public void detailsShowSplitHoursClosedAndUnknownDaysFeaturesAndTheUncheckedWarning() throws Exception {
        start(null, null);
        openDetails("103");
        // A day with two sections shows one child per section; the second child's day label stays
        // empty.
        ViewGroup monday = (ViewGroup) ((ViewGroup) view(R.id.details_opening_hours_holder)).getChildAt(0);
        assertEquals(2, monday.getChildCount());
        assertEquals("Monday", textIn(monday.getChildAt(0), R.id.opening_hours_day_theday));
        assertEquals("08:00 – 12:00", textIn(monday.getChildAt(0), R.id.opening_hours_day_thehours));
        assertEquals("", textIn(monday.getChildAt(1), R.id.opening_hours_day_theday));
        assertEquals("13:00 – 18:00", textIn(monday.getChildAt(1), R.id.opening_hours_day_thehours));
        // Index 5 is Saturday, counting from Monday at 0.
        assertEquals("Closed", hoursOf(5));
        // An empty description hides the info text, and toilet 103, which is marked as checked,
        // shows no warning.
        assertEquals(View.GONE, view(R.id.details_info_text).getVisibility());
        assertEquals(View.GONE, view(R.id.details_warn_redaction_check).getVisibility());
        assertEquals(R.drawable.details_ext_boolean_false, featureIcon(R.id.details_infos_eurokey));
        assertEquals(R.drawable.details_ext_boolean_unknown, featureIcon(R.id.details_infos_electric_wheelchair));
        // Without a location, no distance is shown.
        assertEquals("", text(R.id.details_distance));

        openDetails("104");
        assertEquals("Non-public toilet", text(R.id.details_toilet_public));
        assertEquals("Unknown", hoursOf(0));
        // Toilet 104 is not marked as checked, so the warning is shown.
        assertEquals(View.VISIBLE, view(R.id.details_warn_redaction_check).getVisibility());
    }

    private String hoursOf(int day) {
        // day indexes the rows of the details screen's opening-hours holder, Monday at 0.
        return textIn(((ViewGroup) view(R.id.details_opening_hours_holder)).getChildAt(day), R.id.opening_hours_day_thehours);
    }

    private int featureIcon(int id) {
        // The relative compound drawables are ordered start, top, end, bottom, so index 2 is the
        // icon at the end, and the shadow reports the resource it came from.
        return shadowOf(((TextView) view(id)).getCompoundDrawablesRelative()[2]).getCreatedFromResId();
    }

    @Test
    public void failedSendsKeepTheRatingCommentAndEditOpenWithTheServerCode() throws Exception {
        start(52.52, 13.40);
        String id = createToilet("Probe WC Gone");
        openDetails(id);
        // The toilet is deleted while its details stay open, so every send below gets 404.
        deleteOnServer(id);

        click(R.id.details_btn_rate);
        RatingDialogFragment rating = dialog(RatingDialogFragment.class);
        rate(rating, 3, 3, 3, 3);
        press(rating, R.id.send);
        // A failed rating keeps the dialog open with the stars still set, and the toast carries
        // the server's code.
        toast("The connection to the server failed (code 404).");
        assertTrue(rating.isAdded());
        assertEquals(3f, ((RatingBar) rating.requireView().findViewById(R.id.details_rating_clean)).getRating(), 0f);
        press(rating, R.id.cancel);

        click(R.id.details_btn_comment);
        CommentDialogFragment comment = dialog(CommentDialogFragment.class);
        ((EditText) comment.requireView().findViewById(R.id.comment_edit_text)).setText("Sehr gut erreichbar");
        press(comment, R.id.send);
        // A failed comment keeps its dialog open as well.
        toast("The comment could not be sent (code 404).");
        assertTrue(comment.isAdded());
        press(comment, R.id.cancel);

        click(R.id.details_btn_edit);
        waitForScreen(NEditFragment.class);
        waitFor("the address", () -> text(R.id.address_lines_txt).startsWith("Probeweg 5"));
        click(R.id.send);
        // A failed edit stays on the edit screen.
        toast("The connection to the server failed (code 404).");
        assertTrue(screen() instanceof NEditFragment);
    }

    @Test
    public void reportFormNeedsAddressNameAndPublicAndAsksAboutMissingHoursOrDetails() throws Exception {
        start(52.52, 13.40);
        click(R.id.btn_new_toilet);
        NEditFragment edit = waitForScreen(NEditFragment.class);
        waitFor("the map", () -> view(R.id.search_txt_holder).getVisibility() == View.VISIBLE);
        // placed on the map: the address is looked up for the point
        mapOf(edit, R.id.map).performMapClick(new LatLng(52.501, 13.451));
        waitFor("the address", () -> view(R.id.edit_address_infowindow).getVisibility() == View.VISIBLE);
        click(R.id.edit_address_infowindow);
        assertEquals("Probeweg 5\n10999 Probestadt\nGermany", text(R.id.address_lines_txt));
        ((EditText) view(R.id.name_txt)).setText("Probe WC Form");
        click(R.id.send);
        // No public or non-public choice has been made yet, so sending is refused.
        toast("Please choose whether the toilet is public.");
        choose(R.id.rdgrp_public_nonpublic, R.id.rbtn_details_nonpublic);
        // Every feature is answered but the hours are untouched, so only the hours are asked
        // about.
        for (int group : new int[]{R.id.rdgrp_eurokey, R.id.rdgrp_emergency, R.id.rdgrp_autodoor, R.id.rdgrp_electric_wheelchair}) {
            choose(group, R.id.rbtn_details_true);
        }
        click(R.id.send);
        AlertDialogFragment ask = dialog(AlertDialogFragment.class);
        assertEquals("The opening hours are not complete. Send anyway?", textIn(ask.requireView(), R.id.text1));
        // The left button declines and leaves the form open.
        press(ask, R.id.left_button);
        // Making one feature unknown adds the details to the question.
        choose(R.id.rdgrp_autodoor, R.id.rbtn_details_unknown);
        click(R.id.send);
        ask = dialog(AlertDialogFragment.class);
        assertEquals("The opening hours and some details are not complete. Send anyway?", textIn(ask.requireView(), R.id.text1));
        press(ask, R.id.left_button);
        ((EditText) view(R.id.address_lines_txt)).setText("Ab  ");
        click(R.id.send);
        // An address of four characters is refused with a toast.
        toast("Please enter an address of at least 5 characters.");
        click(R.id.cancel);
        waitForScreen(MainActivityFragment.class);
        // Cancelling returns to the main screen, and nothing has reached the backend.
        assertNull(idOf("Probe WC Form"));
    }
}
