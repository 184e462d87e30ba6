/*
 * Shows the details of one toilet: its name, address, accessibility flags, weekly opening hours,
 * ratings, distance from the user, a marker on a small fixed map, and a list of comments. The
 * toilet comes from one of two places. It is either rebuilt from JSON in the saved state, or
 * fetched by id in a background task started from onCreate. The header views appear only once
 * onCreateView has run. Because these two events can happen in either order, both paths call
 * onToiletSetAndViewCreated, and only the later call actually fills the views. Comments are
 * fetched lazily, the first time the list is over-scrolled after the toilet is known.
 */
package de.weldazo.handicapx.fragments;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.connection.ConnectionFailedException;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.Comment;
import de.weldazo.handicapx.objects.DailyOpenHours;
import de.weldazo.handicapx.objects.ExtBoolean;
import de.weldazo.handicapx.objects.OpenHourSection;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.objects.ToiletRating;
import de.weldazo.handicapx.objects.WeeklyOpenHours;
import de.weldazo.handicapx.util.BundleKeys;
import de.weldazo.handicapx.util.DateUtil;
import de.weldazo.handicapx.util.HandicapXAsyncTask;
import de.weldazo.handicapx.util.LocationUpdateListener;
import de.weldazo.handicapx.util.Maybe;
import de.weldazo.handicapx.util.OverScrollListView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Button clicks, location updates from MainActivity, map readiness and list over-scroll all arrive
 * through the interfaces this class implements.
 */
public class ToiletDetailsFragment extends Fragment implements View.OnClickListener, LocationUpdateListener, OnMapReadyCallback, OverScrollListView.OnOverScrollListener {

	/**
	 * Assigned again in onCreate, onCreateView and onAttach, so the tasks, the adapter and the UI
	 * callbacks always use the activity currently attached.
	 */
	private MainActivity activity;
	private Toilet toilet;
	private View contentView;
	/**
	 * Set only from the fragment arguments and used by the background fetch and by
	 * onSaveInstanceState.
	 */
	private String toiletId;
	/**
	 * Null until onToiletSet has built it from the toilet's coordinates; navigation, the distance
	 * text and the map marker all read it.
	 */
	private Location toiletLocation;
	/**
	 * A non-null header is the sign that the view hierarchy exists and can be filled.
	 */
	private LinearLayout header;
	private LinearLayout openHoursHolder;
	private HandicapXAsyncTask<Void, Void, Maybe<Toilet>> getToiletsTask;
	private HandicapXAsyncTask<Integer, Void, List<Comment>> getCommentsTask;
	private ArrayAdapter<Comment> adapter;
	/**
	 * Request code given to the comment dialog together with this fragment as its target.
	 */
	private static final int COMMENT_REQUEST = 400;

	/**
	 * Stays null until onMapReady, so onLocationUpdated skips the marker until the map arrives.
	 */
	private GoogleMap googleMap;

	private View redactionCheckWarning;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		// Paired with the unregister call in onDetach.
		activity.registerLocationUpdateListener(this);

		contentView = inflater.inflate(R.layout.fragment_toilet_details, container, false);
		redactionCheckWarning = contentView.findViewById(R.id.details_warn_redaction_check);
		final OverScrollListView listView = contentView.findViewById(R.id.details_list_view);

		// Created only once per fragment instance. Because the instance is retained, comments that
		// were already loaded survive when the view is recreated.
		if (adapter == null) {
			adapter = createAdapter();
		}

		listView.addOnOverScrollListener(this);
		header = (LinearLayout) inflater.inflate(R.layout.fragment_toilet_details_header, listView, false);
		// The header is added before setAdapter, which ListView required on older platform
		// versions. Passing false makes the header row non-selectable.
		listView.addHeaderView(header, "LIST_HEADER", false);
		openHoursHolder = contentView.findViewById(R.id.details_opening_hours_holder);
		listView.setAdapter(adapter);
		// When a previous view already loaded comments, the new header's "no comments" label must
		// be set again from the adapter that was kept.
		if (commentsLoaded) {
			setNoCommentsFoundVisibility();
		}
		MapsInitializer.initialize(activity);
		// A map fragment kept from the view before (back stack) comes back with this view.
		SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.details_map_holder);
		if (mapFragment == null) {
			mapFragment = new SupportMapFragment();
			getChildFragmentManager().beginTransaction().add(R.id.details_map_holder, mapFragment).commit();
		}
		// onMapReady is called once the map is available, and it draws the marker if the toilet is
		// already known.
		mapFragment.getMapAsync(this);

		// All four buttons go through the switch in onClick.
		contentView.findViewById(R.id.details_btn_navigation).setOnClickListener(this);
		contentView.findViewById(R.id.details_btn_rate).setOnClickListener(this);
		contentView.findViewById(R.id.details_btn_edit).setOnClickListener(this);
		contentView.findViewById(R.id.details_btn_comment).setOnClickListener(this);
		return contentView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Fills the views right away if the toilet was already set, for example by a retained
		// instance or a task that finished before the view existed.
		onToiletSetAndViewCreated();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		bundle.putString("TOILET_ID", toiletId);
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the toilet, the adapter, the tasks and commentsLoaded across
		// activity recreation.
		setRetainInstance(true);
		activity = (MainActivity) getActivity();
		// A JSON-encoded toilet stored under "TOILET" is restored directly, without any network
		// request.
		if (savedInstanceState != null && savedInstanceState.containsKey("TOILET")) {
			toilet = BundleKeys.GSON.fromJson(savedInstanceState.getString("TOILET"), Toilet.class);
			onToiletSet();
		}
		else {
			final Bundle args = getArguments();
			// Without a "TOILET_ID" argument, nothing is loaded and the views stay empty.
			if (args.containsKey("TOILET_ID")) {
				toiletId = args.getString("TOILET_ID");
				// The task shows the loading text while getToiletDetails runs off the UI thread.
				// onPostExecute receives the result.
				getToiletsTask = new HandicapXAsyncTask<Void, Void, Maybe<Toilet>>(activity, R.string.loading, new HandicapXAsyncTask.AsyncTaskCompletedCallback<Void, Maybe<Toilet>>() {

					@Override
					public Maybe<Toilet> doInBackground(final Void... params) {
						try {
							return Maybe.definitely(activity.getService().getToiletDetails(toiletId));
						}
						catch (final ConnectionFailedException e) {
							// A 403 response is logged with the permissions message; any other
							// response code gets the generic connection message.
							if (e.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
								Log.l(Log.L.ERROR, R.string.error_permissions_details, e, e.getResponseCode());
							}
							else {
								Log.l(Log.L.ERROR, R.string.connection_error, e, e.getResponseCode());
							}
						}
						catch (final XmlPullParserException | IOException e) {
							Log.l(Log.L.ERROR, R.string.logging_error, e, "baseToiletId:<" + toiletId + ">");
						}
						// Any failure ends up here, so onPostExecute gets an unknown result and
						// leaves the toilet unset.
						return Maybe.unknown();
					}

					@Override
					public void onPostExecute(final Maybe<Toilet> result) {
						// Looping over the Maybe takes its value when there is one, and the return
						// stops after that first value.
						for (final Toilet t : result) {
							toilet = t;
							onToiletSet();
							return;
						}
					}
				});
				getToiletsTask.execute();
			}
		}
	}

	private void onToiletSet() {
		// The provider name is left empty because this Location only carries coordinates for
		// distanceTo and the map. Location.convert parses degree strings, so "52:31.2" becomes 52
		// + 31.2/60 = 52.52.
		toiletLocation = new Location("");
		toiletLocation.setLatitude(Location.convert(toilet.latitude));
		toiletLocation.setLongitude(Location.convert(toilet.longitude));

		onToiletSetAndViewCreated();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The tasks are detached and reattached to the current activity so their progress UI and
		// callbacks follow the activity across recreation.
		HandicapXAsyncTask.onDetach(getToiletsTask);
		// The tasks are detached here and reattached in onAttach.
		HandicapXAsyncTask.onDetach(getCommentsTask);
		activity.unregisterLocationUpdateListener(this);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
		HandicapXAsyncTask.onAttach(getToiletsTask, activity);
		HandicapXAsyncTask.onAttach(getCommentsTask, activity);
	}

	private ArrayAdapter<Comment> createAdapter() {
		// Each row is reused when the list hands back an old view, and only the date and text
		// fields are filled in.
		return new ArrayAdapter<Comment>(activity, R.layout.comment_list_entry) {

			@Override
			public View getView(final int position, View view, final ViewGroup parent) {

				if (view == null) {
					view = View.inflate(activity, R.layout.comment_list_entry, null);
				}

				final Comment model = getItem(position);

				((TextView) view.findViewById(R.id.comment_entry_date)).setText(model.date);
				((TextView) view.findViewById(R.id.comment_entry_comment)).setText(model.comment);

				return view;
			}
		};
	}

	private void onToiletSetAndViewCreated() {
		// Both conditions must hold, so this method does nothing until the toilet is loaded and
		// the header exists, whichever of the two happens last.
		if (toilet != null && header != null) {
			((TextView) contentView.findViewById(R.id.details_toilet_name)).setText(toilet.name);
			((TextView) contentView.findViewById(R.id.details_toilet_public)).setText(toilet.isPublic ? R.string.lbl_public_toilet : R.string.lbl_non_public);
			((ImageView) contentView.findViewById(R.id.details_img_toilet)).setImageResource(toilet.isPublic ? R.drawable.loc_public_overlay : R.drawable.loc_nonpublic_overlay);

			setupAddress(toilet);
			setupInformation(toilet);
			setupOpenhours(toilet.openHours);
			setupRating(toilet.rating);
			// Fills in the distance and the map marker from the most recent location.
			onLocationUpdated();
		}
	}

	/**
	 * Turns literal backslash-n sequences in the stored address into real line breaks, so "Main St
	 * 1\nBerlin" shows as two lines.
	 */
	private void setupAddress(final Toilet t) {
		((TextView) contentView.findViewById(R.id.details_toilet_address_lines)).setText(t.addressLines.replace("\\n", "\n"));
	}

	private void setupInformation(final Toilet t) {
		// A null or blank description hides both the text and its divider.
		if (t.description == null || t.description.trim().length() <= 0 || " ".equals(t.description.trim())) {
			contentView.findViewById(R.id.details_info_text).setVisibility(View.GONE);
			contentView.findViewById(R.id.divider_info).setVisibility(View.GONE);
		}
		else {
			((TextView) contentView.findViewById(R.id.details_info_text)).setText(t.description);
			contentView.findViewById(R.id.divider_info).setVisibility(View.VISIBLE);
		}
		setRelativeExtBooleanDrawableForTextView(contentView.findViewById(R.id.details_infos_autodoor), t.automaticDoor);
		setRelativeExtBooleanDrawableForTextView(contentView.findViewById(R.id.details_infos_emergency), t.emergencyCallAvailable);
		setRelativeExtBooleanDrawableForTextView(contentView.findViewById(R.id.details_infos_electric_wheelchair), t.electricWheelChair);
		setRelativeExtBooleanDrawableForTextView(contentView.findViewById(R.id.details_infos_eurokey), t.isEuroKeyRequired);
		// The warning is shown only while redactionCheck is false.
		redactionCheckWarning.setVisibility(t.redactionCheck ? View.GONE : View.VISIBLE);
	}

	/**
	 * Puts the true, false or unknown icon in the end slot, which is the right side in
	 * left-to-right layouts and the left side in right-to-left ones.
	 */
	private void setRelativeExtBooleanDrawableForTextView(final TextView textview, final ExtBoolean extBoolean) {
		switch (extBoolean) {
		case FALSE:
			textview.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.details_ext_boolean_false, 0);
			break;
		case TRUE:
			textview.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.details_ext_boolean_true, 0);
			break;
		case UNKNOWN:
			textview.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.details_ext_boolean_unknown, 0);
			break;
		}
	}

	/**
	 * Rows always run from Monday to Sunday, and the row matching today's DAY_OF_WEEK is
	 * highlighted.
	 */
	private void setupOpenhours(final WeeklyOpenHours w) {
		final Calendar cal = Calendar.getInstance();
		final int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

		// Clearing the holder first keeps repeated fills from adding the week twice.
		openHoursHolder.removeAllViews();
		setupOpenHours(w.monday, R.string.lbl_details_monday, dayOfWeek == Calendar.MONDAY);
		setupOpenHours(w.tuesday, R.string.lbl_details_tuesday, dayOfWeek == Calendar.TUESDAY);
		setupOpenHours(w.wednesday, R.string.lbl_details_wednesday, dayOfWeek == Calendar.WEDNESDAY);
		setupOpenHours(w.thursday, R.string.lbl_details_thursday, dayOfWeek == Calendar.THURSDAY);
		setupOpenHours(w.friday, R.string.lbl_details_friday, dayOfWeek == Calendar.FRIDAY);
		setupOpenHours(w.saturday, R.string.lbl_details_saturday, dayOfWeek == Calendar.SATURDAY);
		setupOpenHours(w.sunday, R.string.lbl_details_sunday, dayOfWeek == Calendar.SUNDAY);

	}

	private void setupOpenHours(final DailyOpenHours d, final int labelID, final boolean isToday) {
		// A day with two or more sections becomes a vertical block with one row per section. Only
		// the first row carries the day label, so two sections give "Monday 8–12" followed by a
		// second row with only the hours.
		if (d.state == DailyOpenHours.OpenHourState.HOUR_SECTIONS && d.openHours.size() > 1) {
			final LinearLayout linearLayout = new LinearLayout(activity);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			int i = 0;
			for (final OpenHourSection openHourSection : d.openHours) {

				final View openingHoursDay = View.inflate(activity, R.layout.opening_hours_day, null);
				linearLayout.addView(openingHoursDay);
				if (i == 0) {
					((TextView) openingHoursDay.findViewById(R.id.opening_hours_day_theday)).setText(labelID);
				}
				else {
					((TextView) openingHoursDay.findViewById(R.id.opening_hours_day_theday)).setText(null);
				}
				((TextView) openingHoursDay.findViewById(R.id.opening_hours_day_thehours)).setText(DateUtil.openHourSectionToString(openHourSection, activity));
				// Each row's own background is cleared so that only the block highlight shows.
				openingHoursDay.setBackgroundDrawable(null);

				i++;
			}
			// For a multi-section day, the highlight goes on the whole block.
			linearLayout.setBackgroundDrawable(isToday ? activity.getResources().getDrawable(R.drawable.details_current_day_highlight) : null);
			openHoursHolder.addView(linearLayout);
		}
		else {
			// This branch covers every other state, including HOUR_SECTIONS with exactly one
			// section, and shows a single row.
			final View openingHoursDay = View.inflate(activity, R.layout.opening_hours_day, null);
			openingHoursDay.setBackgroundDrawable(isToday ? activity.getResources().getDrawable(R.drawable.details_current_day_highlight) : null);
			openHoursHolder.addView(openingHoursDay);

			((TextView) openingHoursDay.findViewById(R.id.opening_hours_day_theday)).setText(labelID);

			final TextView tvOpenhoursDay = openingHoursDay.findViewById(R.id.opening_hours_day_thehours);
			switch (d.state) {
			case ALL_DAY:
				tvOpenhoursDay.setText(R.string.lbl_details_hours_all_day);
				break;
			case CLOSED:
				tvOpenhoursDay.setText(R.string.lbl_details_hours_closed);
				break;
			case ERROR_STATE:
				// In the error state, the stored raw text is shown when there is any; otherwise
				// the day shows as unknown.
				if (d.detailSaver == null || d.detailSaver.length() <= 0) {
					tvOpenhoursDay.setText(R.string.lbl_details_hours_unknown);
				}
				else {
					tvOpenhoursDay.setText(d.detailSaver);
				}
				break;
			case HOUR_SECTIONS:
				tvOpenhoursDay.setText(DateUtil.openHourSectionToString(d.openHours.first()));
				break;
			case EVENTBASED:
				tvOpenhoursDay.setText(R.string.lbl_details_hours_event_based);
				break;
			case UNKNOWN:
				tvOpenhoursDay.setText(R.string.lbl_details_hours_unknown);
				break;

			}
		}
	}

	private void setupRating(final ToiletRating t) {
		((RatingBar) contentView.findViewById(R.id.details_toilet_rating_avg)).setRating(t.avg);
		((TextView) contentView.findViewById(R.id.details_toilet_rating_avg_count)).setText(activity.getResources().getQuantityString(R.plurals.details_rating_count, t.count == 1 ? 1 : 0, t.count));
		((RatingBar) contentView.findViewById(R.id.details_rating_accessibility)).setRating(t.accessibility);
		((RatingBar) contentView.findViewById(R.id.details_rating_clean)).setRating(t.clean);
		((RatingBar) contentView.findViewById(R.id.details_rating_equipment)).setRating(t.equipment);
		((RatingBar) contentView.findViewById(R.id.details_rating_findability)).setRating(t.findability);
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.details_btn_comment:
			onCommentClicked();
			break;
		case R.id.details_btn_edit:
			onEditClicked();
			break;
		case R.id.details_btn_navigation:
			onNavigationClicked();
			break;
		case R.id.details_btn_rate:
			onRateClicked();
			break;
		}
	}

	private void onNavigationClicked() {
		// Does nothing until the toilet's location has been built.
		if (toiletLocation != null) {
			activity.startNavigationIntent(toiletLocation);
		}
	}

	private void onRateClicked() {
		final RatingDialogFragment ratingFragment = new RatingDialogFragment();
		ratingFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		ratingFragment.setToilet(toilet);
		ratingFragment.show(getFragmentManager(), null);
	}

	private void onEditClicked() {
		final NEditFragment addressFragment = new NEditFragment();
		final Bundle bundle = new Bundle();
		// The editor receives the current toilet as JSON under "TOILET", together with EDIT_MODE
		// set to true.
		final String json = BundleKeys.GSON.toJson(toilet);
		bundle.putString("TOILET", json);
		bundle.putBoolean("EDIT_MODE", true);
		addressFragment.setArguments(bundle);
		activity.startFragmentTransaction(addressFragment, "EDIT_ADDRESS_FRAGMENT", true, MainActivity.FragmentSlideDirection.RTL);
	}

	private void onCommentClicked() {
		final CommentDialogFragment commentFragment = new CommentDialogFragment();
		commentFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		commentFragment.setToilet(toilet);
		// Links the dialog back to this fragment with COMMENT_REQUEST as the request code.
		commentFragment.setTargetFragment(this, ToiletDetailsFragment.COMMENT_REQUEST);
		commentFragment.show(getFragmentManager(), null);
	}

	@Override
	public void onLocationUpdated() {
		// The work runs on the UI thread, so this listener can be called from any thread and still
		// touch views.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final Location loc = activity.getLocation();
				if (loc != null) {
					if (toilet != null && header != null) {
						// Distances above 1000 m are shown in whole kilometres, cut off rather
						// than rounded. So 1850 m shows as 1 km, while exactly 1000 m and 850.7 m
						// show as 1000 m and 850 m.
						final float meter = loc.distanceTo(toiletLocation);
						final String distanceString = meter > 1000 ? activity.getResources().getString(R.string.lbl_details_distance_km, ((int) (meter / 1000))) : activity.getResources().getString(
								R.string.lbl_details_distance_meter, (int) meter);
						((TextView) contentView.findViewById(R.id.details_distance)).setText(distanceString);
					}
				}
				if (toilet != null && googleMap != null) {
					// Clearing first leaves exactly one marker, however many location updates
					// arrive.
					googleMap.clear();
					final BitmapDescriptor markerImg = BitmapDescriptorFactory
							.fromResource(toilet.isPublic ? R.drawable.loc_public : R.drawable.loc_nonpublic);

					final LatLng coord = new LatLng(toiletLocation.getLatitude(), toiletLocation.getLongitude());
					final MarkerOptions markerOptions = new MarkerOptions().draggable(false).flat(false).position(coord)
							.icon(markerImg);

					googleMap.addMarker(markerOptions);

					final CameraUpdate update = CameraUpdateFactory
							.newLatLngZoom(coord, 16f);
					// Each update centres the map on the toilet at zoom 16.
					googleMap.moveCamera(update);
				}
			}
		});
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		this.googleMap = googleMap;

		// The map is only a static preview, so every gesture and control is turned off.
		googleMap.getUiSettings().setAllGesturesEnabled(false);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setScrollGesturesEnabled(false);
		googleMap.getUiSettings().setTiltGesturesEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);

		// Draws the marker now if the toilet loaded before the map did.
		onLocationUpdated();
	}

	/**
	 * Set when the fetch starts, not when it ends, so later over-scrolls never start a second
	 * fetch, even if the first one fails.
	 */
	private boolean commentsLoaded = false;

	@Override
	public void isOverScrolling(final boolean overScrolling) {
		// Over-scrolling before the toilet is loaded does nothing, and a fetch stays possible
		// later.
		if (overScrolling && !commentsLoaded && toilet != null) {
			getCommentsTask = new HandicapXAsyncTask<Integer, Void, List<Comment>>(activity, R.string.loading, getCommentsCallback);
			getCommentsTask.execute();
			commentsLoaded = true;
		}
	}

	private HandicapXAsyncTask.AsyncTaskCompletedCallback<Integer, List<Comment>> getCommentsCallback = new HandicapXAsyncTask.AsyncTaskCompletedCallback<Integer, List<Comment>>() {

		@Override
		public List<Comment> doInBackground(final Integer... params) {
			try {
				// Runs off the UI thread and passes the toilet together with the adapter's current
				// entry count.
				return activity.getService().getCommentsByToilet(toilet, adapter.getCount());
			}
			catch (final ConnectionFailedException e) {
				Log.l(Log.L.ERROR, R.string.connection_error, e, e.getResponseCode());
			}
			// A connection failure returns an empty list, which leaves the entries already shown
			// untouched.
			return new ArrayList<>();
		}

		@Override
		public void onPostExecute(final List<Comment> result) {
			// The adapter is replaced only when the server returned at least one comment.
			if (result.size() > 0) {
				adapter.clear();
				adapter.addAll(result);
				// Sorts newest first by parsing the dates in the default locale's date-time
				// format. A pair that fails to parse is logged and treated as equal.
				adapter.sort(new Comparator<Comment>() {

					@Override
					public int compare(final Comment lhs, final Comment rhs) {
						try {
							return -1 * DateFormat.getDateTimeInstance().parse(lhs.date)
									.compareTo(DateFormat.getDateTimeInstance().parse(rhs.date));
						}
						catch (final ParseException e) {
							Log.l(Log.L.ERROR, R.string.logging_debug_errorstate, e, lhs.date, rhs.date);
						}
						return 0;
					}
				});
			}
			// The label is refreshed even when nothing new arrived, so an empty result shows "no
			// comments found".
			setNoCommentsFoundVisibility();
		}
	};

	private void setNoCommentsFoundVisibility() {
		// The label lives in the list header, so it stays visible above any comment rows.
		if (adapter.getCount() == 0) {
			header.findViewById(R.id.lbl_no_comments_found).setVisibility(View.VISIBLE);
		}
		else {
			header.findViewById(R.id.lbl_no_comments_found).setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces all shown comments with the given list in the order given, without sorting it, and
	 * logs the thank-you message.
	 */
	public void onCommentAdded(final List<Comment> comments) {
		Log.l(Log.L.INFO, R.string.toast_thanks_comment, null);
		adapter.clear();
		adapter.addAll(comments);
		setNoCommentsFoundVisibility();
	}
}
