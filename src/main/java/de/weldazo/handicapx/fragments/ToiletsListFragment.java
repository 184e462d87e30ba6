/*
 * Shows the toilets held in the shared MainViewModel as a clickable list and reruns the toilet
 * search when filters change. onCreate copies the search parameters from the fragment arguments
 * into fields, onCreateView builds the list adapter, and onViewCreated subscribes to the view
 * model's toilet list and filter flag. The list is filled only once both the adapter and a
 * received toilet list exist, whichever comes last. A tap on a row opens ToiletDetailsFragment for
 * that toilet's id.
 */
package de.weldazo.handicapx.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.MainViewModel;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.util.IgnoreFirstObserver;

import java.util.List;

public class ToiletsListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Created in onCreateView and null until then, so onToiletsReceivedAndLayoutReady skips
     * filling while it is missing.
     */
    private ArrayAdapter<Toilet> adapter;
    /**
     * Last list delivered by the view model observer; null until the first delivery.
     */
    @Nullable
    private List<Toilet> toilets;

    private MainActivity activity;
    private MainViewModel viewModel;

    /**
     * Search parameters copied from the arguments in onCreate and passed back unchanged to
     * runFetchToiletsTask whenever the filters change.
     */
    private boolean showCity;
    private boolean byRectangle;
    private double latitude;
    private double longitude;
    private double latitude2;
    private double longitude2;
    private String cityName;
    private String countryName;
    private Location myLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout and set the adapter
        View view = inflater.inflate(R.layout.tab_content_list, container, false);
        ListView list = view.findViewById(R.id.tab_content_list);
        final MainActivity activity = (MainActivity) this.getActivity();
        // Uses the activity field set in onCreate, not the local variable above, so the view model
        // is scoped to the activity and shared with other fragments of it.
        viewModel = new ViewModelProvider(this.activity).get(MainViewModel.class);
        adapter = new ArrayAdapter<Toilet>(activity, R.layout.toilet_list_entry) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows scrolled off screen come back as convertView and are refilled rather than
                // inflated again.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.toilet_list_entry, null);
                }

                Toilet toiletAtPosition = getItem(position);
                ((TextView) convertView.findViewById(R.id.textview_listentry_toilet_name)).setText(toiletAtPosition.name);
                // Exactly one of the public and non-public labels is visible, chosen by isPublic.
                convertView.findViewById(R.id.textview_listentry_toilet_nonpublic).setVisibility(toiletAtPosition.isPublic ? View.GONE : View.VISIBLE);
                convertView.findViewById(R.id.textview_listentry_toilet_public).setVisibility(toiletAtPosition.isPublic ? View.VISIBLE : View.GONE);
                ((RatingBar) convertView.findViewById(R.id.textview_listentry_toilet_rating)).setRating(toiletAtPosition.avgRating);
                ((TextView) convertView.findViewById(R.id.textview_listentry_toilet_ratingcount)).setText(getResources().getString(R.string.rating_count, toiletAtPosition.ratingCount));
                return convertView;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Fills the new adapter at once if a toilet list arrived before this view was created.
        onToiletsReceivedAndLayoutReady();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();

        Bundle args = getArguments();
        // Without arguments every search field keeps its default: false, 0.0 or null.
        if (args == null) {
            return;
        }
        showCity = args.getBoolean("showCity");
        byRectangle = args.getBoolean("byRectangle");
        cityName = args.getString("cityName");
        countryName = args.getString("countryName");
        latitude = args.getDouble("latitude");
        latitude2 = args.getDouble("latitude2");
        longitude = args.getDouble("longitude");
        longitude2 = args.getDouble("longitude2");
        myLocation = args.getParcelable("myLocation");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observing with the view's lifecycle owner stops delivery once this view is destroyed.
        viewModel.getToilets().observe(getViewLifecycleOwner(), new Observer<List<Toilet>>() {
            @Override
            public void onChanged(List<Toilet> toilets) {
                ToiletsListFragment.this.toilets = toilets;
                onToiletsReceivedAndLayoutReady();
            }
        });
        // The first value, the flag's current state on subscribing, is skipped, so only later
        // filter changes trigger a new fetch, and only when the value is true.
        viewModel.getFiltersUpdated().observe(getViewLifecycleOwner(), new IgnoreFirstObserver<Boolean>() {
            @Override
            public void onChangedAfterFirst(Boolean o) {
                if (o) {
                    activity.runFetchToiletsTask(byRectangle, showCity, cityName, countryName, latitude, longitude, latitude2, longitude2, myLocation);
                }
            }
        });
    }

    private void onToiletsReceivedAndLayoutReady() {
        // Replacing the whole content on each call keeps rows from being duplicated when both
        // callers run.
        if(toilets != null && adapter != null) {
            adapter.clear();
            adapter.addAll(toilets);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        ToiletDetailsFragment fragment = new ToiletDetailsFragment();
        Bundle bundle = new Bundle();
        // The detail fragment finds the toilet by this id string under the key TOILET_ID.
        bundle.putString("TOILET_ID", adapter.getItem(position).id);
        fragment.setArguments(bundle);
        this.activity.startFragmentTransaction(fragment, MainActivity.FragmentSlideDirection.RTL);
    }
}
