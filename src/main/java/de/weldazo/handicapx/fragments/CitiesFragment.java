/*
 * Lists the cities of one country for picking, and opens the map fragment for the picked city. On
 * fresh creation onCreate reads the country from the arguments and starts a background task whose
 * result fills the CityAdapter and the cities field. After recreation with saved cities, the list
 * is rebuilt from JSON in the saved state instead. The search field filters the adapter as the
 * user types and swaps its right icon between search and delete. The adapter must exist before
 * onCreateView binds it to the list, and the lifecycle gives that by running onCreate first.
 */
package de.weldazo.handicapx.fragments;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.connection.ConnectionFailedException;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.City;
import de.weldazo.handicapx.util.BundleKeys;
import de.weldazo.handicapx.util.CityAdapter;
import de.weldazo.handicapx.util.HandicapXAsyncTask;
import de.weldazo.handicapx.util.ScrollSearchOnTouchListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Yet another list. This one presents all cities of a country to be chosen.
 */
public class CitiesFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher {

    private StickyListHeadersListView list;

    private CityAdapter adapter;

    /**
     * The full loaded list, the same object the task returned, and the source for the saved state;
     * null until the load finishes or a restore sets it.
     */
    private List<City> cities;

    /**
     * Inflated once per fragment instance; any later onCreateView call returns this view and skips
     * the whole setup below.
     */
    private View rootView;

    /**
     * Set only on fresh creation from the COUNTRY_NAME argument; it stays null after a restore.
     */
    private String country;

    /**
     * Task for getting the list of cities from the backend if this list is not restored from the
     * {@link Bundle savedInstantState}
     */
    private HandicapXAsyncTask<Void, Void, List<City>> getCitiesTask;

    /**
     * Refreshed in onAttach, so the task callbacks, which read this field when they run, reach the
     * activity attached at that time.
     */
    private MainActivity activity;

    private View tvNoToilets;

    private EditText searchTxt;

    private Drawable deleteIcon;

    private Drawable searchIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_list_cities, container, false);
            list = rootView.findViewById(R.id.listview_cities);
            // The adapter comes from onCreate, which runs before onCreateView, so it is set here.
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
            // Search field
            searchIcon = getResources().getDrawable(R.drawable.txt_search_xml);
            // setCompoundDrawables draws with each drawable's own bounds, so the bounds are set to
            // the intrinsic size first; a null icon is left out.
            if (searchIcon != null) {
                searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());
            }
            deleteIcon = getResources().getDrawable(R.drawable.txt_delete_xml);
            if (deleteIcon != null) {
                deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
            }
            searchTxt = rootView.findViewById(R.id.search_cities_txt);
            searchTxt.addTextChangedListener(this);
            searchTxt.setCompoundDrawables(null, null, searchIcon, null);
            // Delete button click
            searchTxt.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A press or release whose raw x is at least the field's right minus the
                        // right icon's width counts as a tap on the icon; with right 1000 and a 48
                        // px icon, x 952 or more clears the text. Index 2 of getCompoundDrawables
                        // is the right-hand drawable.
                        if (event.getRawX() >= searchTxt.getRight() -
                                searchTxt.getCompoundDrawables()[2].getBounds().width()) {
                            searchTxt.setText("");
                            searchTxt.setCompoundDrawables(null, null, searchIcon, null);
                            // Returning true consumes the event, so the EditText's own touch
                            // handling does not run for it.
                            return true;
                        }
                    }
                    return v.performClick();
                }
            });
            // Focus search field
            searchTxt.requestFocus();
            // Hide the "no toilets" text view until the loaded list turns out to be empty
            tvNoToilets = rootView.findViewById(R.id.tv_no_toilets_for_country);
            tvNoToilets.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after every onCreateView, so the listener is set again on the reused list.
        list.setOnTouchListener(new ScrollSearchOnTouchListener(activity, searchTxt));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        // Initialize list's adapter
        adapter = new CityAdapter(activity);

        // Saved cities take priority over the arguments. The list is rebuilt without a backend
        // call, the no-toilets text stays hidden and country stays null.
        if (savedInstanceState != null && savedInstanceState.containsKey("CITIES")) {
            String[] jsonCities = savedInstanceState.getStringArray("CITIES");
            if (jsonCities != null) {
                cities = new ArrayList<>();
                Gson gson = new Gson();
                for (String jsonCity : jsonCities) {
                    City city = gson.fromJson(jsonCity, City.class);
                    cities.add(city);
                    // Each restored city goes into cities for the next save and into the adapter
                    // for display.
                    adapter.add(city);
                }
            }
        } else {
            // Get the country name
            Bundle args = getArguments();
            // Without COUNTRY_NAME the country stays null and getCities loads an empty list.
            if (args.containsKey("COUNTRY_NAME")) {
                country = args.getString("COUNTRY_NAME");
            }
            // Get cities from backend
            getCities(country);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each loaded city is saved as JSON, not only what the filter shows; an empty list saves
        // an empty array, which restores as an empty list. Before the list has loaded nothing is
        // saved, so the recreated screen loads it again.
        if (cities != null) {
            String[] jsonCities = new String[cities.size()];
            for (int i=0; i<jsonCities.length; i++) {
                jsonCities[i] = BundleKeys.GSON.toJson(cities.get(i));
            }
            outState.putStringArray("CITIES", jsonCities);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Creates and starts the load task. The reference is kept so onAttach and onDetach can pass it
     * on.
     */
    private void getCities(final String country) {
        getCitiesTask = new HandicapXAsyncTask<>(activity, R.string.loading,
                new HandicapXAsyncTask.AsyncTaskCompletedCallback<Void, List<City>>() {

                    @Override
                    public List<City> doInBackground(Void... params) {
                        // A missing or empty country yields an empty list without a request, which
                        // onPostExecute then shows as the no-toilets text.
                        if (country == null || country.length() == 0) {
                            return new ArrayList<>();
                        }
                        try {
                            return activity.getService().getCitiesByCountry(country);
                        } catch (XmlPullParserException | IOException e) {
                            Log.l(Log.L.ERROR, R.string.logging_error, e, country);
                        } catch (ConnectionFailedException e) {
                            Log.l(Log.L.ERROR, R.string.connection_error, e, e.getResponseCode());
                        }
                        // Each logged failure ends here, so the screen gets an empty list rather
                        // than an error.
                        return new ArrayList<>();
                    }

                    @Override
                    public void onPostExecute(List<City> result) {
                        // Clearing first makes the adapter hold exactly the new result.
                        adapter.clear();
                        adapter.addAll(result);
                        cities = result;
                        // Update filterView
                        adapter.getFilter().filter("");
                        // Show text view if the result is empty
                        tvNoToilets.setVisibility((result.size() == 0) ? View.VISIBLE : View.GONE);
                    }
                });
        getCitiesTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The task passed here is null when no load was started, as after a restore.
        HandicapXAsyncTask.onDetach(getCitiesTask);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        // At the first attach getCitiesTask is still null, because onCreate, which creates it,
        // runs after onAttach.
        HandicapXAsyncTask.onAttach(getCitiesTask, activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NMapFragment fragment = new NMapFragment();
        Bundle args = new Bundle();
        // The clicked city is looked up in the adapter by list position, not in cities.
        args.putString("CITY_NAME", adapter.getItem(position).name);
        // The country passed on is the one from the arguments, which also survive recreation.
        args.putString("COUNTRY_NAME", getArguments().getString("COUNTRY_NAME"));
        fragment.setArguments(args);
        activity.startFragmentTransaction(fragment, MainActivity.FragmentSlideDirection.RTL);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change re-filters the adapter. Clearing through the icon also passes through here,
        // since setText notifies the TextWatcher.
        adapter.getFilter().filter(s);
        if (s.length() > 0) {
            searchTxt.setCompoundDrawables(null, null, deleteIcon, null);
        } else {
            searchTxt.setCompoundDrawables(null, null, searchIcon, null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Not used
    }
}
