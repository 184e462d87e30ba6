package de.weldazo.handicapx.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.weldazo.handicapx.R;

/**
 * An alert dialog displaying a text and two buttons (left and right)
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Must be set before the view is created, since it is only bound to the buttons in
     * onCreateView; it is not kept across recreation.
     */
    private View.OnClickListener onClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing the container without attachToRoot false is allowed here because a
        // DialogFragment is shown in its own window and the container is normally null.
        View view = inflater.inflate(R.layout.dialog_alert, container);
        TextView tv = view.findViewById(R.id.text1);
        // All three keys must be present as string resource ids; use getBundle to build them, or
        // setText receives 0 and fails to find a resource.
        tv.setText(getArguments().getInt("LABEL"));
        Button btn = view.findViewById(R.id.left_button);
        btn.setOnClickListener(onClickListener);
        btn.setText(getArguments().getInt("LEFT_BTN"));
        btn = view.findViewById(R.id.right_button);
        btn.setOnClickListener(onClickListener);
        btn.setText(getArguments().getInt("RIGHT_BTN"));
        return view;
    }

    /**
     * Get a bundle for supplying the right resource ids for the dialog's texts for this dialog.
     *
     * @param label
     *      resource id for the dialog's text
     * @param leftBtn
     *      resource id for the dialog's left button
     * @param rightBtn
     *      resource id for the dialog's right button
     * @return the bundle for calling {@link DialogFragment#setArguments(android.os.Bundle)} of this class
     */
    public static Bundle getBundle(int label, int leftBtn, int rightBtn) {
        Bundle args = new Bundle();
        args.putInt("LABEL", label);
        args.putInt("LEFT_BTN", leftBtn);
        args.putInt("RIGHT_BTN", rightBtn);
        return args;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }
}
