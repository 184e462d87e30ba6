/*
 * Shows the home screen's three entry buttons and, on a tap, opens the nearby-toilets map, the
 * toilet search or an empty toilet editor through the hosting MainActivity. The fragment registers
 * with the activity as a location listener and keeps only the last location the activity reports.
 * The nearby map can only open once such a location has arrived. A view model shared with the
 * activity switches one button's label between two texts depending on the full-version flag.
 */
package de.weldazo.handicapx.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.MainViewModel;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.util.BundleKeys;
import de.weldazo.handicapx.util.LocationUpdateListener;

public class MainActivityFragment extends Fragment implements View.OnClickListener, LocationUpdateListener {
    private MainActivity activity;
    /**
     * Stays null until the activity first calls onLocationUpdated, and onToiletsNearClicked
     * refuses to open the map while it is null.
     */
    private Location location;
    private MainViewModel viewModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the host to be a MainActivity, and registering here lets
        // onLocationUpdated fill the location field.
        activity = (MainActivity) getActivity();
        activity.registerLocationUpdateListener(this);
        // Scoping the provider to the activity gives this fragment the same MainViewModel instance
        // the activity and its other fragments use.
        viewModel = new ViewModelProvider(activity).get(MainViewModel.class);

        View view = inflater.inflate(R.layout.fragment_main, container, false);
        view.findViewById(R.id.btn_toilets_near).setOnClickListener(this);
        view.findViewById(R.id.btn_search_toilets).setOnClickListener(this);
        view.findViewById(R.id.btn_new_toilet).setOnClickListener(this);


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button button = view.findViewById(R.id.btn_toilets_search_near);
        // The observer is bound to the view lifecycle owner, so label updates stop when this view
        // is destroyed and restart with the next one.
        viewModel.getHasFullVersion().observe(getViewLifecycleOwner(), hasFullVersion -> {
            if (hasFullVersion) {
                button.setText(getString(R.string.btn_toilets_free_search));
            } else {
                button.setText(getString(R.string.btn_toilets_near));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_toilets_near:
                onToiletsNearClicked();
                break;
            case R.id.btn_search_toilets:
                onSearchToiletsClicked();
                break;
            case R.id.btn_new_toilet:
                NEditFragment nEditFragment = new NEditFragment();
                Bundle args = new Bundle();
                // The editor opens in create mode with a fresh Toilet.prepare() serialized to JSON
                // through the shared Gson, and the transaction is tagged and passed true.
                args.putBoolean("EDIT_MODE", false);
                args.putString("TOILET", BundleKeys.GSON.toJson(Toilet.prepare()));
                nEditFragment.setArguments(args);
                activity.startFragmentTransaction(nEditFragment, "EDIT_ADDRESS_FRAGMENT", true, MainActivity.FragmentSlideDirection.RTL);
                break;
            default:
        }
    }

    private void onToiletsNearClicked() {
        // Without a fix there are no coordinates to centre the map, so the user gets the GPS
        // warning instead.
        if (location == null){
            activity.showNoGpsWarning();
            return;
        }

        Bundle args = new Bundle();
        args.putDouble("LATITUDE", location.getLatitude());
        args.putDouble("LONGITUDE", location.getLongitude());
        NMapFragment nMapFragment = new NMapFragment();
        nMapFragment.setArguments(args);

        activity.startFragmentTransaction(nMapFragment, MainActivity.FragmentSlideDirection.RTL);
    }

    private void onSearchToiletsClicked() {
        SearchToiletsFragment searchToiletsFragment = new SearchToiletsFragment();
        searchToiletsFragment.setFromBackstack(false);
        // The activity's filter option is hidden before the search screen slides in.
        activity.setFilterOptionVisibility(false);
        activity.startFragmentTransaction(searchToiletsFragment, MainActivity.FragmentSlideDirection.RTL);
    }

    @Override
    public void onLocationUpdated() {
        // Rather than taking a parameter, the callback pulls the current location from the
        // activity.
        location = activity.getLocation();
    }
}
