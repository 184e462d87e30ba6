/*
 * Shows the countries in a sticky-header list, filters it as the user types in the search box, and
 * opens CitiesFragment for a tapped country. The countries come either from the saved state, as
 * Gson JSON strings under "COUNTRIES", or from getCountries, which loads them through the
 * activity's service on a HandicapXAsyncTask. onCountriesReceivedAndViewCreated scrolls to the
 * user's localized country. It is called after view creation, after loading and on location
 * updates, and it acts once both the data and the list exist. Without the full version, an overlay
 * is shown over the list.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.MainViewModel;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.connection.ConnectionFailedException;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.Country;
import de.weldazo.handicapx.util.BundleKeys;
import de.weldazo.handicapx.util.CountryAdapter;
import de.weldazo.handicapx.util.HandicapXAsyncTask;
import de.weldazo.handicapx.util.LocationUpdateListener;
import de.weldazo.handicapx.util.ScrollSearchOnTouchListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchToiletsFragment extends Fragment implements LocationUpdateListener, AdapterView.OnItemClickListener, TextWatcher {
	
	private StickyListHeadersListView list;
	private MainActivity activity;
	private CountryAdapter adapter;
	private List<Country> countries;
	private HandicapXAsyncTask<Void, Void, List<Country>> getCountriesTask;
	private boolean fromBackstack;
	private String localizedCountryName;
	private ScrollView transparentOverlay;
	private MainViewModel viewModel;
    private EditText searchTxt;
    private Drawable deleteIcon;
    private Drawable searchIcon; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// activity is already set by onCreate, which runs before onCreateView, so the model is the
		// one scoped to the activity.
		viewModel = new ViewModelProvider(activity).get(MainViewModel.class);
		View view =  inflater.inflate(R.layout.fragment_list_countries, container, false);
		
		this.list = view.findViewById(R.id.listview_countries);
		// The adapter comes from onCreate and may already hold restored countries.
		this.list.setAdapter(adapter);
		this.list.setOnItemClickListener(this);
		
		transparentOverlay = view.findViewById(R.id.limited_search_overlay);

		// setCompoundDrawables draws nothing unless a drawable has bounds, so both icons get their
		// intrinsic size here.
		searchIcon = this.getResources().getDrawable( R.drawable.txt_search_xml ); 
        if (searchIcon != null) {
            searchIcon.setBounds(0, 0, searchIcon.getIntrinsicWidth(), searchIcon.getIntrinsicHeight());                        
        }
        deleteIcon = this.getResources().getDrawable( R.drawable.txt_delete_xml ); 
        if (deleteIcon != null) {
            deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());                        
        }
		TextView totalAccessibleToilets = view.findViewById(R.id.text_accessible_toilets);
		// The total from the view model fills the format placeholder, and the result is shown as
		// HTML.
		totalAccessibleToilets.setText(HtmlCompat.fromHtml(String.format(getResources().getString(R.string.full_version_text_limited_toilets), viewModel.getTotalToiletsAsLocaledNumber()), HtmlCompat.FROM_HTML_MODE_COMPACT));
		
		searchTxt = view.findViewById(R.id.search_country_txt);
		searchTxt.addTextChangedListener(this);
		searchTxt.setCompoundDrawables(null, null, searchIcon, null);
        searchTxt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN)) {
                    // A touch counts as a tap on the right icon when x lies within that icon's
                    // width of the field's right edge. For example, with right at 1000 and a 60 px
                    // icon, x of 940 or more clears the text. Clearing also triggers
                    // onTextChanged, which resets the filter.
                    if (event.getRawX() >= (searchTxt.getRight() - searchTxt.getCompoundDrawables()[2].getBounds().width()) ) {
                        // clear text
                    	searchTxt.setText("");
                    	searchTxt.setCompoundDrawables(null, null, searchIcon, null);
                        return true;
                    }
                }
                // All other touches are handled as an ordinary click.
                return v.performClick();
            }
         });
       
        Button btnFullVersion = view.findViewById(R.id.btn_full_version);
        btnFullVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goToSubscriptionScreen();
            }
        });
        searchTxt.requestFocus();
        // The countries may have been restored before the view existed, so the scroll is attempted
        // again now that the list exists.
        onCountriesReceivedAndViewCreated();
       
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (MainActivity) getActivity();
		
		this.adapter = new CountryAdapter(activity);
		
		// test if already data available
		if (savedInstanceState != null && savedInstanceState.containsKey("COUNTRIES")) {
			String[] data = savedInstanceState.getStringArray("COUNTRIES");
			if (data != null) {
				countries = new ArrayList<>();
				Country country;
				Gson gson = new Gson();
				for (String string : data) {
					country = gson.fromJson(string, Country.class);
					countries.add(country);
					adapter.add(country);
				}
			}
		} else {
			// Only a fresh start, with no saved list, loads from the service.
			getCountries();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The whole list is saved, not only what the filter shows; before it has loaded nothing is
		// saved, so the recreated screen loads it again.
		if (countries != null) {
			int count = countries.size();
			String[] data = new String[count];
			for (int i = 0; i < count; i++) {
				data[i] = BundleKeys.GSON.toJson(countries.get(i));
			}
			outState.putStringArray("COUNTRIES", data);
		}
		
		super.onSaveInstanceState(outState);
	}

	private void getCountries() {
		getCountriesTask = new HandicapXAsyncTask<>(activity, R.string.loading, new HandicapXAsyncTask.AsyncTaskCompletedCallback<Void, List<Country>>(){

			@Override
			public List<Country> doInBackground(Void... params) {
				try {
					return activity.getService().getCountries();
				} catch (XmlPullParserException | IOException e) {
					Log.l(Log.L.ERROR, R.string.logging_error, e);
				} catch (ConnectionFailedException e) {
					// on error
					Log.l(Log.L.ERROR, R.string.connection_error, e, e.getResponseCode());
				}
				// return a empty list on error
				return new ArrayList<Country>();
			}

			@Override
			public void onPostExecute(List<Country> result) {
                // clear searchbox
				searchTxt.setText("");
				adapter.clear();
				adapter.addAll(result);
				countries = result;
				onCountriesReceivedAndViewCreated();
			}});
		
		getCountriesTask.execute();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		HandicapXAsyncTask.onDetach(getCountriesTask);
		// Unregister the listener
		activity.unregisterLocationUpdateListener(this);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
		HandicapXAsyncTask.onAttach(getCountriesTask, activity);
		// Register to receive location updates
		this.activity.registerLocationUpdateListener(this);
	}
	
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// add touch listener for handling of scroll searchTxt
		list.setOnTouchListener(new ScrollSearchOnTouchListener(activity, searchTxt));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without the full version the overlay stays visible, and it is hidden otherwise.
		if (!viewModel.getHasFullVersion().getValue()) {
			// decide how much of the output will be visible
			transparentOverlay.setVisibility(View.VISIBLE);
		} else {
			transparentOverlay.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLocationUpdated() {
		// Stores the name and scrolls to it once the countries and the view are both ready.
		localizedCountryName = activity.getCountryLocalized();
		onCountriesReceivedAndViewCreated();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Country country = adapter.get(position);
		Bundle bundle = new Bundle();
		bundle.putString("COUNTRY_NAME", country.name);
		CitiesFragment fragment = new CitiesFragment();
		fragment.setArguments(bundle);

		activity.startFragmentTransaction(fragment, MainActivity.FragmentSlideDirection.RTL);
	}
	
	private void onCountriesReceivedAndViewCreated() {
		if (adapter != null  && adapter.getCount() > 0 && list != null) {	
			// fromBackstack turns true after the first attempt, so later location updates or view
			// recreations do not scroll again. setFromBackstack lets a caller block the scroll in
			// advance. For example, a match at index 5 scrolls item 5 to 20 px below the top.
			if (localizedCountryName  != null && !fromBackstack) {
				// you get here when you navigate to this fragment the first time
				fromBackstack = true; // we don't want to jump scroller again
				// scroll down to the list item that is representing the localized country if selected
				if (localizedCountryName != null) {
					for (int i = 0; i < adapter.getCount(); i++) {
						if (localizedCountryName.equals(adapter.get(i).name)) {
							// pixels from top of scrolling list
							list.smoothScrollToPositionFromTop(i, 20, 0);
							break;
						}
					}	
				}
			}
		}
	}

	public void setFromBackstack(boolean fromBackstack) {
		this.fromBackstack = fromBackstack;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// apply filter
		adapter.getFilter().filter(s);
		// change the icons of the searchbox
		if  ( s.length() > 0 ) {
			searchTxt.setCompoundDrawables(null, null, deleteIcon, null);
		} else {
			searchTxt.setCompoundDrawables(null, null, searchIcon, null);
		}
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// nothing to do
	}

	@Override
	public void afterTextChanged(Editable s) {
		// nothing to do
		
	}

	




}
