/*
 * Collects a comment on a toilet and sends it to the backend on a background task. Send validates
 * the text, then calls createComment with the toilet given through setToilet. A non-empty reply
 * list goes to the target fragment, which must be a ToiletDetailsFragment, and the dialog closes.
 * On a failed request, or on text that is too short, an error is logged and the dialog stays open
 * with its text.
 */
package de.weldazo.handicapx.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import de.weldazo.handicapx.MainActivity;
import de.weldazo.handicapx.R;
import de.weldazo.handicapx.connection.ConnectionFailedException;
import de.weldazo.handicapx.logging.Log;
import de.weldazo.handicapx.objects.Comment;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.util.HandicapXAsyncTask;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog which is used to send a comment on a toilet to the backend
 */
public class CommentDialogFragment extends DialogFragment implements View.OnClickListener {

    private EditText editText;

    /**
     * Passed to HandicapXAsyncTask in onAttach and onDetach; null until the first valid send.
     */
    private HandicapXAsyncTask<Void, Void, List<Comment>> sendTask;

    /**
     * Must be set through setToilet before Send is pressed, because it is only read inside the
     * task.
     */
    private Toilet toilet;

    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_comment, container, false);
        editText = view.findViewById(R.id.comment_edit_text);
        view.findViewById(R.id.send).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        editText.setText("");
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            dismiss();
        } else if (v.getId() == R.id.send) {
            final Comment c = validateInput();
            if (c != null) {
                sendTask = new HandicapXAsyncTask<>(activity, R.string.loading,
                        new HandicapXAsyncTask.AsyncTaskCompletedCallback<Void, List<Comment>>() {

                            @Override
                            public List<Comment> doInBackground(Void... params) {
                                try {
                                    return activity.getService().createComment(c, toilet);
                                } catch (ConnectionFailedException e) {
                                    // A 403 gets its own message, which also receives the comment;
                                    // every other code is logged with the response code.
                                    if (e.getResponseCode() != HttpURLConnection.HTTP_FORBIDDEN) {
                                        Log.l(Log.L.ERROR, R.string.logging_comment_not_send, e,
                                                e.getResponseCode());
                                    } else {
                                        Log.l(Log.L.ERROR, R.string.error_pemissions_comment, e, c);
                                    }
                                    // An empty list tells onPostExecute that the send failed.
                                    return new ArrayList<>();
                                }
                            }

                            @Override
                            public void onPostExecute(List<Comment> comments) {
                                // Only a non-empty reply counts as success; otherwise the dialog
                                // and its text stay as they were.
                                if (comments.size() > 0) {
                                    ((ToiletDetailsFragment) getTargetFragment()).onCommentAdded(comments);
                                    dismiss();
                                }
                            }

                        });
                sendTask.execute();
            } else {
                Log.l(Log.L.ERROR, R.string.error_comment_required, null);
            }
        }
    }

    /**
     * Validates the user input and returns a comment object if the input is fully valid.
     *
     * @return null if the input is not valid. A comment otherwise
     */
    private Comment validateInput() {
        Comment comment = new Comment();
        comment.comment = editText.getText().toString();
        // Fewer than five characters is invalid, so "abcd" gives null and "abcde" gives a comment.
        // Only the text is set here; the toilet travels separately in createComment.
        return (comment.comment.length() < 5) ? null : comment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        HandicapXAsyncTask.onDetach(sendTask);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
        HandicapXAsyncTask.onAttach(sendTask, activity);
    }

    public void setToilet(Toilet toilet) {
        this.toilet = toilet;
    }

}
