package de.weldazo.handicapx;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.StandInStore;

import de.weldazo.handicapx.backend.BackendServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does (HandicapX, then MainActivity) against the backend stand-in on
 * 127.0.0.1, and lets a test go where a user goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class JobTestBase {
    /** One stand-in per class loader, started before ConnectionUtil reads its address. */
    protected static final BackendServer backend;

    static {
        try {
            // The static block runs once per class loader, so every test class that shares that
            // loader also shares this one backend and its data.
            backend = BackendServer.start(0);
        } catch (IOException e) {
            // An IOException here makes class initialisation fail, so every test of a subclass
            // fails instead of running without a backend.
            throw new IllegalStateException(e);
        }
        // Set before any test builds the app, so the address is already in place when the app
        // first reads it.
        System.setProperty("hx.baseUrl", backend.baseUrl());
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @After
    public void tearDown() {
        // This reset sits outside the null check, so it also runs for tests that never called
        // start().
        StandInStore.reset();
        // The controller is null when a test never called start().
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the app; with a location, the device has a fix there and the permission. */
    protected MainActivity start(Double latitude, Double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        if (latitude != null) {
            // Both permissions are granted, so a check for either the fine or the coarse
            // permission passes.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // Without a time, the fix would date from time 0.
            location.setTime(System.currentTimeMillis());
            // The fix is set before setup(), so the activity already finds it while it starts.
            shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
        // setup() drives the activity through create, start and resume to a visible state.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what is due on the main thread, and gives background work a moment to post back. */
    protected void idle() {
        // There are three rounds of idling and a 20 ms sleep, so at least 60 ms pass. The final
        // idle then runs whatever background work posted meanwhile.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        // The wait gives up after 200 rounds of 50 ms, about 10 s. The looper is idled before each
        // check, so results that were posted get seen.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // This keeps the interrupt flag set for the caller. The loop itself goes on.
            Thread.currentThread().interrupt();
        }
    }

    protected Fragment screen() {
        // Without this, a fragment committed just now would not be found yet.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected <F extends Fragment> F waitForScreen(Class<F> type) {
        // A fragment can be found before its view exists, so the wait also needs getView() to be
        // non-null.
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null);
        return (F) screen();
    }

    protected <V extends View> V view(int id) {
        V view = activity.findViewById(id);
        // On failure, the message names the id's resource entry rather than its number.
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * The text of the app's own toast (CustomToast) on this activity, once it has been shown; a
     * toast of an earlier test's activity may still come late.
     */
    protected String toastText() {
        // The context is compared with this activity, so a late toast from an earlier test's
        // activity does not count.
        waitFor("a toast", () -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView().getContext() == activity);
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }
}
