/*
 * Shows accessible toilets on a Google map, grouped by the maps clustering library, and lets the
 * user tap a single location to see a summary header or tap a cluster to see counts and zoom to
 * it. Queries go out through the activity's runFetchToiletsTask, and result lists come back
 * through the shared view model's toilets LiveData into setToilets. onToiletsReceived runs only
 * once both the map from onMapReady and a list exist, and then rebuilds every marker. The
 * isFirstLoad flag, shared by the lifecycle callbacks, camera callbacks and fetchToilets, decides
 * whether a query comes from the fragment arguments and moves the camera, or comes from the
 * visible map rectangle after the camera settles.
 */
package de.weldazo.handicapx.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.MainViewModel;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.objects.ToiletFilter;
import de.weldazo.handicapx.util.HandicapXAsyncTask;
import de.weldazo.handicapx.util.LocationUpdateListener;

import java.io.IOException;
import java.util.List;

/**
 * Implements many listener interfaces so that the fragment itself is the callback for the map, the
 * cluster manager, its own buttons, the layer popup menu and location updates from the activity.
 */
public class NMapFragment extends Fragment implements LocationSource.OnLocationChangedListener, OnMapReadyCallback,
     View.OnClickListener, ClusterManager.OnClusterItemClickListener<NMapFragment.ToiletClusterItem>,
     GoogleMap.InfoWindowAdapter, ClusterManager.OnClusterClickListener<NMapFragment.ToiletClusterItem>,
     ClusterManager.OnClusterInfoWindowClickListener<NMapFragment.ToiletClusterItem>,
     PopupMenu.OnMenuItemClickListener, GoogleMap.OnCameraIdleListener,
     GoogleMap.OnCameraMoveListener, LocationUpdateListener {

    /**
     * Length in milliseconds of each half of the slide in animateBottom, so a full swap of header
     * and results button takes about 400 ms.
     */
    public static final int ANIMATION_DURATION = 200;

    /**
     * Pairs a Toilet with its already parsed position so the clustering library can place it, and
     * keeps the toilet for icon choice, counts and the details header; title, snippet and z-index
     * are null, so an item supplies none of its own.
     */
    public class ToiletClusterItem implements ClusterItem {

        /**
         * Read for isPublic when choosing icons and counting, and for name, rating and id when
         * filling the header or opening details.
         */
        public final Toilet toilet;

        /**
         * Computed once by getLatLng when the item is built, so getPosition needs no parsing.
         */
        public final LatLng position;

        public ToiletClusterItem(Toilet toilet, LatLng position) {
            super();
            this.toilet = toilet;
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return this.position;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }

        @Override
        public Float getZIndex() {
            return null;
        }
    }

    /**
     * For a point query only latitude and longitude are used; for a rectangle query
     * latitude/longitude hold the northeast corner and latitude2/longitude2 the southwest corner.
     * All four are sent with each fetch and passed to the list fragment.
     */
    private double latitude;
    private double longitude;
    private double latitude2;
    private double longitude2;

    /**
     * Set by onClusterClick and cleared by onClusterItemClick; getInfoWindow draws the count
     * overlay only while it is non-null.
     */
    private Cluster<ToiletClusterItem> clickedCluster;
    private View layerBtn;
    private GoogleMap googleMap;
    /**
     * Last single item tapped; restoreMarkers shows its circle marker again, and a tap on the
     * header opens this toilet's details.
     */
    private ToiletClusterItem clickedClusterItem;
    /**
     * Tracks which of the results button and the details header is on screen, so animateBottom
     * swaps them only on a real change of state.
     */
    private boolean headerVisible;
    private View toiletDetailsHeader;
    private View btnResultsAsList;
    /**
     * Inflated once without a parent and returned as the info window of every tapped cluster, its
     * text refreshed each time.
     */
    private View clusterDetails;
    private PopupMenu menu;
    private boolean showCity;
    /**
     * Record the kind of the last query so the list fragment repeats it; showCity also makes each
     * new result set recentre the camera.
     */
    private boolean byRectangle;
    private String cityName;
    private String countryName;
    private View zoomOut;
    private View zoomIn;
    /**
     * Created on the first rebuild and then reused; its items are cleared before each rebuild.
     */
    private ClusterManager<ToiletClusterItem> clusterManager;
    private DefaultClusterRenderer<ToiletClusterItem> defaultClusterRenderer;
    private List<Toilet> toilets;
    /**
     * Teardrop markers used to highlight the tapped item; googleMap.clear() removes them, so
     * onToiletsReceived adds them again, hidden at 0,0, after every rebuild.
     */
    private Marker publicMarker;
    private Marker nonpublicMarker;
    /**
     * Loaded in onMapReady; circles draw ordinary items, teardrops draw the highlight.
     */
    private BitmapDescriptor publicCircle;
    private BitmapDescriptor nonPublicCircle;
    private BitmapDescriptor publicTeardrop;
    private BitmapDescriptor nonPublicTeardrop;
    private MainActivity activity;
    /**
     * 16 dp in pixels, used as map padding on each side.
     */
    private int defaultPadding;
    /**
     * True until the first camera idle or pause. While true, fetchToilets reads the fragment
     * arguments and onToiletsReceived moves the camera to the results; afterwards fetches use the
     * visible region. onMapReady sets it back to true.
     */
    private boolean isFirstLoad = true;
    private View zoomHolder;
    /**
     * Handed to HandicapXAsyncTask.onAttach and onDetach as the fragment attaches and detaches.
     */
    private HandicapXAsyncTask<Void, Void, List<Toilet>> getToiletsTask;
    /**
     * Last known device location, refreshed from the activity, kept across recreation in the saved
     * state and sent with each fetch and to the list fragment.
     */
    private Location myLocation;
    private Observer<List<ToiletFilter>> toiletFilterObserver;
    private MainViewModel viewModel;
    private Button fullVersionButton;
    private TextView fullVersionOverlayHintText;
    private View fullVersionOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate and sets the same field; this assignment reads it from
        // getActivity.
        activity = (MainActivity) getActivity();

        // Initializes the maps and adds the map fragment, unless a recreated fragment got it back
        MapsInitializer.initialize(getActivity());

        int mapId = R.id.map;
        // The child fragment manager restores its fragments after recreation, so looking the map
        // fragment up first keeps a second map from being added.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(mapId);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(mapId, mapFragment).commit();
        }
        // The map arrives later in onMapReady, so toilets may come before or after the map;
        // onToiletsReceived handles both orders.
        mapFragment.getMapAsync(this);

        // A recreated activity has no fix yet, so the fetch takes the last one from the saved state.
        if (this.myLocation == null && savedInstanceState != null) {
            this.myLocation = savedInstanceState.getParcelable("myLocation");
        }

        // A fresh fragment has no list yet; on the first load fetchToilets builds the query from
        // the arguments.
        if (toilets == null) {
            fetchToilets();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        // Rebinds any running fetch task to the new activity instance.
        HandicapXAsyncTask.onAttach(this.getToiletsTask, activity);
        // Makes onLocationUpdated keep myLocation current while attached.
        this.activity.registerLocationUpdateListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again each time the fragment returns to the foreground.
        this.activity.registerLocationUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After the first pause, later fetches use the visible map region instead of the
        // arguments.
        isFirstLoad = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putParcelable("myLocation", this.myLocation);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the task's hold on the activity and stops location callbacks before the
        // activity goes away.
        HandicapXAsyncTask.onDetach(getToiletsTask);
        this.activity.unregisterLocationUpdateListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both observers follow the view lifecycle, so they stop with the view. Each new list
        // replaces the stored one and rebuilds the markers.
        this.viewModel.getToilets().observe(getViewLifecycleOwner(), new Observer<List<Toilet>>() {
            @Override
            public void onChanged(List<Toilet> latestToilets) {
                setToilets(latestToilets);
            }
        });
        // A true value refetches with the same mode rules as any other fetch; false is ignored.
        this.viewModel.getFiltersUpdated().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean filtersUpdated) {
                if(filtersUpdated) {
                    fetchToilets();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // request garbage collection
        System.gc();

        // Inflate the layout for this fragment
        this.viewModel = new ViewModelProvider(activity).get(MainViewModel.class);
        View view = inflater.inflate(R.layout.tab_content_map, container, false);

        this.btnResultsAsList = view.findViewById(R.id.btn_results_as_list);
        this.btnResultsAsList.setOnClickListener(this);

        this.toiletDetailsHeader = view.findViewById(R.id.toilet_overlay);
        this.toiletDetailsHeader.setOnClickListener(this);

        this.zoomHolder = view.findViewById(R.id.map_zoom_holder);

        // No parent because the view never joins the layout; the map renders it as an info window.
        this.clusterDetails = inflater.inflate(R.layout.cluster_overlay, null);

        this.layerBtn = view.findViewById(R.id.map_btn_layer);
        this.layerBtn.setOnClickListener(this);

        this.zoomIn = view.findViewById(R.id.map_btn_zoom_in);
        this.zoomIn.setOnClickListener(this);

        this.zoomOut = view.findViewById(R.id.map_btn_zoom_out);
        this.zoomOut.setOnClickListener(this);

        View myLocationBtn= view.findViewById(R.id.map_btn_my_location);
        myLocationBtn.setOnClickListener(this);

        this.fullVersionOverlay = view.findViewById(R.id.full_version_overlay);
        this.fullVersionOverlayHintText = view.findViewById(R.id.tv_full_version_hint);

        // 16 dp scaled by screen density, for example 32 px at a density of 2.0.
        this.defaultPadding = (int) dipToPixels(getActivity(), 16f);

        this.fullVersionButton = this.fullVersionOverlay.findViewById(R.id.btn_full_version);
        this.fullVersionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // go to subscription screen
                activity.goToSubscriptionScreen();
            }
        });

        // Without the full version the overlay shows and the zoom buttons are gone; with it the
        // reverse. onCameraIdle reads the same value to decide whether to refetch.
        this.viewModel.getHasFullVersion().observe(getViewLifecycleOwner(), hasFullVersion -> {
            this.fullVersionOverlay.setVisibility(hasFullVersion? View.GONE : View.VISIBLE);
            this.zoomIn.setVisibility(hasFullVersion? View.VISIBLE: View.GONE);
            this.zoomOut.setVisibility(hasFullVersion? View.VISIBLE: View.GONE);
        });

        return view;
    }

    /**
     * Saves the given toilets and updates the current toilet list in Cluster manager
     *
     * @param toilets list of toilets matching given filter criteria
     */
    public void setToilets(List<Toilet> toilets) {
        // Stored first because onToiletsReceived returns early while the map is missing;
        // onMapReady then calls it again with this list.
        this.toilets = toilets;

        this.onToiletsReceived();
    }

    /**
     * Picks one of three query modes. On the first load, city and country from the arguments win
     * over latitude and longitude; after that the visible rectangle is used. Example: a visible
     * region with northeast 52.6, 13.5 and southwest 52.4, 13.2 gives latitude 52.6, longitude
     * 13.5, latitude2 52.4, longitude2 13.2 and useBounds true.
     */
    private void fetchToilets() {
        Bundle args = getArguments();

        boolean useBounds = false;
        boolean withCity = false;

        if (this.isFirstLoad) {
            // With city arguments the coordinate fields keep their earlier values but are still
            // sent.
            if (args.containsKey("CITY_NAME") && args.containsKey("COUNTRY_NAME")) {
                this.cityName = args.getString("CITY_NAME");
                this.countryName = args.getString("COUNTRY_NAME");
                withCity = true;
            } else if (args.containsKey("LATITUDE") && args.containsKey("LONGITUDE")) {
                this.latitude = args.getDouble("LATITUDE");
                this.longitude = args.getDouble("LONGITUDE");
            } else {
                // nothing to display
                return;
            }
        } else {
            // This path reads the map, so it requires onMapReady to have run.
            LatLngBounds bounds = googleMap
                    .getProjection()
                    .getVisibleRegion()
                    .latLngBounds;
            this.latitude = bounds.northeast.latitude;
            this.longitude = bounds.northeast.longitude;
            this.latitude2 =  bounds.southwest.latitude;
            this.longitude2 =  bounds.southwest.longitude;
            useBounds = true;
        }

        // Recorded so the results button can hand the same mode to the list fragment.
        this.showCity = withCity;
        this.byRectangle = useBounds;

        // The activity runs the fetch; this fragment gets lists only through the toilets observer
        // set in onViewCreated.
        this.activity.runFetchToiletsTask(useBounds, withCity, cityName, countryName, latitude, longitude, latitude2, longitude2, myLocation);
    }

    /**
     * Called as soon as we have a list of Toilets to show, this prepares e.g. the cluster manager
     * to show data, and also ensures clustering happens.
     */
    private void onToiletsReceived() {
        // only proceed once both the map and the toilets are available
        if (this.googleMap == null || this.toilets == null) {
            return;
        }

        Log.e("handicapX", "Setting up Clusters");
        // Removes every marker, including old cluster markers and both teardrops, which is why the
        // teardrops are added again at the end.
        this.googleMap.clear();
        if (this.clusterManager != null) {
            this.clusterManager.clearItems();
        }

        // Renderer and listeners are rebuilt for each new list.
        this.setupClusterManager();
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        boolean hasBounds = false;

        // Bounds only include toilets whose coordinates parse; hasBounds tells whether any did.
        for (Toilet toilet : toilets) {
            LatLng latLng = getLatLng(toilet);
            if (latLng == null) {
                // skip toilets whose coordinates can't be parsed
                continue;
            }

            ToiletClusterItem clusterItem = new ToiletClusterItem(toilet, latLng);

            // Items are added first and cluster() runs once after the loop, so clustering is
            // computed once for the whole list.
            this.clusterManager.addItem(clusterItem);
            boundsBuilder.include(latLng);
            hasBounds = true;
        }
        this.clusterManager.cluster();

        // only move the camera to the results on the first load or when showing a city
        if (hasBounds && (this.isFirstLoad || this.showCity)) {
            // Padding is twice the layer button height, for example 96 px for a 48 px button; it
            // is 0 while the layout is unmeasured.
            int padding = this.layerBtn.getHeight() * 2;
            // Widens the bounds when all results share almost one latitude or longitude, so the
            // camera does not zoom in to its limit.
            LatLngBounds bounds = adjustBoundsForMaxZoomLevel(boundsBuilder.build());
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            // Uses the retrying helper because bounds updates fail before the map has a layout.
            this.moveCamera(cu, this.googleMap);
        }

        // An empty first result with a known location centres the map on the user at zoom 15.
        if(this.toilets.isEmpty() && this.myLocation != null && this.isFirstLoad) {
            this.goToCurrentLocation();
        }

        // An empty city search geocodes the city name, takes the first match and zooms to 15; with
        // no match it falls back to the user's location, and an I/O failure leaves the camera
        // where it is.
        if (this.toilets.isEmpty() && this.showCity) {
            // no locations found, center map on the geocoded city
            Geocoder geoCoder = new Geocoder(getActivity());
            try {
                List<Address> addresses =
                        geoCoder.getFromLocationName(this.cityName, 1);
                Address address = null;
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }

                if (address != null) {
                    LatLng location = new LatLng(address.getLatitude(),address.getLongitude());
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(location, 15f);
                    this.googleMap.moveCamera(cu);
                } else if (this.myLocation != null) {
                    this.goToCurrentLocation();
                }
            } catch (IOException ex) {
                // nothing to do, just continue
            }
        }

        // Anchor 0.5, 1 puts the teardrop's bottom centre on the location, so the tip points at
        // it; both stay hidden until an item is tapped.
        this.publicMarker = this.googleMap.addMarker(
                new MarkerOptions().visible(false)
                .icon(this.publicTeardrop)
                .position(new LatLng(0,0))
                .anchor(0.5f, 1));
        this.nonpublicMarker = this.googleMap.addMarker(
                new MarkerOptions().visible(false)
                        .icon(this.nonPublicTeardrop)
                        .position(new LatLng(0,0))
                        .anchor(0.5f, 1));
    }

    /**
     * Callers check myLocation for null before calling.
     */
    private void goToCurrentLocation() {
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                new LatLng(this.myLocation.getLatitude(), this.myLocation.getLongitude()), 15f);
        this.googleMap.moveCamera(cu);
    }

    /**
     * newLatLngBounds without a size throws IllegalStateException while the map has no layout yet;
     * the move is then repeated on the first camera change, when the layout exists.
     */
    private void moveCamera(final CameraUpdate cameraUpdate, final GoogleMap googleMap) {
        try {
            googleMap.moveCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            // layout not yet initialized
            de.weldazo.handicapx.logging.Log.l(de.weldazo.handicapx.logging.Log.L.ERROR,
                    e.getMessage(), e);

            // The listener removes itself, so only the first camera change repeats the move.
            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Removed before moving, so the repeated move does not fire this listener
                    // again.
                    googleMap.setOnCameraChangeListener(null);
                    googleMap.moveCamera(cameraUpdate);
                }
            });
        }
    }

    /**
     * Returns null for strings that do not parse so the caller skips that toilet. After
     * parseDouble succeeds, the string is a plain decimal, which Location.convert reads as the
     * same number, for example "52.52" gives 52.52.
     */
    private LatLng getLatLng (Toilet toilet) {
        double lat;
        double lng;

        try {
            lat = Double.parseDouble(toilet.latitude);
            lng = Double.parseDouble(toilet.longitude);
        } catch (NumberFormatException nfe) {
            de.weldazo.handicapx.logging.Log.l(de.weldazo.handicapx.logging.Log.L.DEBUG,
                    R.string.logging_debug_LongLatParse, nfe,
                    toilet.latitude, toilet.longitude, toilet.id);
            return null;
        }

        lat = Location.convert(toilet.latitude);
        lng = Location.convert(toilet.longitude);

        return new LatLng(lat, lng);
    }

    /**
     * A span below 0.005 degrees is widened around its centre to exactly 0.01 degrees: all points
     * at latitude 52.0 give a correction of 0.005 and bounds 51.995 to 52.005; a span of 0.004
     * gives a correction of 0.003 and again 0.01. Because of the else-if, only latitude is widened
     * when both spans are narrow.
     */
    private static LatLngBounds adjustBoundsForMaxZoomLevel(LatLngBounds bounds) {
        final double MAX_ZOOM_PADDING = 0.005;

        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double deltaLat = Math.abs(sw.latitude - ne.latitude);
        double deltaLon = Math.abs(sw.longitude - ne.longitude);

        // Add padding for case when all the results are focused on one point
        if (deltaLat < MAX_ZOOM_PADDING) {
            double latitudeCorrection = MAX_ZOOM_PADDING - deltaLat / 2.0;
            sw = new LatLng(sw.latitude - latitudeCorrection, sw.longitude);
            ne = new LatLng(ne.latitude  + latitudeCorrection, ne.longitude);
            bounds = new LatLngBounds(sw, ne);
        } else if(deltaLon < MAX_ZOOM_PADDING) {
            double longitudeCorrection = MAX_ZOOM_PADDING - deltaLon / 2.0;
            sw = new LatLng(sw.latitude, sw.longitude - longitudeCorrection);
            ne = new LatLng(ne.latitude, ne.longitude  + longitudeCorrection);
            bounds = new LatLngBounds(sw, ne);
        }
        return bounds;
    }

    private void setupClusterManager() {
        // The manager is tied to the map passed here and is reused for every later rebuild.
        if (this.clusterManager == null) {
            this.clusterManager = new ClusterManager<>(activity, this.googleMap);
        } else {
            this.clusterManager.clearItems();
        }

        this.defaultClusterRenderer = new DefaultClusterRenderer<ToiletClusterItem>(activity, this.googleMap,
                clusterManager) {
            @Override
            protected boolean shouldRenderAsCluster(Cluster<ToiletClusterItem> cluster) {
                // Groups of 10 or fewer are drawn as single markers, 11 or more as one cluster
                // bubble.
                return cluster.getSize() > 10;
            }

            @Override
            protected void onBeforeClusterItemRendered(ToiletClusterItem item, MarkerOptions markerOptions) {
                // Circles are anchored at their centre, unlike the teardrops, so they sit on the
                // location.
                markerOptions
                        .draggable(false)
                        .icon(item.toilet.isPublic ? publicCircle : nonPublicCircle)
                        .anchor(0.5f, 0.5f);
            }
        };

        this.clusterManager.setRenderer(this.defaultClusterRenderer);

        // A tap on empty map hides the highlight and slides the header out.
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                restoreMarkers();
            }
        });

        // Camera idle goes through onCameraIdle, which forwards to the cluster manager so it
        // reclusters after zooming.
        this.googleMap.setOnCameraIdleListener(this);
        this.googleMap.setOnCameraMoveListener(this);

        // The marker manager routes each marker's info window and click to its collection; both
        // collections then use this fragment's getInfoWindow.
        this.googleMap.setInfoWindowAdapter(this.clusterManager.getMarkerManager());
        this.googleMap.setOnInfoWindowClickListener(this.clusterManager.getMarkerManager());

        this.clusterManager.setOnClusterInfoWindowClickListener(this);
        this.clusterManager.getMarkerCollection().setInfoWindowAdapter(this);
        this.clusterManager.getClusterMarkerCollection().setInfoWindowAdapter(this);

        this.clusterManager.setOnClusterClickListener(this);
        this.clusterManager.setOnClusterItemClickListener(this);
    }

    /**
     * Shows the tapped item's circle again, hides both teardrops and slides the header out. It
     * uses the teardrop markers, so onToiletsReceived must have run first.
     */
    private void restoreMarkers() {
        if (this.clickedClusterItem != null) {
            if(this.defaultClusterRenderer != null) {
                // The renderer has no marker for an item that is currently inside a cluster, so
                // null is only logged.
                Marker marker = this.defaultClusterRenderer.getMarker(this.clickedClusterItem);
                if (marker != null) {
                    marker.setVisible(true);
                } else {
                    de.weldazo.handicapx.logging.Log.l(de.weldazo.handicapx.logging.Log.L.DEBUG,
                            "defaultClusterRenderer.getMarker returned null", null);
                }
            }
        }
        this.publicMarker.setVisible(false);
        this.nonpublicMarker.setVisible(false);
        animateBottom(false, null);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The icons are loaded once the map exists, before any rebuild uses them.
        this.publicCircle = BitmapDescriptorFactory.fromResource(R.drawable.loc_public_overlay);
        this.nonPublicCircle = BitmapDescriptorFactory.fromResource(R.drawable.loc_nonpublic_overlay);
        this.publicTeardrop = BitmapDescriptorFactory.fromResource(R.drawable.loc_public);
        this.nonPublicTeardrop = BitmapDescriptorFactory.fromResource(R.drawable.loc_nonpublic);

        this.googleMap = googleMap;

        // Clears any earlier state; onToiletsReceived waits for both the map and the toilets, so
        // toilets that came first are shown at the end of this method.
        this.googleMap.clear();

        // The my-location layer needs either location permission; without one the map runs without
        // it.
        if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(),	Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            this.googleMap.setMyLocationEnabled(true);
        }

        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);

        this.googleMap.setTrafficEnabled(false);

        // Hide the built-in toolbar and zoom controls
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);

        // Disable rotation
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);

        // The built-in button is off; the layout's own my-location button moves the camera
        // instead.
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        // apply default padding, leaving room for the results button at the bottom
        int bottomPadding = this.btnResultsAsList != null ? this.btnResultsAsList.getHeight() : 0;
        googleMap.setPadding(this.defaultPadding, this.defaultPadding, this.defaultPadding, this.defaultPadding + bottomPadding);
        // Ensures the first results after the map appears move the camera to them.
        this.isFirstLoad = true;
        this.onToiletsReceived();
    }

    @Override
    public View getInfoContents(Marker marker) {
        // use the default contents
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Only a tapped cluster gets the custom window: its items are counted by isPublic and the
        // counts fill plural strings, for example 7 public and 5 non-public items. Single markers
        // get null here and null from getInfoContents, so the map uses its default window.
        if (this.clickedCluster != null) {
            int nonPublicToilets = 0;
            int publicToilets = 0;
            for (ToiletClusterItem clusterItem : this.clickedCluster.getItems()) {
                if (clusterItem.toilet.isPublic) {
                    publicToilets += 1;
                } else {
                    nonPublicToilets += 1;
                }
            }

            TextView tv = this.clusterDetails.findViewById(R.id.overlay_non_public);
            String text = activity.getResources().getQuantityString(R.plurals.overlay_non_public_toilets,
                    nonPublicToilets, nonPublicToilets);
            tv.setText(text);

            tv = this.clusterDetails.findViewById(R.id.overlay_public);
            text = activity.getResources().getQuantityString(R.plurals.overlay_public_toilets, publicToilets,
                    publicToilets);
            tv.setText(text);

            return clusterDetails;
        }

        return null;
    }

    @Override
    public void onClick(View v) {
        // Handled before the map check, so the list can open while the map is still loading; the
        // arguments carry the current query mode, coordinates and location.
        if (v.getId() == R.id.btn_results_as_list) {
            // show the results as list
            ToiletsListFragment listFragment = new ToiletsListFragment();
            Bundle arguments = new Bundle();
            arguments.putBoolean("showCity", this.showCity);
            arguments.putBoolean("byRectangle", this.byRectangle);
            arguments.putString("cityName", this.cityName);
            arguments.putString("countryName", this.countryName);
            arguments.putDouble("latitude", this.latitude);
            arguments.putDouble("longitude", this.longitude);
            arguments.putDouble("latitude2",  this.latitude2);
            arguments.putDouble("longitude2",  this.longitude2);
            arguments.putParcelable("myLocation", this.myLocation);
            listFragment.setArguments(arguments);
            activity.startFragmentTransaction(listFragment, MainActivity.FragmentSlideDirection.BT);
            return;
        }

        if (this.googleMap == null) {
            // cant do anything if there's still no map
            return;
        }

        switch (v.getId()) {
            // The popup is built on first use and kept; the framework ids button1 to button3 are
            // the keys onMenuItemClick switches on.
            case R.id.map_btn_layer:
                if (this.menu == null) {
                    this.menu = new PopupMenu(activity, this.layerBtn);

                    Menu menu = this.menu.getMenu();
                    menu.add(Menu.NONE, android.R.id.button1, 1, R.string.layer_menu_map_normal);
                    menu.add(Menu.NONE, android.R.id.button2, 2, R.string.layer_menu_map_satellite);
                    menu.add(Menu.NONE, android.R.id.button3, 3, R.string.layer_menu_map_hybrid);
                    this.menu.setOnMenuItemClickListener(this);
                }
                this.menu.show();
                break;

            // The header can only be visible after an item tap, which sets clickedClusterItem.
            case R.id.toilet_overlay:
                // Open details of selected location
                ToiletDetailsFragment detailsFragment = new ToiletDetailsFragment();

                Bundle arguments = new Bundle();
                arguments.putString("TOILET_ID", clickedClusterItem.toilet.id);
                detailsFragment.setArguments(arguments);

                activity.startFragmentTransaction(detailsFragment, MainActivity.FragmentSlideDirection.BT);
                break;

            case R.id.map_btn_zoom_in:
                // Animates by one zoom level; onCameraChange then updates the buttons' enabled
                // state.
                this.googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;

            case R.id.map_btn_zoom_out:
                this.googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;

            case R.id.map_btn_my_location:
                // move to the last known location
                if (this.myLocation != null) {
                    googleMap.animateCamera(CameraUpdateFactory
                        .newLatLng(new LatLng(this.myLocation.getLatitude(),
                                this.myLocation.getLongitude())));
                } else {
                    // no known location yet, ask the map for it
                    this.myLocation = this.googleMap.getMyLocation();
                    if (myLocation != null) {
                        googleMap.animateCamera(CameraUpdateFactory
                            .newLatLng(new LatLng(this.myLocation.getLatitude(),
                                    this.myLocation.getLongitude())));
                    }
                }
                break;

            default:
                // no action
                break;
        }
    }

    @Override
    public boolean onClusterClick(Cluster<ToiletClusterItem> cluster) {
        // Returning false lets the default click handling run, which opens the info window that
        // getInfoWindow fills for this cluster.
        this.clickedCluster = cluster;
        return false;
    }

    @Override
    public boolean onClusterItemClick(ToiletClusterItem item) {
        // show the previously clicked marker again and hide the overlay
        this.restoreMarkers();

        // remember last hidden item
        this.clickedClusterItem = item;
        // reset clicked cluster, use item instead
        this.clickedCluster = null;

        // Slides the header in and, once the button is gone, places the teardrop on the item.
        animateBottom(true, item);
        // return false so map position will move to clicked marker
        return false;
    }

    /**
     * Runs in two phases: the outgoing view slides down by its own height over 200 ms; at its end
     * the layout is rearranged and the incoming view slides up from below. toTrue shows the
     * header, false shows the results button; a request that matches the current state does
     * nothing.
     */
    private void animateBottom(boolean toTop, final ToiletClusterItem toiletClusterItem) {
        final View fadeOut;
        final View fadeIn;

        if(toTop && !headerVisible) {
            fadeOut = this.btnResultsAsList;
            fadeIn = this.toiletDetailsHeader;
            headerVisible = true;
        } else if(!toTop && headerVisible){
            fadeOut = this.toiletDetailsHeader;
            fadeIn = this.btnResultsAsList;
            headerVisible = false;
        } else {
            fadeOut = null;
            fadeIn = null;
        }

        if(fadeOut == null || fadeIn == null){
            return;
        }

        // Example: a 120 px button slides from 0 to 120 px down, just out of view.
        final float totalHeight = fadeOut.getHeight();

        // slide out by the view's height
        Animation anim = new TranslateAnimation(0, 0, 0, totalHeight);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // show the details of the clicked item, if any

                if (toiletClusterItem != null) {
                    // current item has been clicked
                    if (toiletClusterItem.toilet.isPublic) {
                        // Only the marker being shown is moved; the other keeps its old position
                        // while hidden.
                        publicMarker.setPosition(toiletClusterItem.getPosition());
                        publicMarker.setVisible(true);
                        nonpublicMarker.setVisible(false);
                    } else {
                        nonpublicMarker.setPosition(toiletClusterItem.getPosition());
                        publicMarker.setVisible(false);
                        nonpublicMarker.setVisible(true);
                    }

                    // getMarker returns null if the item is clustered at this moment or the map
                    // was redrawn since the tap.
                    Marker marker = defaultClusterRenderer.getMarker(toiletClusterItem);
                    if (marker != null) {
                        marker.setVisible(false);
                    }

                    Toilet data = toiletClusterItem.toilet;

                    ((TextView) toiletDetailsHeader.findViewById(R.id.textview_listentry_toilet_name)).setText(data.name);
                    toiletDetailsHeader.findViewById(R.id.textview_listentry_toilet_nonpublic).setVisibility(data.isPublic ? View.GONE : View.VISIBLE);
                    toiletDetailsHeader.findViewById(R.id.textview_listentry_toilet_public).setVisibility(data.isPublic ? View.VISIBLE : View.GONE);
                    ((RatingBar) toiletDetailsHeader.findViewById(R.id.textview_listentry_toilet_rating)).setRating(data.avgRating);
                    ((TextView) toiletDetailsHeader.findViewById(R.id.textview_listentry_toilet_ratingcount)).setText("(" + data.ratingCount + ")");
                }

                // unconstrained measure spec
                int nullMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED);

                // place the zoom buttons above the view sliding in
                RelativeLayout.LayoutParams zoomHolderParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );

                // The zoom buttons are placed above whichever view is sliding in, so they stay
                // clear of it.
                zoomHolderParams.addRule(RelativeLayout.ABOVE, fadeIn.getId());
                zoomHolderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // getResources needs the fragment to be attached, and the animation can end after
                // it is detached; the margins are then skipped.
                if (isAdded()) {
                    int margin = (int) getResources().getDimension(R.dimen.map_btn_margin);
                    zoomHolderParams.setMargins(margin, margin, margin, margin);
                }

                zoomHolder.setLayoutParams(zoomHolderParams);

                RelativeLayout.LayoutParams fadeInParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );

                fadeInParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                fadeIn.setLayoutParams(fadeInParams);

                RelativeLayout.LayoutParams fadeOutPlacementParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );

                // Placing the outgoing view below the incoming one, which sits on the parent
                // bottom, keeps it off screen.
                fadeOutPlacementParams.addRule(RelativeLayout.BELOW, fadeIn.getId());

                fadeOut.setLayoutParams(fadeOutPlacementParams);

                fadeIn.measure(nullMeasureSpec, nullMeasureSpec);
                float realHeight = fadeIn.getMeasuredHeight();

                // Starts realHeight pixels below the final position and slides up to it.
                Animation anim = new TranslateAnimation(0, 0, realHeight, 0);
                // The map's bottom padding follows the incoming view, for example a 150 px header
                // and 32 px padding give 182 px, so camera moves keep content above it.
                googleMap.setPadding(defaultPadding,defaultPadding,defaultPadding,(int) realHeight + defaultPadding);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });

                anim.setDuration(ANIMATION_DURATION);
                fadeIn.startAnimation(anim);
            }

        });
        anim.setDuration(ANIMATION_DURATION);
        fadeOut.startAnimation(anim);
    }

    /**
     * Example: 16 dp at a density of 3.0 gives 48 px.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<ToiletClusterItem> cluster) {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        for (ToiletClusterItem clusterItem : cluster.getItems()) {
            double lat = Location.convert(clusterItem.toilet.latitude);
            double lng = Location.convert(clusterItem.toilet.longitude);

            boundsBuilder.include(new LatLng(lat, lng));
        }

        int padding = 0;
        LatLngBounds bounds = adjustBoundsForMaxZoomLevel(boundsBuilder.build());
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,padding);
        this.googleMap.animateCamera(cu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true to consume the click even while no map exists.
        if (this.googleMap == null)
            return true;

        switch (item.getItemId()) {
            case android.R.id.button1:
                this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                return true;

            case android.R.id.button2:
                this.googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                return true;

            case android.R.id.button3:
                this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                return true;
        }
        // False for any other item id, so it is not consumed.
        return false;
    }

    @Override
    public void onCameraMove() {
        this.onCameraChange();
    }

    /**
     * Each zoom button is enabled only while there is room to zoom that way, for example at zoom
     * 21 with a maximum of 21 zoom-in is disabled.
     */
    private void onCameraChange() {
        CameraPosition position = this.googleMap.getCameraPosition();

        float maxZoom = this.googleMap.getMaxZoomLevel();
        this.zoomIn.setEnabled(position.zoom < maxZoom);

        float minZoom = this.googleMap.getMinZoomLevel();
        this.zoomOut.setEnabled(position.zoom > minZoom);
    }

    @Override
    public void onCameraIdle() {
        // Lets the cluster manager regroup markers for the new camera position.
        this.clusterManager.onCameraIdle();
        this.onCameraChange();
        // only reload data after the first load
        // any further toilet fetching depends on whether the full version was purchased
        if (!this.isFirstLoad && Boolean.TRUE.equals(this.viewModel.getHasFullVersion().getValue())) {
            this.fetchToilets();
        }

        this.isFirstLoad = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // get the most recent location
        this.myLocation = this.activity.getLocation();
    }

    @Override
    public void onLocationUpdated() {
        this.myLocation = this.activity.getLocation();
    }
}
