package de.weldazo.handicapx;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.vending.licensing.MyLicenseChecker;
import com.google.android.vending.licensing.RedeemCodeService;

import de.weldazo.handicapx.connection.ConnectionFailedException;
import de.weldazo.handicapx.connection.IToiletService;
import de.weldazo.handicapx.connection.ToiletServiceImpl;
import de.weldazo.handicapx.fragments.AboutFragment;
import de.weldazo.handicapx.fragments.FeedBackFragment;
import de.weldazo.handicapx.fragments.FilterDialogFragment;
import de.weldazo.handicapx.fragments.MainActivityFragment;
import de.weldazo.handicapx.fragments.SearchToiletsFragment;
import de.weldazo.handicapx.fragments.SubscriptionFragment;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.util.HandicapXAsyncTask;
import de.weldazo.handicapx.util.LicensePolicy;
import de.weldazo.handicapx.util.LocationUpdateListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The single activity: hosts the screens in R.id.container, owns the service, the location
 * updates, the billing client and the options menu.
 */
public class MainActivity extends AppCompatActivity {

    public enum FragmentSlideDirection {
        RTL, BT
    }

    private IToiletService service;
    private MainViewModel viewModel;
    private BillingClient billingClient;
    private LocationManager locationManager;
    private Location location;
    /**
     * Starts true because the first screen is committed without the back stack, so the back-stack
     * listener does not run for it.
     */
    private boolean filterOptionVisible = true;
    /**
     * Copy-on-write so a listener may unregister itself, or another, while
     * notifyLocationUpdateListeners iterates, without a ConcurrentModificationException;
     * addIfAbsent keeps each listener in the list once.
     */
    private final CopyOnWriteArrayList<LocationUpdateListener> locationUpdateListeners = new CopyOnWriteArrayList<>();
    /**
     * Registered from onResume on the main thread, so fixes arrive on the main looper and
     * listeners run there.
     */
    private final LocationListener locationListener = newLocation -> {
        location = newLocation;
        notifyLocationUpdateListeners();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate, which restores fragments whose tasks may use it at once.
        service = new ToiletServiceImpl(getLocaleToUse(), new MyLicenseChecker(this, new LicensePolicy()), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.init(this, Log.L.INFO, Log.L.TOUCH);

        viewModel = new ViewModelProvider(this).get(MainViewModel.class);
        viewModel.checkForFullVersion();
        viewModel.loadFilterOptions();
        viewModel.loadCurrentSubscription();

        // The filter item is hidden on the country search and shown on every other screen.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> setFilterOptionVisibility(
                !(getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchToiletsFragment)));
        if (savedInstanceState == null) {
            // Only on a fresh start, because after recreation the fragment manager restores the
            // screens itself and another one would stack a second copy. The first screen stays off
            // the back stack, so back from it leaves the activity.
            startFragmentTransaction(new MainActivityFragment(), null, false, FragmentSlideDirection.RTL);
        }

        // Both requests block on the network, so they run off the main thread.
        new Thread(() -> {
            try {
                // A failed count is only logged, and the thread still goes on to the device code.
                viewModel.setTotalToilets(service.getAllToiletsCount());
            } catch (ConnectionFailedException e) {
                Log.l(Log.L.ERROR, R.string.connection_error, e, e.getResponseCode());
            } catch (XmlPullParserException | IOException e) {
                Log.l(Log.L.ERROR, R.string.logging_error, e);
            }
            RedeemCodeService.generateAndSaveCode(this);
            // Checked again after the device code is saved, because the check in onCreate may have
            // run before the code existed.
            viewModel.checkForFullVersion();
        }).start();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!hasLocationPermission()) {
            // Either permission is enough, and once it is granted onResume starts the updates.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        billingClient = BillingClient.newBuilder(this).setListener((result, purchases) -> {
            // A null list changes nothing, and every listed purchase goes to the view model
            // whatever the result code.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    viewModel.handlePurchase(purchase);
                }
            }
        }).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    viewModel.setBillingClientReady(true);
                    // Silent, so failures at start-up only reach the view model and never show a
                    // toast.
                    queryProductOptions(true);
                    queryPurchases(true);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                viewModel.setBillingClientReady(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission there are no updates; the permission dialog resumes the activity again.
        if (!hasLocationPermission()) {
            return;
        }
        // Both providers may run at once, and whichever delivers last sets location.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // At most one update every 5000 ms, and only after moving 10 m.
                locationManager.requestLocationUpdates(provider, 5000, 10, locationListener);
                // start from the newest last known location
                Location last = locationManager.getLastKnownLocation(provider);
                // Compared by fix time, so an older GPS fix never replaces a newer network fix or
                // the one kept from before the pause.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
        // Listeners hear only of a known location, never of null.
        if (location != null) {
            notifyLocationUpdateListeners();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates run only between onResume and onPause, and onResume registers them again.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The billing connection lives as long as the activity.
        billingClient.endConnection();
    }

    private boolean hasLocationPermission() {
        // Coarse alone counts as granted, so fixes may only be network-accurate.
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void notifyLocationUpdateListeners() {
        for (LocationUpdateListener listener : locationUpdateListeners) {
            listener.onLocationUpdated();
        }
    }

    /**
     * A listener registered while a location is known hears about it at once, so a screen opened
     * after the last fix (e.g. the map, which fetches in onCreate) starts with it.
     */
    public void registerLocationUpdateListener(LocationUpdateListener listener) {
        // A listener that is already registered is not called again.
        if (locationUpdateListeners.addIfAbsent(listener) && location != null) {
            listener.onLocationUpdated();
        }
    }

    public void unregisterLocationUpdateListener(LocationUpdateListener listener) {
        locationUpdateListeners.remove(listener);
    }

    /**
     * The latest fix, or null when none is known yet.
     */
    public Location getLocation() {
        return location;
    }

    public void showNoGpsWarning() {
        Log.l(Log.L.WARN, R.string.warn_no_location, null);
    }

    public IToiletService getService() {
        return service;
    }

    public Locale getLocaleToUse() {
        return Locale.getDefault();
    }

    public Geocoder getGeoCoderLocalized() {
        return new Geocoder(this, getLocaleToUse());
    }

    /**
     * The country name of the current location in the locale in use, or null when there is no
     * location or the geocoder finds none.
     */
    public String getCountryLocalized() {
        if (location == null) {
            return null;
        }
        try {
            // Only the first address is asked for. A failed lookup gives null, the same as when
            // none is found.
            List<Address> addresses = getGeoCoderLocalized().getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0).getCountryName();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fetches toilets by city, by the rectangle between (latitude2, longitude2) in the south-west
     * and (latitude, longitude) in the north-east, or near (latitude, longitude), and hands them to
     * the view model.
     */
    public void runFetchToiletsTask(final boolean useBounds, final boolean withCity, final String cityName, final String countryName,
                                    final double latitude, final double longitude, final double latitude2, final double longitude2,
                                    final Location myLocation) {
        new HandicapXAsyncTask<Void, Void, List<Toilet>>(this, R.string.loading, new HandicapXAsyncTask.AsyncTaskCompletedCallback<Void, List<Toilet>>() {
            @Override
            public List<Toilet> doInBackground(Void[] params) {
                try {
                    // Bounds win over city, and city wins over the near-by search. The rectangle
                    // is passed south-west corner first.
                    if (useBounds) {
                        return service.getToiletsNearByRectangle(latitude2, longitude2, latitude, longitude);
                    }
                    if (withCity) {
                        // the implementation takes the city first
                        return service.getToiletsByCity(cityName, countryName);
                    }
                    return service.getToiletsNearBy(latitude, longitude);
                } catch (ConnectionFailedException e) {
                    Log.l(Log.L.ERROR, R.string.connection_error, e, e.getResponseCode());
                } catch (XmlPullParserException | IOException e) {
                    Log.l(Log.L.ERROR, R.string.logging_error, e);
                }
                // return a empty list on error
                return new ArrayList<>();
            }

            @Override
            public void onPostExecute(List<Toilet> result) {
                viewModel.updateToilets(result, myLocation);
            }
        }).execute();
    }

    public void startNavigationIntent(Location target) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + target.getLatitude() + "," + target.getLongitude()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.l(Log.L.ERROR, R.string.error_no_navigation_app_found, e);
        }
    }

    public void startFragmentTransaction(Fragment fragment, FragmentSlideDirection direction) {
        // Every screen opened by the others goes on the back stack, so back returns to its opener.
        startFragmentTransaction(fragment, null, true, direction);
    }

    public void startFragmentTransaction(Fragment fragment, String tag, boolean addToBackStack, FragmentSlideDirection direction) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // BT slides the new screen up with no exit animation for the old one, and on back only the
        // leaving screen slides down.
        if (direction == FragmentSlideDirection.RTL) {
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            transaction.setCustomAnimations(R.anim.slide_in_bottom, 0, 0, R.anim.slide_out_bottom);
        }
        // The tag also names the back-stack entry, so popBackstack can return to it by name.
        transaction.replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        // The commit runs later on the main thread, so the new fragment cannot be found yet on
        // return. The back-stack listener fires once the commit is applied.
        transaction.commit();
    }

    public void popBackstack(String name, int flags) {
        getSupportFragmentManager().popBackStack(name, flags);
    }

    public void goToSubscriptionScreen() {
        startFragmentTransaction(new SubscriptionFragment(), FragmentSlideDirection.RTL);
    }

    public void setFilterOptionVisibility(boolean visible) {
        filterOptionVisible = visible;
        // Makes the menu run onPrepareOptionsMenu again, which applies the flag.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_filter).setVisible(filterOptionVisible);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                // the dialog itself covers the filters with a hint in the free version
                new FilterDialogFragment().show(getSupportFragmentManager(), null);
                return true;
            case R.id.action_subscription:
                goToSubscriptionScreen();
                return true;
            case R.id.action_about:
                startFragmentTransaction(new AboutFragment(), FragmentSlideDirection.RTL);
                return true;
            case R.id.action_feedback:
                startFragmentTransaction(new FeedBackFragment(), FragmentSlideDirection.RTL);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Queries the subscription products; an empty list (also on failure) shows the screen's
     * loading-failed part. silent is true for the app's own query and false when the user pressed
     * retry: only then is a failed query also told as a toast.
     */
    public void queryProductOptions(final boolean silent) {
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(viewModel.getSubProducts()).build(),
                (result, productDetails) -> {
                    boolean ok = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                    if (!ok && !silent) {
                        Log.l(Log.L.ERROR, R.string.connection_error, null, result.getResponseCode());
                    }
                    // A failed query and a null list both become an empty list.
                    viewModel.queryProductDetails(ok && productDetails != null ? productDetails : Collections.<ProductDetails>emptyList());
                });
    }

    /**
     * Hands each subscription the store knows to the view model and ends the stored one when the
     * store knows none. silent is true for the app's own query and false when the user pressed
     * restore: only then is a failure or "no active subscription" also told as a toast.
     */
    public void queryPurchases(final boolean silent) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (!silent) {
                            Log.l(Log.L.ERROR, R.string.connection_error, null, result.getResponseCode());
                        }
                        // A failed query keeps the stored subscription, so only a successful empty
                        // answer ends it.
                        return;
                    }
                    if (purchases.isEmpty()) {
                        viewModel.terminateSubscription();
                        if (!silent) {
                            Log.l(Log.L.INFO, R.string.subscriptions_no_active_subscriptions, null);
                        }
                    }
                    for (Purchase purchase : purchases) {
                        viewModel.handlePurchase(purchase);
                    }
                });
    }

    public void purchaseSubscription(ProductDetails productDetails, String offerToken) {
        // The outcome arrives in the purchases listener set in onCreate.
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).setOfferToken(offerToken).build())).build());
    }
}
