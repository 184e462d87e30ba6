/*
 * Shows the disclaimer web page in a dialog sized to most of the screen, closed by its OK button.
 */
package de.weldazo.handicapx.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import de.weldazo.handicapx.R;

public class DisclaimerDialogFragment extends DialogFragment implements View.OnClickListener {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_disclaimer, container, false);
        WebView webView = view.findViewById(R.id.disclaimer_webview);
        // With a WebViewClient set, links followed on the page load inside this view instead of in
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.disclaimer_url));
        webView.canGoBackOrForward(0);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Size the dialog to 85% of the screen
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // This runs on each resume, when the dialog window exists. On a 1080 x 1920 screen it
        // gives 918 x 1632, and the int cast drops any fraction.
        params.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85);
        params.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.85);
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        // OK Button
        if (v.getId() == R.id.btn_ok) {
            dismiss();
        }
    }
}
