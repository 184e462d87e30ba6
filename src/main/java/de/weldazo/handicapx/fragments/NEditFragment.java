/*
 * Lets the user report a new toilet or edit an existing one, combining a map for placing a marker,
 * a geocoder-backed address search and a form with name, description, yes/no/unknown radio groups
 * and weekly opening hours. The toilet comes from saved state or arguments in onCreate, and
 * onCreateView builds the views and requests the map. onMapReady then calls
 * onToiletSetAndLayoutReady, which fills the form and positions the marker. The isEditMode flag
 * switches between a full-screen map for picking a location and the form with a small fixed map.
 * Send and delete turn the form into a SendableToilet and pass it to the service in a background
 * task.
 */
package de.weldazo.handicapx.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.connection.ConnectionFailedException;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.DailyOpenHours;
import de.weldazo.handicapx.objects.ExtBoolean;
import de.weldazo.handicapx.objects.OpenHourSection;
import de.weldazo.handicapx.objects.SendableToilet;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.objects.WeeklyOpenHours;
import de.weldazo.handicapx.util.AddressAutoCompleteTextView;
import de.weldazo.handicapx.util.BundleKeys;
import de.weldazo.handicapx.util.DateUtil;
import de.weldazo.handicapx.util.HandicapXAsyncTask;
import de.weldazo.handicapx.util.LocationUpdateListener;
import de.weldazo.handicapx.util.MapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to edit a toilet.
 */
public class NEditFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener,
        PopupMenu.OnMenuItemClickListener, GoogleMap.OnCameraChangeListener, AdapterView.OnItemClickListener,
        LocationUpdateListener {

    /**
     * Handed to OpenHourEditDialogFragment.setUp together with the day being edited; the
     * implementation given here only rebuilds the opening hour lines through prepareHours.
     */
    public interface EditHoursCallBack {
        void onCallBack();
    }

    /**
     * Zoom level used by showMyLocation and showLocation whenever the camera is moved to a point.
     */
    public static final float ZOOM_FACTOR = 16.0f;
    /**
     * Back stack name popped inclusively on cancel and after a successful send or delete, which
     * removes this screen.
     */
    public static final String FRAGMENT_NAME = "EDIT_ADDRESS_FRAGMENT";
    /**
     * Upper bound of geocoder matches requested for each autocomplete query.
     */
    private static final int MAX_RESULTS = 10;
    /**
     * Duration in milliseconds of the info window slide animations and the map scale animation.
     */
    public static final int FADE_DURATION = 1000;

    /**
     * Assigned in onAttach and again in onCreate; it serves as context and supplies the service,
     * the localized geocoder and the last device location.
     */
    private MainActivity activity;
    private View mainLayout;
    private AddressAutoCompleteTextView searchTxt;

    private EditText addressTxt;
    private EditText nameTxt;
    private EditText descriptionTxt;
    private RadioGroup publicNonPublicGrp;
    /**
     * Created on the first tap of any day's edit button and reused for every later edit.
     */
    private OpenHourEditDialogFragment editHoursDialog;
    private RadioGroup wheelChairGrp;
    private RadioGroup autodoorGrp;
    private RadioGroup eurokeyGrp;
    private RadioGroup emergencyGrp;
    private Button btnDelete;
    /**
     * Model the form is built from; getSendableToilet writes the current form values back into
     * this same object before converting it.
     */
    private Toilet toilet;
    private View searchTxtHolder;
    private View bottomBtnHolder;

    private SupportMapFragment mapFragment;

    /**
     * The only marker on the map, because showMarker clears the map before adding it; its position
     * becomes the coordinates that are sent.
     */
    private Marker marker;
    /**
     * Last device location, refreshed by onLocationUpdated or taken from the map's location layer
     * as a fallback in showMyLocation.
     */
    private Location myLocation;
    private GoogleMap googleMap;

    private BitmapDescriptor markerIcon;
    private View layerBtn;
    private View zoomIn;
    private View zoomOut;

    /**
     * Layer popup, built lazily on the first layer button tap.
     */
    private PopupMenu menu;
    /**
     * Opening hour line views taken out of openHoursHolder, kept so they can be reused before any
     * new line is inflated.
     */
    private List<View> openHoursCache = new ArrayList<>();

    /**
     * Holds either the report task or the delete task, whichever was created last, so the attach
     * and detach callbacks reach it.
     */
    private HandicapXAsyncTask<SendableToilet, Void, Boolean> sendTask;

    /**
     * One-shot request from setClearInput to empty the form; clear() resets it once the views
     * exist.
     */
    private boolean clearInput;
    /**
     * Latest reverse geocoding task; each showLocation call without an address replaces it.
     */
    private HandicapXAsyncTask<Void, Void, List<Address>> geocodingTask;

    private ArrayAdapter<Address> autoCompleteAddressAdapter;
    /**
     * Text views of the info window over the map; setupAddressView compares its holder argument
     * against this one to decide whether the address field and the stored address change.
     */
    private AddressViewHolder infoWindowHolder;
    /**
     * Address last shown in the info window, the source of the detailed address fields in
     * getSendableToilet.
     */
    private Address address;
    /**
     * Becomes true after the toilet's own address lines have been shown once, so later
     * setupAddressView calls show geocoded addresses.
     */
    private boolean editToiletAddressShown = false;

    private int googlePlayServicesAvailable;

    private View mapHolder;
    private LinearLayout openHoursHolder;

    private View editAddressInfoWindow;
    /**
     * True shows the form with a small fixed map and no marker dragging; false shows only the map
     * with gestures, a draggable marker and the search bar. It also selects the header text and
     * whether the delete button is shown.
     */
    private boolean isEditMode;
    /**
     * Measured once on the first layout pass; it is the slide distance of the info window
     * animations and stays 0 until that pass has run.
     */
    private int editAddressInfoWindowMeasuredHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is rebuilt after a configuration change while the retained instance keeps its
        // fields, so every view reference is looked up again here.
        mainLayout = inflater.inflate(R.layout.fragment_edit, container, false);
        searchTxtHolder = mainLayout.findViewById(R.id.search_txt_holder);
        searchTxt = mainLayout.findViewById(R.id.search_txt);
        // Lets the suggestion list use the full height instead of a few rows.
        searchTxt.setDropDownHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        searchTxt.setOnItemClickListener(this);
        // Built here, after onAttach has set activity, because the adapter inflates its rows with
        // that context.
        autoCompleteAddressAdapter = getAutoCompleteAddressAdapter();
        searchTxt.setAdapter(autoCompleteAddressAdapter);
        //erstellt einen Drawable listener für den löschen button
        searchTxt.setOnTouchListener(getSearchTextOnTouchListener());

        layerBtn = mainLayout.findViewById(R.id.map_btn_layer);
        layerBtn.setOnClickListener(this);
        // The layer menu is anchored to the button, so it is built again for the new button.
        menu = null;
        zoomIn = mainLayout.findViewById(R.id.map_btn_zoom_in);
        zoomIn.setOnClickListener(this);
        View myLocationBtn = mainLayout.findViewById(R.id.map_btn_my_location);
        myLocationBtn.setOnClickListener(this);
        zoomOut = mainLayout.findViewById(R.id.map_btn_zoom_out);
        zoomOut.setOnClickListener(this);
        // The info window rows share the view holder type with the dropdown rows, so
        // setupAddressView can fill both.
        infoWindowHolder = new AddressViewHolder();
        infoWindowHolder.text1 = mainLayout.findViewById(R.id.text1);
        infoWindowHolder.text2 = mainLayout.findViewById(R.id.text2);

        editAddressInfoWindow = mainLayout.findViewById(R.id.edit_address_infowindow);
        editAddressInfoWindow.setOnClickListener(this);

        nameTxt = mainLayout.findViewById(R.id.name_txt);
        descriptionTxt = mainLayout.findViewById(R.id.description_txt);

        wheelChairGrp = mainLayout.findViewById(R.id.rdgrp_electric_wheelchair);
        autodoorGrp = mainLayout.findViewById(R.id.rdgrp_autodoor);
        eurokeyGrp = mainLayout.findViewById(R.id.rdgrp_eurokey);
        emergencyGrp = mainLayout.findViewById(R.id.rdgrp_emergency);
        publicNonPublicGrp = mainLayout.findViewById(R.id.rdgrp_public_nonpublic);
        openHoursHolder = mainLayout.findViewById(R.id.opening_hours_holder);
        addressTxt = mainLayout.findViewById(R.id.address_lines_txt);
        btnDelete = mainLayout.findViewById(R.id.btn_delete_toilet);
        mainLayout.findViewById(R.id.send).setOnClickListener(this);
        mainLayout.findViewById(R.id.cancel).setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        // Only an existing toilet in edit mode can be deleted, e.g. a toilet with id "NEW" or any
        // toilet in map mode keeps the button gone; switchEditMode applies the same rule again.
        btnDelete.setVisibility(toilet == null || "NEW".equals(toilet.id) || !isEditMode ?
                View.GONE : View.VISIBLE);
        TextView header = mainLayout.findViewById(R.id.header);
        header.setText(isEditMode ? R.string.lbl_header_edit : R.string.lbl_header_report);

        bottomBtnHolder = mainLayout.findViewById(R.id.bottom_btn_holder);

        // Initializes the Maps API so factories such as BitmapDescriptorFactory can be used once
        // the map is ready.
        MapsInitializer.initialize(getActivity());
        // The retained child manager still holds the map of an earlier view, which is reused.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
        }
        // Everything that needs the map waits for onMapReady, including filling the form from the
        // toilet.
        mapFragment.getMapAsync(this);
        return mainLayout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The height is known only after layout, so the listener records it on the first pass and
        // removes itself so it runs once.
        editAddressInfoWindow.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //bekomme die höhe nachdem die view gebaut wurde
                        editAddressInfoWindowMeasuredHeight = editAddressInfoWindow.getMeasuredHeight();
                        editAddressInfoWindow.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
        // Stays hidden until showMarker has an address to show.
        editAddressInfoWindow.setVisibility(View.GONE);
        // Applies the layout state of the current mode to the freshly created views.
        switchEditMode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so toilet, isEditMode, googleMap and the
        // running tasks are kept while the views are recreated.
        setRetainInstance(true);
        googlePlayServicesAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity);
        // Saved state takes precedence over the arguments; when neither holds a toilet, toilet
        // stays null and onToiletSetAndLayoutReady fills nothing.
        if (savedInstanceState != null && savedInstanceState.containsKey("TOILET")) {
            toilet = BundleKeys.GSON.fromJson(savedInstanceState.getString("TOILET"), Toilet.class);
            isEditMode = savedInstanceState.getBoolean("EDIT_MODE");
        } else if (getArguments() != null && getArguments().containsKey("TOILET")) {
            toilet = BundleKeys.GSON.fromJson(getArguments().getString("TOILET"), Toilet.class);
            isEditMode = getArguments().getBoolean("EDIT_MODE");
        }

        activity = (MainActivity) getActivity();
    }

    /**
     * Stores the map state, the toilet and the edit mode.
     * @param bundle the bundle to store data to
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // The map fragment writes its state into the same bundle as the toilet.
        if (mapFragment != null) {
            mapFragment.onSaveInstanceState(bundle);
        }
        // Serialized as JSON under the key that onCreate reads back with the same GSON instance.
        bundle.putString("TOILET", BundleKeys.GSON.toJson(toilet));
        bundle.putBoolean("EDIT_MODE", isEditMode);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Detaches the async tasks and the location listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        HandicapXAsyncTask.onDetach(sendTask);
        HandicapXAsyncTask.onDetach(geocodingTask);
        // Pairs with the registration in onAttach, so location updates stop once no activity is
        // attached.
        activity.unregisterLocationUpdateListener(this);
    }

    /**
     * (Re)Attach the task to the fragment again.
     *
     * @param activity the activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        HandicapXAsyncTask.onAttach(sendTask, activity);
        HandicapXAsyncTask.onAttach(geocodingTask, activity);
        // Location updates arrive in onLocationUpdated, which caches the position used by
        // showMyLocation.
        this.activity.registerLocationUpdateListener(this);
    }

    /**
     * Applies isEditMode to the marker, scroll view, form, buttons, map overlay, gestures and map
     * height, and prepares the map animations.
     */
    private void switchEditMode() {
        final int innerDetailsVisibility = isEditMode ? View.VISIBLE : View.GONE;
        final View mapFrame = mainLayout.findViewById(R.id.map);

        if (marker != null) {
            // The marker can be dragged only in map mode; in form mode the map is a fixed preview.
            marker.setDraggable(!isEditMode);
        }

        ScrollView scrollView = mainLayout.findViewById(R.id.edit_scrollview);
        // In map mode the scroll view fills the viewport so the map can take the full height; in
        // form mode it scrolls the details.
        scrollView.setFillViewport(!isEditMode);
        scrollView.setScrollContainer(isEditMode);
        mainLayout.findViewById(R.id.edit_details).setVisibility(innerDetailsVisibility);
        bottomBtnHolder.setVisibility(innerDetailsVisibility);
        mainLayout.findViewById(R.id.map_overlay).setVisibility(isEditMode ? View.GONE : View.VISIBLE);

        if (googleMap != null) {
            // The map may not be ready on the first call, in which case onMapReady applies the
            // same rule.
            googleMap.getUiSettings().setAllGesturesEnabled(!isEditMode);
        }
        // The map height depends on its width, so it is set only after the next layout pass.
        mapFrame.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //bekomme die breite nachdem die view gebaut wurde
                        int mapFrameWidth = mapFrame.getWidth();

                        // Portrait form mode uses two thirds of the width and landscape a quarter,
                        // e.g. a width of 900 gives 600 or 225; map mode ignores both and matches
                        // the parent.
                        int layoutHeight = mapFrameWidth * 2 / 3;
                        // isAdded() is checked first because getResources on a fragment without a
                        // host throws.
                        if (isAdded() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            layoutHeight = mapFrameWidth / 4;
                        }
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                isEditMode ? layoutHeight : ViewGroup.LayoutParams.MATCH_PARENT);
                        mapFrame.setLayoutParams(layoutParams);

                        // Removed so the size is set once per mode switch rather than on every
                        // layout.
                        mapFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
        // Re-evaluated because the mode can change while the screen is open, for example after a
        // map tap.
        btnDelete.setVisibility(toilet == null || "NEW".equals(toilet.id) || !isEditMode ?
                View.GONE : View.VISIBLE);

        //translate map window animations and info window show/hide
        final Animation scaleAnimation = new ScaleAnimation(0f, 0f, isEditMode ? 1f : 0.5f, isEditMode ? 0.5f : 1f);
        scaleAnimation.setDuration(FADE_DURATION);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Built only while the info window is showing: a slide down by its measured height whose
        // end starts the map scale animation.
        if (editAddressInfoWindow.getVisibility() == View.VISIBLE) {
            Animation translateAnimation = new TranslateAnimation(
                    0f, 0f, 0f, editAddressInfoWindowMeasuredHeight);
            translateAnimation.setDuration(FADE_DURATION);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mapFrame.startAnimation(scaleAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Clears the search text when a touch falls on the right-hand compound drawable and otherwise
     * shows the keyboard on a press.
     */
    private View.OnTouchListener getSearchTextOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both press and release are checked, so a tap on the clear icon is consumed on
                // both events and never reaches the text view.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                    //touch on the clear drawable at the right side
                    if (event.getRawX() >= searchTxt.getRight()
                            - searchTxt.getCompoundDrawables()[2].getBounds().width()) {
                        searchTxt.setText("");
                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        InputMethodManager imm = (InputMethodManager)
                                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(searchTxt, 0);
                    }
                }
                // Returning false lets the text view handle focus and the cursor for all other
                // touches.
                return false;
            }
        };
    }

    /**
     * Runs from onMapReady once the map and layout exist; it empties the form if requested, copies
     * the toilet into the fields and hour lines, and then picks where to place the marker.
     */
    private void onToiletSetAndLayoutReady() {
        clear();
        if (toilet == null || openHoursHolder == null) {
            return;
        }
        nameTxt.setText(toilet.name);
        descriptionTxt.setText(toilet.description);
        if (isEditMode) {
            // Outside edit mode the public choice keeps its current state, so an empty choice
            // makes runInputValidation stop the send until the user picks one.
            publicNonPublicGrp.check(toilet.isPublic ? R.id.rbtn_details_public : R.id.rbtn_details_nonpublic);
        }
        checkExtBoolRadioGroup(wheelChairGrp, toilet.electricWheelChair);
        checkExtBoolRadioGroup(eurokeyGrp, toilet.isEuroKeyRequired);
        checkExtBoolRadioGroup(emergencyGrp, toilet.emergencyCallAvailable);
        checkExtBoolRadioGroup(autodoorGrp, toilet.automaticDoor);

        prepareHours();

        // The fields above are filled even without a map; marker and camera work needs both the
        // map and the search view.
        if (searchTxt == null || googleMap == null) {
            return;
        }
        if (!isEditMode) {
            searchTxtHolder.setVisibility(View.VISIBLE);
        } else {
            searchTxtHolder.setVisibility(View.GONE);
        }

        // Coordinates are stored as strings; a parse failure falls back to the device location,
        // while missing coordinates reuse a marker and address left from an earlier view before
        // falling back the same way.
        if (toilet.longitude != null && toilet.latitude != null) {
            try {
                double longitude = Double.parseDouble(toilet.longitude);
                double latitude = Double.parseDouble(toilet.latitude);
                // A null address makes showLocation reverse geocode the point before placing the
                // marker.
                showLocation(new LatLng(latitude, longitude), null);
            } catch (NumberFormatException nfe) {
                Log.l(Log.L.DEBUG,
                        "lat/long wrong at id:" + toilet.id + " with lat(" + toilet.latitude +
                                ") and long(" + toilet.longitude + ")", nfe);
                //no location information given from toilet, fall back to own location
                showMyLocation();
            }
        } else if (marker != null && address != null) {
            showLocation(marker.getPosition(), address);
        } else {
            showMyLocation();
        }
    }

    /**
     * Treats null, empty and any value of at most one non-blank character as empty, e.g. " a "
     * trims to "a" of length 1 and counts as empty.
     */
    private boolean isEmpty(String value) {
        return value == null || value.length() == 0 || value.trim().length() <= 1;
    }

    /**
     * View holder stored as the tag of each opening hour line, so reused lines keep their child
     * references.
     */
    private class OpenHourLineTag {
        private TextView dayTxt;
        private TextView hoursTxt;
        private ImageButton editBtn;
    }

    /**
     * Requires toilet.openHours and each of its seven days to be non-null; the days are added
     * Monday to Sunday with indices 0 to 6, which the edit dialog receives.
     */
    private void prepareHours() {
        // Moves every existing line into the cache in order so getLineViewInstance reuses them
        // before inflating new ones.
        while (openHoursHolder.getChildCount() > 0) {
            openHoursCache.add(openHoursHolder.getChildAt(0));
            openHoursHolder.removeViewAt(0);
        }
        openHoursHolder.removeAllViews();
        addOpenHoursOfDay(toilet.openHours.monday, R.string.lbl_details_monday, toilet.openHours, 0);
        addOpenHoursOfDay(toilet.openHours.tuesday, R.string.lbl_details_tuesday, toilet.openHours, 1);
        addOpenHoursOfDay(toilet.openHours.wednesday, R.string.lbl_details_wednesday, toilet.openHours, 2);
        addOpenHoursOfDay(toilet.openHours.thursday, R.string.lbl_details_thursday, toilet.openHours, 3);
        addOpenHoursOfDay(toilet.openHours.friday, R.string.lbl_details_friday, toilet.openHours, 4);
        addOpenHoursOfDay(toilet.openHours.saturday, R.string.lbl_details_saturday, toilet.openHours, 5);
        addOpenHoursOfDay(toilet.openHours.sunday, R.string.lbl_details_sunday, toilet.openHours, 6);
    }

    /**
     * Adds the line for one day, plus one extra line for each further hour section, and wires its
     * edit button to the shared dialog.
     */
    private void addOpenHoursOfDay(final DailyOpenHours openHours, int dayStringRes, final WeeklyOpenHours weeklyOpenHours, final int dayIndex) {
        View lineViewInstance = getLineViewInstance();
        OpenHourLineTag tag = (OpenHourLineTag) lineViewInstance.getTag();

        // A reused line may have been a continuation line with a hidden button, so the button is
        // made visible again.
        tag.editBtn.setVisibility(View.VISIBLE);
        tag.editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editHoursDialog == null) {
                    editHoursDialog = new OpenHourEditDialogFragment();
                    editHoursDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                }
                // Ignores taps while the dialog is already showing, so it is not shown twice.
                if (editHoursDialog.isVisible()) {
                    return;
                }
                // The dialog edits the day object in place and calls back so the lines are rebuilt
                // from the changed model.
                editHoursDialog.setUp(openHours, weeklyOpenHours, new EditHoursCallBack() {
                    @Override
                    public void onCallBack() {
                        prepareHours();
                    }
                }, dayIndex);
                // Retained like this fragment, so a turned dialog keeps the day it edits; set on
                // every show, since a dismissed dialog leaves the retained fragments.
                editHoursDialog.setRetainInstance(true);
                editHoursDialog.show(getFragmentManager(), null);
            }
        });

        openHoursHolder.addView(lineViewInstance);

        tag.dayTxt.setText(dayStringRes);
        // A null state throws here, and HOUR_SECTIONS with an empty list leaves the hours text
        // empty.
        switch (openHours.state) {
            case CLOSED:
                tag.hoursTxt.setText(R.string.lbl_details_hours_closed);
                break;
            case EVENTBASED:
                tag.hoursTxt.setText(R.string.lbl_details_hours_event_based);
                break;
            case ALL_DAY:
                tag.hoursTxt.setText(R.string.lbl_details_hours_all_day);
                break;
            case HOUR_SECTIONS:
                // The first section goes on the day's own line and each further one on a new line
                // with no day label and an invisible edit button; e.g. two sections give two
                // lines, the second indented like the first.
                int i = 0;
                // Cleared because a reused line may still show text from another day.
                tag.hoursTxt.setText(null);
                for (OpenHourSection section : openHours.openHours) {
                    if (i > 0) {
                        //switch views to get new line for more than one section
                        View lineViewInstance2 = getLineViewInstance();
                        openHoursHolder.addView(lineViewInstance2);
                        tag = (OpenHourLineTag) lineViewInstance2.getTag();
                        tag.dayTxt.setText(null);
                        // INVISIBLE rather than GONE keeps the button's space, so the hours column
                        // stays aligned with the first line.
                        tag.editBtn.setVisibility(View.INVISIBLE);
                    }
                    tag.hoursTxt.setText(DateUtil.openHourSectionToString(section, activity));
                    i++;
                }
                break;
            case UNKNOWN:
                tag.hoursTxt.setText(R.string.lbl_details_hours_unknown);
                break;
            case ERROR_STATE:
                // In the error state the stored raw detail text is shown when present, otherwise
                // the unknown label.
                if (openHours.detailSaver != null && openHours.detailSaver.length() > 0) {
                    tag.hoursTxt.setText(openHours.detailSaver);
                } else {
                    tag.hoursTxt.setText(R.string.lbl_details_hours_unknown);
                }
                break;
        }
    }

    /**
     * Takes the oldest cached line when one exists; otherwise inflates a new line and attaches its
     * holder tag before returning it.
     */
    private View getLineViewInstance() {
        View result;
        if (openHoursCache.size() > 0) {
            result = openHoursCache.remove(0);
        } else {
            result = View.inflate(activity, R.layout.opening_hours_edit_line, null);
            OpenHourLineTag tag = new OpenHourLineTag();
            result.setTag(tag);
            tag.dayTxt = result.findViewById(R.id.opening_hours_day_theday);
            tag.hoursTxt = result.findViewById(R.id.opening_hours_day_thehours);
            tag.editBtn = result.findViewById(R.id.opening_hours_edit);
        }
        return result;
    }

    /**
     * A null value leaves the group unchecked; each known value clears the group first and then
     * checks the matching button.
     */
    private void checkExtBoolRadioGroup(RadioGroup group, ExtBoolean value) {
        if (value == null) {
            group.clearCheck();
            return;
        }
        switch (value) {
            case TRUE:
                group.clearCheck();
                group.check(R.id.rbtn_details_true);
                break;
            case FALSE:
                group.clearCheck();
                group.check(R.id.rbtn_details_false);
                break;
            case UNKNOWN:
                group.clearCheck();
                group.check(R.id.rbtn_details_unknown);
                break;
        }
    }

    @NonNull
    private ExtBoolean getExtBoolRadioGroup(RadioGroup group) {
        switch (group.getCheckedRadioButtonId()) {
            case R.id.rbtn_details_true:
                return ExtBoolean.TRUE;
            case R.id.rbtn_details_false:
                return ExtBoolean.FALSE;
            case R.id.rbtn_details_unknown:
                return ExtBoolean.UNKNOWN;
        }
        return ExtBoolean.UNKNOWN;
    }

    /**
     * Empties the text fields and radio groups only when a clear was requested and the views
     * exist, and resets the request so it happens once; opening hours and the map are not touched.
     */
    private boolean clear() {
        if (clearInput && nameTxt != null) {
            clearInput = false;
            nameTxt.setText("");
            descriptionTxt.setText("");
            wheelChairGrp.clearCheck();
            autodoorGrp.clearCheck();
            eurokeyGrp.clearCheck();
            emergencyGrp.clearCheck();
            publicNonPublicGrp.clearCheck();
            addressTxt.setText("");
            return true;
        }
        return false;
    }

    /**
     * Moves the camera to the cached device location, or to the map's location layer fix if none
     * is cached; with neither, the camera stays where it is.
     */
    private void showMyLocation() {
        if (googleMap == null) {
            return;
        }
        if (myLocation == null) {
            // The map's own fix is available only after setMyLocationEnabled(true), which
            // onMapReady calls when a location permission is granted.
            myLocation = googleMap.getMyLocation();
        }
        if (myLocation != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(),
                    myLocation.getLongitude()), ZOOM_FACTOR));
        }
    }

    /**
     * With a known address the marker is placed at once; otherwise a reverse geocoding task asks
     * for one result and places the marker when it finishes. The camera starts moving immediately
     * in both cases.
     */
    private void showLocation(final LatLng latLng, final Address address) {
        if (googleMap == null) {
            return;
        }
        if (address == null) {
            geocodingTask = MapUtils.createGeocodingTask(latLng, activity,
                    new MapUtils.OnGeocodingTaskPostExecute() {
                        @Override
                        public void onGeocodingTaskPostExecute(List<Address> results) {
                            // No geocoder result places the marker without an address, which hides
                            // the info window.
                            showMarker(latLng, results.size() > 0 ? results.get(0) : null);
                        }
                    }, 1);
            geocodingTask.execute();
        } else {
            showMarker(latLng, address);
        }
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(latLng,
                ZOOM_FACTOR)));
    }

    private void showMarker(final LatLng latLng, final Address address) {
        // Removing everything first keeps exactly one marker on the map.
        googleMap.clear();
        // The anchor centers the icon on the position, and dragging is allowed only in map mode.
        MarkerOptions markerOptions = new MarkerOptions().icon(markerIcon).draggable(!isEditMode)
                .position(latLng).anchor(0.5f, 0.5f);
        marker = googleMap.addMarker(markerOptions);

        marker.setPosition(latLng);
        Animation fadeInInfoAnimation = null;
        if (address != null) {
            // Slides the info window up from below by its measured height; no animation is built
            // when there is no address to show.
            fadeInInfoAnimation = new TranslateAnimation(0f, 0f, editAddressInfoWindowMeasuredHeight, 0f);
            fadeInInfoAnimation.setDuration(FADE_DURATION);
        }

        // A visible info window first slides out and then is either refilled and slid back in or
        // hidden; a hidden one is filled and slid in only when an address exists.
        if (editAddressInfoWindow.getVisibility() == View.VISIBLE) {
            Animation fadeOutInfoAnimation = new TranslateAnimation(0f, 0f, 0f, editAddressInfoWindow.getHeight());
            fadeOutInfoAnimation.setDuration(FADE_DURATION);
            final Animation finalFadeInInfoAnimation = fadeInInfoAnimation;
            fadeOutInfoAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (address != null) {
                        setupAddressView(address, infoWindowHolder);
                        editAddressInfoWindow.startAnimation(finalFadeInInfoAnimation);
                    } else {
                        editAddressInfoWindow.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            editAddressInfoWindow.startAnimation(fadeOutInfoAnimation);
        } else if (address != null) {
            setupAddressView(address, infoWindowHolder);
            editAddressInfoWindow.setVisibility(View.VISIBLE);
            editAddressInfoWindow.startAnimation(fadeInInfoAnimation);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_location_icon);
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        this.googleMap.setTrafficEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.setOnCameraChangeListener(this);
        this.googleMap.getUiSettings().setAllGesturesEnabled(!isEditMode);
        // In form mode a tap switches back to map mode; in map mode it moves the marker to the
        // tapped point and reverse geocodes it.
        this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (isEditMode) {
                    isEditMode = !isEditMode;
                    switchEditMode();
                } else {
                    showLocation(latLng, null);
                }
            }
        });
        this.googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(final Marker marker) {

            }

            @Override
            public void onMarkerDrag(final Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The dragged position is reverse geocoded so the info window and address field
                // follow the marker.
                showLocation(marker.getPosition(), null);
            }
        });
        // Without location permission, a request is made and the form is filled from the toilet
        // without the my-location layer.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2000);
            onToiletSetAndLayoutReady();
            return;
        }
        // Enables the location layer whose fix showMyLocation falls back to.
        this.googleMap.setMyLocationEnabled(true);
        onToiletSetAndLayoutReady();
    }

    /**
     * Fills a holder's two text views from an address; for the info window holder it also updates
     * the address field and the stored address.
     */
    private void setupAddressView(Address newAddress, AddressViewHolder holder) {
        // On the first call while the toilet has stored address lines, those lines are shown and
        // put into the address field instead of newAddress, and the method returns before the
        // stored address is set.
        if (!editToiletAddressShown && toilet.addressLines != null && toilet.addressLines.length() > 0) {
            editToiletAddressShown = true;
            holder.text1.setText(toilet.addressLines);
            addressTxt.setText(toilet.addressLines);
            return;
        }
        int maxAddressLineIndex = newAddress.getMaxAddressLineIndex();
        //check for address lines, if not, build own lines with available location data
        if (maxAddressLineIndex >= 0) {
            holder.text1.setText(newAddress.getAddressLine(0));
            String addressLines = "";
            for (int i = 0; i <= maxAddressLineIndex; i++) {
                if (i == maxAddressLineIndex) {
                    addressLines += newAddress.getAddressLine(i);
                } else {
                    addressLines += newAddress.getAddressLine(i) + "\n";
                }
            }
            if (holder == infoWindowHolder) {
                addressTxt.setText(addressLines);
            }
        } else {
            // Without address lines the first row shows locality and country code, e.g.
            // "Berlin,DE".
            holder.text1.setText(newAddress.getLocality() + "," + newAddress.getCountryCode());
        }
        if (maxAddressLineIndex <= 0) {
            holder.text2.setText(null);
        } else {
            String addressLines = "";
            for (int i = 1; i <= maxAddressLineIndex; i++) {
                if (i == maxAddressLineIndex - 1) {
                    addressLines += newAddress.getAddressLine(i) + ",";
                } else if (i == maxAddressLineIndex) {
                    addressLines += newAddress.getAddressLine(i);
                } else {
                    addressLines += newAddress.getAddressLine(i) + "\n";
                }
            }
            holder.text2.setText(addressLines);
        }
        // The address shown in the info window becomes the one sent; a dropdown row rendered by the
        // autocomplete adapter's getView leaves it alone.
        if (holder == infoWindowHolder) {
            this.address = newAddress;
        }
    }

    /**
     * Routes each button and the info window to its action; send and delete share the default
     * branch, where the form is first converted into a SendableToilet.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.cancel:
                activity.popBackstack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
            case R.id.edit_address_infowindow:
                // Tapping the info window switches from map picking to the form.
                isEditMode = true;
                switchEditMode();
                break;
            case R.id.map_btn_layer:
                if (googleMap == null) {
                    break;
                }
                if (menu == null) {
                    // Anchored to the current layer button; the three item ids map to map types in
                    // onMenuItemClick.
                    menu = new PopupMenu(activity, layerBtn);
                    menu.getMenu().add(Menu.NONE, android.R.id.button1, 1, R.string.layer_menu_map_normal);
                    menu.getMenu().add(Menu.NONE, android.R.id.button2, 2, R.string.layer_menu_map_satellite);
                    menu.getMenu().add(Menu.NONE, android.R.id.button3, 3, R.string.layer_menu_map_hybrid);
                    menu.setOnMenuItemClickListener(this);
                }
                menu.show();
                break;
            case R.id.map_btn_my_location:
                if (googleMap == null) {
                    break;
                }
                showMyLocation();
                break;
            case R.id.map_btn_zoom_in:
                if (googleMap == null) {
                    break;
                }
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.map_btn_zoom_out:
                if (googleMap == null) {
                    break;
                }
                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
                break;
            default:
                // Writing the form back into toilet happens for both send and delete.
                final SendableToilet reportable = getSendableToilet();
                if (v.getId() == R.id.send) {
                    int runInputValidation = runInputValidation(reportable);
                    // -1 means a required field is missing; the warning and focus were already set
                    // by the validation.
                    if (runInputValidation == -1) {
                        break;
                    }
                    //send location to service (Toilet Object)
                    sendTask = new HandicapXAsyncTask<>(activity, R.string.loading, new HandicapXAsyncTask.AsyncTaskCompletedCallback<SendableToilet, Boolean>() {
                        @Override
                        public Boolean doInBackground(final SendableToilet... params) {
                            try {
                                return activity.getService().reportToilet(params[0]);
                            } catch (ConnectionFailedException cfe) {
                                Log.l(Log.L.ERROR, R.string.connection_error, cfe,
                                        cfe.getResponseCode());
                            }
                            return false;
                        }

                        @Override
                        public void onPostExecute(final Boolean result) {
                            // Only a true result closes the screen; a failed or false report
                            // leaves the form open for another try.
                            if (result) {
                                if (isEditMode) {
                                    Log.l(Log.L.INFO, R.string.logging_toilet_edited,
                                            null, reportable.name, reportable.longitude,
                                            reportable.latitude);
                                } else {
                                    Log.l(Log.L.INFO, R.string.logging_toilet_reported,
                                            null, reportable.name, reportable.longitude,
                                            reportable.latitude);
                                }
                                activity.popBackstack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        }
                    });
                    // The message depends on the validation sum: exactly 16 means only hours are
                    // unknown, above 16 both hours and details, and 1 to 15 only details, e.g. 3
                    // (emergency and key unknown) shows the details message and 18 the combined
                    // one.
                    if (runInputValidation > 0) {
                        final AlertDialogFragment adf = new AlertDialogFragment();
                        adf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                        adf.setArguments(AlertDialogFragment.getBundle(runInputValidation == 16 ?
                                        R.string.alert_hours_missing :
                                        (runInputValidation > 16 ?
                                                R.string.alert_hours_info_missing : R.string.alert_infos_missing),
                                R.string.btn_cancel, R.string.btn_send));
                        adf.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == R.id.right_button) {
                                    sendTask.execute(reportable);
                                    adf.dismiss();
                                    Log.l(Log.L.INFO, R.string.info_thanks_report, null);
                                } else if (v.getId() == R.id.left_button) {
                                    adf.dismiss();
                                }

                            }
                        });
                        adf.show(getFragmentManager(), null);
                    } else if (runInputValidation == 0) {
                        sendTask.execute(reportable);
                    }
                } else if (v.getId() == R.id.btn_delete_toilet) {
                    // The delete flag is set before confirmation; a cancel leaves it only on this
                    // discarded object.
                    reportable.toBeDeleted = true;
                    final AlertDialogFragment adf = new AlertDialogFragment();
                    adf.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                    adf.setArguments(AlertDialogFragment.getBundle(R.string.lbl_ask_delete_toilet,
                            R.string.lbl_btn_cancel_delete, R.string.lbl_btn_ok_delete));
                    adf.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.right_button) {
                                // The delete task replaces sendTask so the attach and detach
                                // callbacks also reach it.
                                sendTask = new HandicapXAsyncTask<>(activity, R.string.loading, new HandicapXAsyncTask.AsyncTaskCompletedCallback<SendableToilet, Boolean>() {
                                    @Override
                                    public Boolean doInBackground(final SendableToilet... params) {
                                        try {
                                            return activity.getService().deleteToilet(params[0]);
                                        } catch (ConnectionFailedException cfe) {
                                            Log.l(Log.L.ERROR, R.string.connection_error, cfe,
                                                    cfe.getResponseCode());
                                        }
                                        return false;
                                    }

                                    @Override
                                    public void onPostExecute(final Boolean result) {
                                        if (result) {
                                            Log.l(Log.L.INFO, R.string.info_thanks_delete, null, reportable.id,
                                                    reportable.longitude, reportable.latitude);
                                            activity.popBackstack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }
                                    }
                                });
                                sendTask.execute(reportable);
                                adf.dismiss();
                            } else if (v.getId() == R.id.left_button) {
                                adf.dismiss();
                            }
                        }
                    });
                    adf.show(getFragmentManager(), null);
                }
                break;
        }
    }

    /**
     * Holds the two text rows of either the info window or a dropdown suggestion row.
     */
    private class AddressViewHolder {
        private TextView text1;
        private TextView text2;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        float max = googleMap.getMaxZoomLevel();
        zoomIn.setEnabled(position.zoom < max);
        float min = googleMap.getMinZoomLevel();
        zoomOut.setEnabled(position.zoom > min);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (googleMap == null) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.button1:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case android.R.id.button2:
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case android.R.id.button3:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Gets a new adapter for autocompletion search in google maps
     */
    private ArrayAdapter<Address> getAutoCompleteAddressAdapter() {
        return new ArrayAdapter<Address>(activity, R.layout.auto_complete_address) {
            public ArrayList<Address> resultList = new ArrayList<>();

            //letting the auto complete view create
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                AddressViewHolder avh;
                // New rows get a holder and a touch handler; recycled rows reuse the holder from
                // their tag.
                if (view == null) {
                    view = View.inflate(activity, R.layout.auto_complete_address, null);
                    avh = new AddressViewHolder();
                    avh.text1 = view.findViewById(R.id.text1);
                    avh.text2 = view.findViewById(R.id.text2);
                    view.setTag(avh);
                    // A press on a suggestion hides the keyboard; every touch event is passed on
                    // to performClick and its result returned.
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN){
                                InputMethodManager imm = (InputMethodManager)
                                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
                            }
                            return v.performClick();
                        }
                    });
                } else {
                    avh = (AddressViewHolder) view.getTag();
                }
                //overide to not use toString() of object
                Address address = getItem(position);
                // Suggestion rows use the same text rules as the info window.
                setupAddressView(address, avh);
                return view;
            }

            @Override
            public int getCount() {
                return resultList.size();
            }

            @Override
            public Address getItem(int position) {
                return resultList.get(position);
            }

            @Override
            public Filter getFilter() {
                // A new filter is returned on each call; its results are published back into this
                // adapter.
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults filterResults = new FilterResults();
                        // A null constraint returns no values and a count of 0, so publishResults
                        // keeps the old list and invalidates the dropdown.
                        if (constraint != null) {
                            // Filled on the filter thread as a new list; publishResults hands it to
                            // the adapter on the UI thread, which meanwhile keeps reading the old one.
                            ArrayList<Address> found = new ArrayList<>();
                            // Reads the current text of the search field rather than the
                            // constraint passed in.
                            String value = searchTxt.getText().toString();
                            try {
                                // The geocoder lookup blocks, which is acceptable here because
                                // performFiltering runs on a worker thread; an IOException is
                                // logged and yields an empty list.
                                found.addAll(activity.getGeoCoderLocalized()
                                        .getFromLocationName(value, MAX_RESULTS));
                            } catch (IOException ioe) {
                                Log.l(Log.L.DEBUG, R.string.logging_error_getting_geolocation, ioe, value);
                                Log.l(Log.L.WARN, R.string.error_getting_geolocation, ioe);
                            }
                            filterResults.values = found;
                            filterResults.count = found.size();
                        }
                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        if (results != null && results.values != null) {
                            resultList = (ArrayList<Address>) results.values;
                        }
                        // A count of 0 invalidates the dropdown so no stale rows remain on
                        // display.
                        if (results != null && results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                };
            }

        };
    }

    /**
     * Відбувається при виборі пункта автодоповнення
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Address address = autoCompleteAddressAdapter.getItem(position);
        // The chosen suggestion already carries an address, so showLocation places the marker
        // without reverse geocoding.
        showLocation(new LatLng(address.getLatitude(), address.getLongitude()), address);
    }

    /**
     * Відбувається при зміні геолокації, актуалізація останньої local'и
     */
    @Override
    public void onLocationUpdated() {
        // Replaces the cached location that showMyLocation prefers over the map's own fix.
        myLocation = activity.getLocation();
    }

    @NonNull
    private SendableToilet getSendableToilet() {
        toilet.addressLines = addressTxt.getText().toString();
        toilet.name = nameTxt.getText().toString();
        toilet.description = descriptionTxt.getText().toString();
        // No choice counts as not public; runInputValidation blocks sending in that case anyway.
        toilet.isPublic = publicNonPublicGrp.getCheckedRadioButtonId() == R.id.rbtn_details_public;
        toilet.automaticDoor = getExtBoolRadioGroup(autodoorGrp);
        toilet.electricWheelChair = getExtBoolRadioGroup(wheelChairGrp);
        toilet.isEuroKeyRequired = getExtBoolRadioGroup(eurokeyGrp);
        toilet.emergencyCallAvailable = getExtBoolRadioGroup(emergencyGrp);
        toilet.redactionCheck = false;
        SendableToilet reportable = SendableToilet.fromToilet(toilet, false);

        if (marker != null) {
            LatLng markerPosition = marker.getPosition();
            if (markerPosition != null) {
                // Coordinates are sent as strings, e.g. a latitude of 52.52 becomes "52.52".
                reportable.longitude = markerPosition.longitude + "";
                reportable.latitude = markerPosition.latitude + "";
            }
        }

        if (address != null) {
            reportable.city = address.getLocality();
            reportable.street = address.getThoroughfare();
            reportable.country = address.getCountryName();
            reportable.countryCode = address.getCountryCode();
            reportable.ADMIN_AREA = address.getAdminArea();
            reportable.FEATURE_NAME = address.getFeatureName();
            reportable.PHONE = address.getPhone();
            reportable.PREMISES = address.getPremises();
            reportable.SUB_ADMIN_AREA = address.getSubAdminArea();
            reportable.SUB_LOCALITY = address.getSubLocality();
            reportable.SUB_THOROUGHFARE = address.getSubThoroughfare();
            reportable.URL = address.getUrl();
            reportable.LOCALE = address.getLocale().toString();
            // Sent as a string; an address without lines gives "-1".
            reportable.MAX_ADDRESS_LINE_INDEX = address.getMaxAddressLineIndex() + "";
            reportable.addressLatitude = address.getLatitude();
            reportable.addressLongitude = address.getLongitude();
        }
        return reportable;
    }

    @SuppressWarnings("ConstantConditions")
    private int runInputValidation(final SendableToilet reportable) {
        ExtBoolean unknown = ExtBoolean.UNKNOWN;
        int showAlert = 0;

        // Needs at least five characters counted untrimmed, e.g. "Main" is rejected while "Main 1"
        // passes.
        if (isEmpty(reportable.addressLines) || reportable.addressLines.length() < 5) {
            Log.l(Log.L.WARN, R.string.warn_missing_address, null);
            addressTxt.requestFocus();
            return -1;
        } else if (isEmpty(reportable.name) || reportable.name.length() < 5) {
            Log.l(Log.L.WARN, R.string.warn_missing_name, null);
            nameTxt.requestFocus();
            return -1;
        } else if (publicNonPublicGrp.getCheckedRadioButtonId() == -1) {
            Log.l(Log.L.WARN, R.string.warn_missing_public_nonpublic, null);
            publicNonPublicGrp.requestFocus();
            return -1;
        }

        //now do nonblocking warning for some unfilled values (asking like a dialog if one should really now send)
        if (getExtBoolRadioGroup(emergencyGrp) == unknown) {
            showAlert += 1;
        }
        if (getExtBoolRadioGroup(eurokeyGrp) == unknown) {
            showAlert += 2;
        }
        if (getExtBoolRadioGroup(wheelChairGrp) == unknown) {
            showAlert += 4;
        }
        if (getExtBoolRadioGroup(autodoorGrp) == unknown) {
            showAlert += 8;
        }
        // Any of the seven days in the unknown state adds 16 once, however many days are unknown.
        boolean isOpeningTimesUnknown = false;
        if (toilet.openHours.monday.state == DailyOpenHours.OpenHourState.UNKNOWN) {
            isOpeningTimesUnknown = true;
        }
        if (toilet.openHours.tuesday.state == DailyOpenHours.OpenHourState.UNKNOWN) {
            isOpeningTimesUnknown = true;
        }
        if (toilet.openHours.wednesday.state == DailyOpenHours.OpenHourState.UNKNOWN) {
            isOpeningTimesUnknown = true;
        }
        if (toilet.openHours.thursday.state == DailyOpenHours.OpenHourState.UNKNOWN) {
            isOpeningTimesUnknown = true;
        }
        if (toilet.openHours.friday.state == DailyOpenHours.OpenHourState.UNKNOWN) {
            isOpeningTimesUnknown = true;
        }
        if (toilet.openHours.saturday.state == DailyOpenHours.OpenHourState.UNKNOWN) {
            isOpeningTimesUnknown = true;
        }
        if (toilet.openHours.sunday.state == DailyOpenHours.OpenHourState.UNKNOWN) {
            isOpeningTimesUnknown = true;
        }

        if (isOpeningTimesUnknown) {
            showAlert += 16;
        }
        return showAlert;
    }

    /**
     * The flag is consumed by clear() the next time onToiletSetAndLayoutReady runs with the views
     * in place.
     */
    public void setClearInput(final boolean clearAfterActivityCreated) {
        clearInput = clearAfterActivityCreated;
    }

}
