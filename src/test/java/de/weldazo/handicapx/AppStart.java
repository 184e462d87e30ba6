/*
 * Runs MainActivity under Robolectric against a locally started backend and, when asked, with a
 * fixed GPS and network position. It then renders the whole window to a PNG and prints the visible
 * texts to standard output. The order of steps matters. The base URL property, the granted
 * permissions and the last-known locations are all set before the activity is built, so they are
 * in place while it starts. Live location updates are simulated only after setup(). The main
 * looper is drained for about three seconds before drawing, so results posted by background work
 * appear in the picture.
 */
package de.weldazo.handicapx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.weldazo.handicapx.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Not a test but the start command: starts the backend stand-in, points the app at it, gives the
 * device the location -Dlat / -Dlng if both are given, launches MainActivity, writes
 * target/start-screen.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0);
        System.setProperty("hx.baseUrl", backend.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Location location = null;
        ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
        // Both properties must be present; with only one set, no permission is granted and no
        // location is given. A value that Double.parseDouble cannot read ends the run with a
        // NumberFormatException.
        if (System.getProperty("lat") != null && System.getProperty("lng") != null) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(System.getProperty("lat")));
            location.setLongitude(Double.parseDouble(System.getProperty("lng")));
            // Accuracy is in metres: a fix good to 10 m.
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            // Both providers get the same last-known fix, so the app finds it whichever provider
            // it asks.
            locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
            locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
            System.out.println("Location: " + location.getLatitude() + ", " + location.getLongitude());
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (location != null) {
            // Sent after setup(), so a listener registered while the activity started also
            // receives the position as an update.
            locationManager.simulateLocation(LocationManager.GPS_PROVIDER, location);
            locationManager.simulateLocation(LocationManager.NETWORK_PROVIDER, location);
        }
        // background tasks (e.g. the total count) post their results to the main looper
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of idle plus a 100 ms sleep give work on other threads up to about
            // three seconds to post its results. idle() alone would only run what is already
            // queued.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the width or height is zero, so this relies on setup() having
        // laid out the decor view at the configured 360x640 dp size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs returns false when target already exists; that result is ignored, and only a
        // failing stream open below would stop the run.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/start-screen.png");
        System.out.println("Total toilets (shown on the country list): " + SharedPrefManager.INSTANCE.getTotalToilets());
        printTexts(root);
        backend.stop();
    }

    /**
     * Depth-first walk in child order. A view that is not VISIBLE is skipped together with all its
     * children, so a text inside a hidden or gone parent is never printed. TextViews with empty
     * text are skipped; subclasses such as buttons and edit fields are printed too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
