/*
 * Collects four star ratings for one toilet and sends them through the activity's service on a
 * background task. setToilet chooses the toilet and resets the bars, and the send button builds a
 * rating with validateInputs and runs rateTask. On success the dialog closes and clears the bars.
 * onAttach and onDetach hand rateTask to HandicapXAsyncTask together with the current activity, so
 * a running send can follow a recreated activity.
 */
package de.weldazo.handicapx.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.connection.ConnectionFailedException;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.objects.ToiletRating;
import de.weldazo.handicapx.util.HandicapXAsyncTask;

public class RatingDialogFragment extends DialogFragment implements View.OnClickListener {

	private MainActivity activity;

	private Toilet toilet;
	private RatingBar findability;
	private RatingBar accessibility;
	private RatingBar clean;
	private RatingBar equipment;
	private HandicapXAsyncTask<Void, Void, Boolean> rateTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_rating, container, false);
		this.activity = (MainActivity) getActivity();	
		
		// init buttons
		view.findViewById(R.id.send).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		// init rating bars
		equipment = view.findViewById(R.id.details_rating_equipment);
		findability = view.findViewById(R.id.details_rating_findability);
		clean = view.findViewById(R.id.details_rating_clean);
		accessibility = view.findViewById(R.id.details_rating_accessibility);
		
		return view;
	}
	
	public void setToilet(Toilet toilet) {
		this.toilet = toilet;
		clearRatings();
	}

	private void clearRatings() {
		// The bars are null until onCreateView has found them, so a setToilet call before the view
		// exists changes nothing here.
		if (equipment != null && findability != null && clean != null && accessibility != null) {
			equipment.setRating(0);
			findability.setRating(0);
			clean.setRating(0);
			accessibility.setRating(0);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			// dismiss
			dismiss();
		} else if (v.getId() == R.id.send) {
			// validate inputs
			final ToiletRating rating = validateInputs();
			if (rating != null) {
				rateTask = new HandicapXAsyncTask<>(activity, R.string.loading, new HandicapXAsyncTask.AsyncTaskCompletedCallback<Void, Boolean>(){

					@Override
					public Boolean doInBackground(Void... params) {
						try {
							// A ConnectionFailedException is logged with its response code and the
							// task yields false, so the dialog stays open with the entered stars.
							return activity.getService().rateToilet(toilet, rating);
						} catch (ConnectionFailedException e) {
							// on error
							Log.l(Log.L.ERROR, R.string.connection_error, e, e.getResponseCode());
						}
						return false;
					}

					@Override
					public void onPostExecute(Boolean success) {
						if (success) {
							// close dialog
							dismiss();
							// Reset after dismissing so a later showing of this dialog starts at
							// zero stars.
							clearRatings();
						}
					}});

				rateTask.execute();
			} else {
				// If any category is still at zero stars, nothing is sent and only an info message
				// is logged.
				Log.l(Log.L.INFO, R.string.error_rating_required, null);
			}
		}
	}

	private ToiletRating validateInputs() {
		final ToiletRating rating = new ToiletRating();
		rating.findability = findability.getRating();
		rating.accessibility = accessibility.getRating();
		rating.clean = clean.getRating();
		rating.equipment = equipment.getRating();

		// check that every category was rated
		if (rating.findability != 0 && rating.accessibility != 0 && rating.equipment != 0 && rating.clean != 0) {
			return rating;
		} else {
			return null;
		}
	}

    @Override
    public void onDetach() {
        super.onDetach();
        HandicapXAsyncTask.onDetach(rateTask);
    }    
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
		// rateTask is null until the first send, and it is passed on together with the new
		// activity.
		HandicapXAsyncTask.onAttach(rateTask, activity);
	}


}
