/*
 * Offers two ways to send the text typed into one field: as a prefilled e-mail through
 * AboutFragment.openEmailChooser, or anonymously to the backend through a background task. The
 * mail path clears the field at once; the anonymous path clears it only after the backend reports
 * success.
 */
package de.weldazo.handicapx.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.connection.ConnectionFailedException;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.util.HandicapXAsyncTask;

/**
 * Fragment which shows the feedback page. Here the user may choose two different ways to send us feedback: By
 * opening an e-mail app and send an e-mail by him self or by sending the feedback anonymously
 *
 */
public class FeedBackFragment extends Fragment implements View.OnClickListener {

    /**
     * Passed to HandicapXAsyncTask in onAttach and onDetach; null until the first anonymous send.
     */
    private HandicapXAsyncTask<Void, Void, Boolean> sendFeedbackTask;

    private MainActivity activity;

    private EditText feedbackEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        rootView.findViewById(R.id.btn_feedback_by_mail).setOnClickListener(this);
        rootView.findViewById(R.id.btn_feedback_anon).setOnClickListener(this);
        feedbackEdit = rootView.findViewById(R.id.feedback_edittext);
        feedbackEdit.setText(null);
        activity = (MainActivity) getActivity();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_feedback_by_mail:
                sendMailFeedback();
                break;
            case R.id.btn_feedback_anon:
                sendAnonymousFeedback();
                break;
        }
    }

    /**
     * Sends the feedback via email
     */
    private void sendMailFeedback() {
        final String text = feedbackEdit.getText().toString();
        // The field is cleared before the chooser opens, so the text survives only in the mail. An
        // empty field sends the default feedback_content text instead.
        feedbackEdit.setText("");
        AboutFragment.openEmailChooser(getString(R.string.mail_hx), getString(R.string.feedback_subject),
                (text.length() > 0) ? text : getString(R.string.feedback_content),
                activity, getString(R.string.mail_chooser_header));
    }

    /**
     * Sends the text contained in the feedback EditText view to the backend anonymously
     */
    private void sendAnonymousFeedback() {
        final String text = feedbackEdit.getText().toString();
        // At least six characters are needed here: "hello" (5) is refused and "hello!" (6) is
        // sent.
        if (text.length() <= 5) {
            Log.l(Log.L.ERROR, R.string.error_feedback_required, null);
            return;
        }
        // Send feedback
        sendFeedbackTask = new HandicapXAsyncTask<>(activity, R.string.loading,
                new HandicapXAsyncTask.AsyncTaskCompletedCallback<Void, Boolean>() {

                    @Override
                    public void onPostExecute(Boolean result) {
                        // false comes either from the backend or from a failed connection. In both
                        // cases the text stays in the field for another try.
                        if (result) {
                            Log.l(Log.L.INFO, R.string.logging_feedback_sent, null);
                            feedbackEdit.setText("");
                        }
                    }

                    @Override
                    public Boolean doInBackground(Void[] params) {
                        try {
                            // text was captured before the task started, so edits made while it
                            // runs are not sent.
                            return activity.getService().sendFeedback(text);
                        } catch (ConnectionFailedException e) {
                            Log.l(Log.L.WARN, R.string.logging_feedback_not_sent,
                                    e, e.getResponseCode());
                        }
                        return false;
                    }
                });
        sendFeedbackTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        HandicapXAsyncTask.onDetach(sendFeedbackTask);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        // The activity field is refreshed here so the task callbacks, which read it, use the newly
        // attached activity.
        HandicapXAsyncTask.onAttach(sendFeedbackTask, activity);
    }

}
