package de.weldazo.handicapx.util;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.logging.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MapUtils {
    private static Geocoder GEO_CODER_LOCALIZED;

    /**
     * Uses the activity's localized geocoder; the static field is never read here.
     */
    public static Geocoder getGeoCoderLocalized(MainActivity activity) {
        return activity.getGeoCoderLocalized();
    }

    /**
     * return the best guess for a matching geographical location for a given name
     *
     * @param name            - name of possible geographical location
     * @param activity        - the activity that is used to display things and provides the options to get the geoCoder.
     * @param maxResultNumber - the limit of results we want to get max.
     *                        This is NOT the count of actual results but the limit of it
     * @return the best guess for a matching geographical location
     */
    public static HandicapXAsyncTask<Void, Void, List<Address>> createGeocodingTask(
            final String name,
            final MainActivity activity,
            final OnGeocodingTaskPostExecute onPostExecute,
            final int maxResultNumber
    ) {
        return MapUtils.createGeocodingTask(null, name, activity, onPostExecute, maxResultNumber);
    }

    /**
     * return the most fitting address for a given Latitude and Longitude.
     *
     * @param latLng          - geographical location
     * @param activity        - the activity that is used to display things and provides the options to get the geoCoder.
     * @param maxResultNumber - the limit of results to get.
     *                        This is not the actual result value but the limit of it!
     * @return the best guess for a matching address for the latitude and longitude
     */
    public static HandicapXAsyncTask<Void, Void, List<Address>> createGeocodingTask(
            final LatLng latLng,
            final MainActivity activity,
            final OnGeocodingTaskPostExecute onPostExecute,
            final int maxResultNumber
    ) {
        return MapUtils.createGeocodingTask(latLng, null, activity, onPostExecute, maxResultNumber);
    }

    private static HandicapXAsyncTask<Void, Void, List<Address>> createGeocodingTask(
            final LatLng latLng,
            final String name,
            final MainActivity activity,
            final OnGeocodingTaskPostExecute onPostExecute,
            final int maxResultNumber
    ) {

        // Geocoding blocks, so it runs in the background while a loading message is shown.
        return new HandicapXAsyncTask<>(activity, R.string.loading, new HandicapXAsyncTask.AsyncTaskCompletedCallback<Void, List<Address>>() {
            @Override
            public List<Address> doInBackground(Void[] params) {
                final Geocoder coder = activity.getGeoCoderLocalized();
                List<Address> foundResults = new ArrayList<>();
                try {
                    // A name takes priority over coordinates. If neither is given, the result is
                    // an empty list.
                    if (name != null) {
                        foundResults = coder.getFromLocationName(name, maxResultNumber);
                    } else if (latLng != null) {
                        foundResults = coder.getFromLocation(
                                latLng.latitude,
                                latLng.longitude,
                                maxResultNumber
                        );
                    }
                } catch (IOException e) {
                    // don't stop the app if location name or geolocation can't be found
                    Log.l(Log.L.ERROR, R.string.logging_error_getting_geolocation, e, latLng, name);
                }

                // Never null after an IOException; callers get an empty list instead.
                return foundResults;
            }

            @Override
            public void onPostExecute(List<Address> addresses) {
                onPostExecute.onGeocodingTaskPostExecute(addresses);
            }
        });
    }

    public interface OnGeocodingTaskPostExecute {
        void onGeocodingTaskPostExecute(List<Address> addresses);
    }

}
