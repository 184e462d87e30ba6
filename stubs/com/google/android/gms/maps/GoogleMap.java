// Stand-in for the Google Maps SDK class GoogleMap, rendering nothing: it keeps the camera, markers,
// settings and listeners, works out the visible region with Web Mercator math (256 dp tiles) from
// the size of the SupportMapFragment's view, and reports camera changes to the listeners on the
// main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double TILE_SIZE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private boolean myLocationEnabled;

    private OnCameraChangeListener cameraChangeListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    /**
     * Stored only: nothing in this stub calls the drag, info-window click or info-window
     * long-click listeners, while the Maps SDK calls them when the user drags a marker or taps its
     * info window.
     */
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap() {
    }

    /** Binds the map to its fragment's (new) view; a change of the view's size moves the camera's view. */
    void setView(View view) {
        this.view = view;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean resized = right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop;
                if (resized && right > left && bottom > top) {
                    reportCamera();
                }
            }
        });
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public final float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public final void moveCamera(CameraUpdate update) {
        moveTo(update.apply(this));
    }

    /** Nothing is drawn, so the camera goes to its end position at once. */
    public final void animateCamera(CameraUpdate update) {
        moveTo(update.apply(this));
    }

    private void moveTo(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        if (position.target.equals(camera.target) && zoom == camera.zoom) {
            return;
        }
        camera = new CameraPosition(position.target, zoom);
        reportCamera();
    }

    /** The camera listeners hear of a change on the main thread after the call that made it. */
    private void reportCamera() {
        // Each change yields exactly one move, one change and one idle call, in that order, while
        // the Maps SDK may call onCameraMove many times as the camera travels.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveListener != null) {
                    cameraMoveListener.onCameraMove();
                }
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private int width() {
        return view == null ? 0 : view.getWidth();
    }

    private int height() {
        return view == null ? 0 : view.getHeight();
    }

    /** Size of the whole world in pixels at the given zoom. */
    private double worldSize(double zoom) {
        return TILE_SIZE_DP * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /** Web Mercator y in radians, growing northwards. */
    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(mercatorY)));
    }

    /** The camera that shows the bounds inside the padded map view, less padding on each side. */
    CameraPosition fit(LatLngBounds bounds, int padding) {
        int width = width();
        int height = height();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        if (east < west) {
            east += 360;
        }
        double south = mercatorY(bounds.southwest.latitude);
        double north = mercatorY(bounds.northeast.latitude);
        double usableWidth = Math.max(1, width - paddingLeft - paddingRight - 2 * padding);
        double usableHeight = Math.max(1, height - paddingTop - paddingBottom - 2 * padding);
        double zoomX = Math.log(usableWidth / worldSize(0) * 360 / (east - west)) / Math.log(2);
        double zoomY = Math.log(usableHeight / worldSize(0) * 2 * Math.PI / (north - south)) / Math.log(2);
        LatLng center = new LatLng(latitude((south + north) / 2), (west + east) / 2);
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
    }

    /** The camera target sits in the middle of the view less the map padding. */
    public final Projection getProjection() {
        int width = width();
        int height = height();
        LatLng target = camera.target;
        if (width == 0 || height == 0) {
            return new Projection(new VisibleRegion(new LatLngBounds(target, target)));
        }
        double scale = worldSize(camera.zoom);
        double centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
        double centerY = paddingTop + (height - paddingTop - paddingBottom) / 2.0;
        double west = target.longitude - centerX / scale * 360;
        double east = target.longitude + (width - centerX) / scale * 360;
        if (east - west >= 360) {
            west = -180;
            east = Math.nextDown(180.0);
        }
        double y = mercatorY(target.latitude);
        double north = latitude(y + centerY / scale * 2 * Math.PI);
        double south = latitude(y - (height - centerY) / scale * 2 * Math.PI);
        return new Projection(new VisibleRegion(
                new LatLngBounds(new LatLng(south, west), new LatLng(north, east))));
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /** No traffic layer is drawn. */
    public final void setTrafficEnabled(boolean enabled) {
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Only a flag here: the Maps SDK throws SecurityException when the layer is enabled without a
     * location permission, and it draws a location dot, which this stub never does.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** The newest last known location of the enabled providers, or null while the layer is off. */
    public final Location getMyLocation() {
        // Gives null while the layer is off, where the Maps SDK throws IllegalStateException; with
        // the layer on, this stub reads the system LocationManager rather than the SDK's own
        // location source.
        if (!myLocationEnabled || view == null) {
            return null;
        }
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public final void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Stand-in only (no such method on the real map): the markers now on the map, for tests. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Stand-in only (no such method on the real map): a tap on the marker. Unless the click
     * listener consumes it, the camera centres on the marker and its info window opens.
     */
    public void performMarkerClick(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        moveTo(new CameraPosition(marker.getPosition(), camera.zoom));
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window != null || marker.getTitle() != null) {
            marker.showInfoWindow();
        }
    }

    /** Stand-in only (no such method on the real map): a tap on the map away from any marker. */
    public void performMapClick(LatLng point) {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }
}
