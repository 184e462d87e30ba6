/*
 * Drives the browse screens end to end under Robolectric. Each test starts the activity through
 * the base class, with or without a position, taps through the start screen, the country and city
 * lists, the map and the results list. It then compares what is shown with what the activity's
 * service returns for the same query. The helpers at the end turn map markers and toilets into
 * sets of LatLng, so both sides compare regardless of order and duplicates. They also read names
 * out of SearchableAdapter rows. Tests that need the full version record a purchase before
 * start(). Tests that need special data report toilets through the service and delete them again.
 */
package de.weldazo.handicapx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.weldazo.handicapx.fragments.CitiesFragment;
import de.weldazo.handicapx.fragments.FilterDialogFragment;
import de.weldazo.handicapx.fragments.MainActivityFragment;
import de.weldazo.handicapx.fragments.NMapFragment;
import de.weldazo.handicapx.fragments.SearchToiletsFragment;
import de.weldazo.handicapx.fragments.ToiletDetailsFragment;
import de.weldazo.handicapx.fragments.ToiletsListFragment;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.City;
import de.weldazo.handicapx.objects.SendableToilet;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.util.HandicapXAsyncTask;
import de.weldazo.handicapx.util.SearchableAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Jobs 1 to 6: start, toilets near me, countries, cities, a city's map, the list. */
public class BrowseJobsTest extends JobTestBase {

    @Test
    public void appStartShowsThreeButtonsAndTheFetchedCount() throws Exception {
        start(null, null);
        assertTrue(ACRA.INSTANCE.isInitialised());
        waitForScreen(MainActivityFragment.class);
        for (int id : new int[]{R.id.btn_toilets_near, R.id.btn_search_toilets, R.id.btn_new_toilet}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        // The expected count comes straight from the service. SharedPrefManager holds it only once
        // the app has fetched it after start, hence the wait. The search screen's text must then
        // quote the same number.
        long count = activity.getService().getAllToiletsCount();
        waitFor("the total count", () -> SharedPrefManager.INSTANCE.getTotalToilets() == count);
        click(R.id.btn_search_toilets);
        waitForScreen(SearchToiletsFragment.class);
        assertTrue(text(R.id.text_accessible_toilets), text(R.id.text_accessible_toilets).contains("all " + count + " accessible"));
    }

    @Test
    public void toiletsNearWithoutALocationFixWarnsAndOpensNoMap() {
        // Passing null for both coordinates leaves the device without a position. The button must
        // then only show the warning toast and stay on the start screen.
        start(null, null);
        click(R.id.btn_toilets_near);
        assertEquals(activity.getString(R.string.warn_no_location), toastText());
        assertTrue(screen() instanceof MainActivityFragment);
    }

    @Test
    public void toiletsNearShowTheFiveNearestUnderTheFreeVersionOverlay() throws Exception {
        start(52.52, 13.40);
        click(R.id.btn_toilets_near);
        GoogleMap map = map();
        List<Toilet> near = activity.getService().getToiletsNearBy(52.52, 13.40);
        // The service's nearby toilets are sorted by distance from the same point the device
        // reports. The map must show exactly the first five as a set, so marker order does not
        // matter.
        near.sort(Comparator.comparingDouble(t -> distance(52.52, 13.40, t)));
        // More than five results make sure the limit of five is really exercised, not just met by
        // a short list.
        assertTrue(near.size() > 5);
        waitFor("the five nearest", () -> shown(map).equals(positions(near.subList(0, 5))));
        // No purchase was recorded, so the free version's overlay must cover the map.
        assertEquals(View.VISIBLE, view(R.id.full_version_overlay).getVisibility());
    }

    @Test
    public void countriesAreListedFilteredAndCoveredInTheFreeVersion() {
        start(null, null);
        click(R.id.btn_search_toilets);
        StickyListHeadersListView list = countries();
        SearchableAdapter<?, ?> adapter = (SearchableAdapter<?, ?>) list.getAdapter();
        assertTrue(names(adapter).containsAll(List.of("Germany", "Austria", "Switzerland")));
        // Mixed case checks that the filter ignores case; of the three known countries only
        // Austria is left.
        type(R.id.search_country_txt, "aU");
        waitFor("the filtered countries", () -> names(adapter).equals(List.of("Austria")));
        // The sticky header of the first filtered row is the first letter of its name, so it is A
        // for Austria.
        assertEquals("A", ((TextView) adapter.getHeaderView(0, null, list.getWrappedList()).findViewById(R.id.header)).getText().toString());
        // the fast-scroll sections follow the filtered list
        assertEquals(1, adapter.getSections().length);
        // e.g. the device is turned while the filter is on
        controller.recreate();
        // recreate() replaces the activity held by the controller, so the field is re-read; the
        // old instance is destroyed.
        activity = controller.get();
        // A fresh adapter is taken from the new list, since the one above belongs to the destroyed
        // view. It must show the filter still applied.
        SearchableAdapter<?, ?> restored = (SearchableAdapter<?, ?>) countries().getAdapter();
        waitFor("the filtered countries", () -> names(restored).equals(List.of("Austria")));
        // Clearing the text must bring back the full list, at least Germany and Austria.
        type(R.id.search_country_txt, "");
        waitFor("all countries again", () -> names(restored).contains("Germany") && names(restored).contains("Austria"));
        // its button to the subscription screen is tried in AccountJobsTest
        assertEquals(View.VISIBLE, view(R.id.limited_search_overlay).getVisibility());
    }

    @Test
    public void toastsFollowTheirLevelAndPlaceholdersAndLeaveNoTimerRunning() {
        start(null, null);
        // The baseline is taken before any toast, so the final check only needs the toast timers
        // started here to have ended, whatever other threads already exist.
        long timers = timerThreads();
        // The dollar sign must reach the toast unchanged.
        Log.l(Log.L.ERROR, "Outer$Inner failed", null);
        assertEquals("Outer$Inner failed", toastText());
        // The trailing argument fills the %s placeholder, giving No toilets in Berlin.
        Log.l(Log.L.ERROR, "No toilets in %s", null, "Berlin");
        waitFor("the second toast", () -> toastText().equals("No toilets in Berlin"));
        // a toast level of WARN shows no INFO
        Log.init(activity, Log.L.WARN, Log.L.TOUCH);
        // INFO is below the WARN toast level just set, so no new toast appears. Once the timers
        // end, the last toast shown is still the Berlin one.
        Log.l(Log.L.INFO, "only logged", null);
        waitFor("the toast timers to end", () -> timerThreads() == timers);
        assertEquals("No toilets in Berlin", toastText());
    }

    private static long timerThreads() {
        // java.util.Timer names its threads Timer- followed by a number unless given a name, so
        // this counts live unnamed timer threads across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void aLoadingDialogMovesToTheRecreatedActivity() {
        start(null, null);
        // The latch keeps doInBackground blocked, so the task is still running across recreate().
        // countDown() at the end releases it.
        CountDownLatch done = new CountDownLatch(1);
        HandicapXAsyncTask<Void, Void, Void> task = new HandicapXAsyncTask<>(activity, R.string.loading,
                new HandicapXAsyncTask.AsyncTaskCompletedCallback<Void, Void>() {
                    @Override
                    public void onPostExecute(Void result) {
                    }

                    @Override
                    public Void doInBackground(Void[] params) {
                        try {
                            done.await();
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that await() cleared, and then lets the
                            // task finish with null.
                            Thread.currentThread().interrupt();
                        }
                        return null;
                    }
                });
        task.execute();
        // More than a second of looper time passes before the check, so a dialog shown after a
        // delay of up to that long is caught as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // as a fragment does when the device is turned
        HandicapXAsyncTask.onDetach(task);
        controller.recreate();
        activity = controller.get();
        // Reattaching to the recreated activity must give the dialog a context whose base is that
        // new activity, as checked below.
        HandicapXAsyncTask.onAttach(task, activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        done.countDown();
        // Once the latch is released, the task ends and the dialog taken from the new activity
        // must close.
        waitFor("the task to end", () -> !dialog.isShowing());
    }

    @Test
    public void citiesOfACountryAreFilteredAndAnEmptyCountrySaysSo() throws Exception {
        start(null, null);
        // A toilet in Luxembourg is reported first, so the country is in the list that gets
        // loaded. It is deleted later, while that list is still held.
        SendableToilet report = new SendableToilet();
        report.id = Toilet.TOILET_ID_NEW;
        report.name = "Place Guillaume";
        report.latitude = "49.6106";
        report.longitude = "6.1300";
        report.city = "Luxembourg";
        report.country = "Luxembourg";
        report.countryCode = "LU";
        activity.getService().reportToilet(report);
        click(R.id.btn_search_toilets);
        tapCountry("Germany");
        waitForScreen(CitiesFragment.class);
        StickyListHeadersListView list = view(R.id.listview_cities);
        SearchableAdapter<?, ?> adapter = (SearchableAdapter<?, ?>) list.getAdapter();
        waitFor("the cities", () -> names(adapter).containsAll(List.of("Berlin", "Hamburg", "München")));
        assertEquals(View.GONE, view(R.id.tv_no_toilets_for_country).getVisibility());
        // Lowercase with an umlaut must still match München and nothing else.
        type(R.id.search_cities_txt, "mü");
        waitFor("the filtered cities", () -> names(adapter).equals(List.of("München")));
        // toiletCount is a string on City. It is parsed so the row's text can be compared with the
        // plural resource for that number: a count of 1 picks the singular form, any other the
        // plural.
        int count = Integer.parseInt(((City) adapter.getItem(0)).toiletCount);
        View row = adapter.getView(0, null, list.getWrappedList());
        assertEquals(activity.getResources().getQuantityString(R.plurals.list_item_result_count, count, count),
                ((TextView) row.findViewById(R.id.entry_city_count)).getText().toString());

        // the country's last toilet goes after the countries were listed
        report.id = activity.getService().getToiletsByCity("Luxembourg", "Luxembourg").get(0).id;
        // The id is looked up because the report was sent with the new-toilet id. Deleting uses
        // the same report object with toBeDeleted set.
        report.toBeDeleted = true;
        activity.getService().deleteToilet(report);
        // Going back shows the country list loaded before the deletion, so Luxembourg can still be
        // tapped even though it no longer has toilets.
        activity.onBackPressed();
        waitForScreen(SearchToiletsFragment.class);
        tapCountry("Luxembourg");
        waitForScreen(CitiesFragment.class);
        waitFor("the no-toilets text", () -> view(R.id.tv_no_toilets_for_country).getVisibility() == View.VISIBLE);
        assertEquals(0, ((StickyListHeadersListView) view(R.id.listview_cities)).getAdapter().getCount());
    }

    @Test
    public void aCitysToiletsAreClusteredAndAMovedMapLoadsTheVisibleArea() throws Exception {
        // Recorded before start(), so the app sees the full version from its first screen on.
        fullVersion();
        start(null, null);
        click(R.id.btn_search_toilets);
        countries();
        // With the full version the country list is not covered.
        assertEquals(View.GONE, view(R.id.limited_search_overlay).getVisibility());
        tapCountry("Germany");
        waitForScreen(CitiesFragment.class);
        tapCity("Berlin");
        GoogleMap map = map();
        Set<LatLng> berlin = positions(activity.getService().getToiletsByCity("Berlin", "Germany"));
        // At least seven toilets, more than the five the free version shows, so all of them being
        // visible proves the full version's map.
        assertTrue(berlin.size() >= 7);
        waitFor("Berlin's toilets", () -> shown(map).equals(berlin));
        assertEquals(View.GONE, view(R.id.full_version_overlay).getVisibility());
        // Moving to a spot in Hamburg at zoom 13 must replace the markers with what lies in the
        // new visible area: the single toilet at that spot.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.553, 9.993), 13));
        waitFor("the toilet in Hamburg", () -> shown(map).equals(Set.of(new LatLng(53.553, 9.993))));
    }

    @Test
    public void theResultsListOpensTheDetailsOfTheTappedToilet() {
        start(52.52, 13.40);
        click(R.id.btn_toilets_near);
        GoogleMap map = map();
        waitFor("the markers", () -> shown(map).size() == 5);
        click(R.id.btn_results_as_list);
        waitForScreen(ToiletsListFragment.class);
        ListView list = view(R.id.tab_content_list);
        waitFor("the listed toilets", () -> list.getAdapter().getCount() == 5);
        Toilet tapped = (Toilet) list.getAdapter().getItem(2);
        // The third list entry must be one of the toilets on the map, so the list shows the same
        // results.
        assertTrue(shown(map).contains(new LatLng(Double.parseDouble(tapped.latitude), Double.parseDouble(tapped.longitude))));
        // performItemClick takes view, position and id; no row view is needed, so null is passed.
        list.performItemClick(null, 2, 2);
        waitForScreen(ToiletDetailsFragment.class);
        waitFor("the toilet's name", () -> text(R.id.details_toilet_name).equals(tapped.name));
    }

    @Test
    public void aListOpenedFromAMovedMapRefetchesTheRectangleWhenAFilterChanges() {
        fullVersion();
        start(52.52, 13.40);
        click(R.id.btn_toilets_near);
        GoogleMap map = map();
        waitFor("the toilets near", () -> shown(map).size() >= 10);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.518, 13.39), 13));
        // Waits until the markers match the freshly loaded toilets and every one lies inside the
        // camera's visible bounds.
        Set<LatLng> visible = markers(map, "the visible toilets", shown -> !shown.isEmpty()
                && shown.stream().allMatch(map.getProjection().getVisibleRegion().latLngBounds::contains));
        click(R.id.btn_results_as_list);
        waitForScreen(ToiletsListFragment.class);
        ListView list = view(R.id.tab_content_list);
        // The list must hold exactly the toilets in that rectangle.
        waitFor("the listed toilets", () -> list.getAdapter().getCount() == visible.size());
        // the user turns the filter on for public toilets only and closes the dialog
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        idle();
        Dialog filters = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FilterDialogFragment).map(f -> ((FilterDialogFragment) f).getDialog()).findFirst().get();
        filters.findViewById(R.id.filter_active).performClick();
        filters.findViewById(R.id.filter_details_public).performClick();
        // cancel() closes the dialog as the back key would, without an explicit confirm.
        filters.cancel();
        idle();
        // Passes when every listed toilet is public, all lie in the rectangle the map showed, and
        // fewer remain than before. That is, the list was fetched again for that rectangle and
        // filtered.
        waitFor("the public toilets of the rectangle", () -> {
            List<Toilet> listed = new ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                listed.add((Toilet) list.getAdapter().getItem(i));
            }
            return listed.stream().allMatch(t -> t.isPublic) && visible.containsAll(positions(listed))
                    && listed.size() < visible.size();
        });
    }

    @Test
    public void afterAFailedFirstMoveTheMapMovesOnceAndThenFollowsTheUser() {
        start(52.52, 13.40);
        View container = view(R.id.container);
        // With the container gone, the map is not laid out and has zero width, so the first camera
        // move cannot take effect.
        container.setVisibility(View.GONE);
        click(R.id.btn_toilets_near);
        GoogleMap map = map();
        MainViewModel viewModel = new ViewModelProvider(activity).get(MainViewModel.class);
        waitFor("the toilets", () -> viewModel.getToilets().getValue() != null);
        idle();
        // Confirms the first move really ran against a map without a size.
        assertEquals(0, view(R.id.map).getWidth());
        container.setVisibility(View.VISIBLE);
        // Making the container visible lays out the map. The retried move must centre within 0.02
        // degrees of the device's latitude.
        waitFor("the retried move", () -> Math.abs(map.getCameraPosition().target.latitude - 52.52) < 0.02);
        LatLng hamburg = new LatLng(53.55, 10.0);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(hamburg, 12));
        idle();
        // The camera stays where it was moved, so no further automatic move pulls it back to the
        // user.
        assertEquals(hamburg, map.getCameraPosition().target);
    }

    @Test
    public void aCityTappedAfterTheCitiesWereRestoredShowsItsToilets() throws Exception {
        start(52.52, 13.40);
        click(R.id.btn_search_toilets);
        tapCountry("Germany");
        waitForScreen(CitiesFragment.class);
        StickyListHeadersListView list = view(R.id.listview_cities);
        waitFor("the cities", () -> list.getAdapter().getCount() > 0);
        // A filter is left active before the device is turned, so the cities list is restored from
        // a filtered state.
        type(R.id.search_cities_txt, "h");
        // e.g. the device is turned while the filter is on
        controller.recreate();
        activity = controller.get();
        waitForScreen(CitiesFragment.class);
        type(R.id.search_cities_txt, "");
        // More than one city after clearing shows the restored list is complete again and not
        // still filtered to cities with an h.
        waitFor("all cities again", () -> ((StickyListHeadersListView) view(R.id.listview_cities)).getAdapter().getCount() > 1);
        tapCity("Berlin");
        GoogleMap map = map();
        Set<LatLng> berlin = positions(activity.getService().getToiletsByCity("Berlin", "Germany"));
        // Without the full version five markers are shown, and all must belong to Berlin, not to
        // whatever list was shown before recreation.
        markers(map, "Berlin's five nearest", shown -> shown.size() == 5 && berlin.containsAll(shown));
    }

    @Test
    public void theFiveNearestAreShownAgainAfterTheMapWasRecreated() {
        start(52.52, 13.40);
        click(R.id.btn_toilets_near);
        waitFor("the markers", () -> shown(map()).size() == 5);
        // e.g. the device is turned
        controller.recreate();
        activity = controller.get();
        markers(map(), "the five nearest", shown -> shown.size() == 5);
        // After recreation the map container holds exactly one child, so no second map view was
        // added next to the old one.
        assertEquals(1, ((ViewGroup) view(R.id.map)).getChildCount());
    }

    @Test
    public void toiletsLoadedBeforeTheMapIsReadyAreShown() {
        fullVersion();
        start(52.52, 13.40);
        click(R.id.btn_toilets_near);
        waitFor("the markers", () -> shown(map()).size() >= 10);
        click(R.id.btn_results_as_list);
        waitForScreen(ToiletsListFragment.class);
        // e.g. the device is turned: the map behind the list loads its toilets before it has a view
        controller.recreate();
        activity = controller.get();
        waitForScreen(ToiletsListFragment.class);
        activity.onBackPressed();
        // Going back from the list must show the toilets loaded while the map had no view yet.
        markers(map(), "the toilets near", shown -> shown.size() >= 10);
    }

    @Test
    public void aCityWhoseToiletsHaveNoReadableCoordinatesOpensAnEmptyMap() throws Exception {
        start(52.52, 13.40);
        SendableToilet report = new SendableToilet();
        report.id = Toilet.TOILET_ID_NEW;
        report.name = "Rathaus";
        // Decimal commas make the coordinates unreadable by Double.parseDouble. The map must stay
        // empty while the view model holds the one toilet.
        report.latitude = "52,13";
        report.longitude = "11,62";
        report.city = "Magdeburg";
        report.countryCode = "DE";
        activity.getService().reportToilet(report);
        try {
            click(R.id.btn_search_toilets);
            tapCountry("Germany");
            waitForScreen(CitiesFragment.class);
            tapCity("Magdeburg");
            GoogleMap map = map();
            MainViewModel viewModel = new ViewModelProvider(activity).get(MainViewModel.class);
            waitFor("the toilet", () -> viewModel.getToilets().getValue() != null && viewModel.getToilets().getValue().size() == 1);
            idle();
            assertEquals(Set.of(), shown(map));
        } finally {
            // Runs even when the checks fail, so the Magdeburg report does not stay in the
            // backend's data.
            report.id = activity.getService().getToiletsByCity("Magdeburg", "Germany").get(0).id;
            report.toBeDeleted = true;
            activity.getService().deleteToilet(report);
        }
    }

    @Test
    public void aToiletTappedWhileTheMapReloadsShowsItsHeader() {
        fullVersion();
        start(52.52, 13.40);
        click(R.id.btn_toilets_near);
        GoogleMap map = map();
        MainViewModel viewModel = new ViewModelProvider(activity).get(MainViewModel.class);
        markers(map, "the toilets near", shown -> shown.size() >= 10);
        List<Toilet> near = viewModel.getToilets().getValue();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.518, 13.39), 13));
        // Waits for a list that is a new object, not the one loaded near the start point, and for
        // as many visible markers as distinct positions, so no place shows two visible markers.
        markers(map, "the visible toilets, each once", shown -> viewModel.getToilets().getValue() != near
                && map.getMarkers().stream().filter(Marker::isVisible).count() == shown.size());
        List<Toilet> before = viewModel.getToilets().getValue();
        Marker tapped = map.getMarkers().stream().filter(Marker::isVisible).findFirst().get();
        // the camera centres on the toilet and the map reloads the visible area before the slide ends
        ShadowChoreographer.setPaused(true);
        map.performMarkerClick(tapped);
        // Compared by reference: a new list object means the visible area was loaded again.
        waitFor("the reloaded toilets", () -> viewModel.getToilets().getValue() != before);
        ShadowChoreographer.setPaused(false);
        // Releases the frames and runs a second of looper time, so the slide and the header update
        // can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tapped toilet is found by position in the list that was current at the tap. Its name
        // must be in the header even though the list has been replaced since.
        Toilet toilet = before.stream().filter(t -> positions(List.of(t)).contains(tapped.getPosition())).findFirst().get();
        assertEquals(toilet.name, text(R.id.textview_listentry_toilet_name));
    }

    private void fullVersion() {
        // Tests that use this call it before start(), so the purchase exists when the app first
        // looks for one.
        StandInStore.addPurchase(new Purchase(List.of("full_version_yearly_sub"), Purchase.PurchaseState.PURCHASED,
                System.currentTimeMillis(), true));
    }

    private GoogleMap map() {
        NMapFragment screen = waitForScreen(NMapFragment.class);
        // A one-element array lets the callback lambda store the map, since a local variable it
        // captures cannot be assigned.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync may run its callback later, so the wait lasts until it has stored the map.
        waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** Waits until the map shows the toilets the app holds, and they meet the condition. */
    private Set<LatLng> markers(GoogleMap map, String what, Predicate<Set<LatLng>> condition) {
        MainViewModel viewModel = new ViewModelProvider(activity).get(MainViewModel.class);
        // On every poll the markers are compared with the view model's current toilets. A
        // condition met by markers left from an earlier load therefore does not pass.
        waitFor(what, () -> viewModel.getToilets().getValue() != null
                && shown(map).equals(positions(viewModel.getToilets().getValue())) && condition.test(shown(map)));
        return shown(map);
    }

    /** Where the map shows a marker. */
    private static Set<LatLng> shown(GoogleMap map) {
        // Hidden markers still held by the map are ignored. Markers at the same position count
        // once, because the result is a set.
        return map.getMarkers().stream().filter(Marker::isVisible).map(Marker::getPosition).collect(Collectors.toSet());
    }

    private static Set<LatLng> positions(List<Toilet> toilets) {
        Set<LatLng> result = new HashSet<>();
        for (Toilet t : toilets) {
            // Two toilets at the same coordinates give one entry. An unreadable coordinate throws
            // a NumberFormatException.
            result.add(new LatLng(Double.parseDouble(t.latitude), Double.parseDouble(t.longitude)));
        }
        return result;
    }

    private static float distance(double latitude, double longitude, Toilet t) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into the first element of the array.
        Location.distanceBetween(latitude, longitude, Double.parseDouble(t.latitude), Double.parseDouble(t.longitude), result);
        return result[0];
    }

    /** The names of the listed countries or cities, as the filter shows them. */
    private static List<String> names(SearchableAdapter<?, ?> adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only the text before the first colon is kept, so an item reading X:Y yields X. Text
            // without a colon is kept whole.
            names.add(adapter.getItem(i).toString().split(":")[0]);
        }
        return names;
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        // idle() runs what the text change posted to the main looper before the caller checks the
        // list.
        idle();
    }

    private StickyListHeadersListView countries() {
        waitForScreen(SearchToiletsFragment.class);
        StickyListHeadersListView list = view(R.id.listview_countries);
        // Returns only once the list holds at least one country, so a tap or count does not meet a
        // list that is still empty.
        waitFor("the countries", () -> list.getAdapter().getCount() > 0);
        return list;
    }

    private void tapCountry(String name) {
        tap(countries(), name);
    }

    private void tapCity(String name) {
        StickyListHeadersListView list = view(R.id.listview_cities);
        waitFor("the cities", () -> list.getAdapter().getCount() > 0);
        tap(list, name);
    }

    private void tap(StickyListHeadersListView list, String name) {
        List<String> names = names((SearchableAdapter<?, ?>) list.getAdapter());
        int position = names.indexOf(name);
        // The message lists the names found, so a failure shows what the list held instead.
        assertTrue(name + " in " + names, position >= 0);
        // The position in the names list is the adapter position, and the click goes to the
        // wrapped ListView, where item click listeners are set.
        list.getWrappedList().performItemClick(null, position, position);
        idle();
    }
}
