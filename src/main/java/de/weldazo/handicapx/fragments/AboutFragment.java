package de.weldazo.handicapx.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import de.weldazo.handicapx.R;
import de.weldazo.handicapx.logging.Log;

import java.util.Calendar;

/**
 * Shows the about page with some informational texts. These texts are loaded by localized resources
 */
public class AboutFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the fragment manager adds the returned view to
        // the container itself.
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        root.findViewById(R.id.btn_facebook).setOnClickListener(this);
        root.findViewById(R.id.btn_mail_hx).setOnClickListener(this);
        root.findViewById(R.id.btn_mail_iwd).setOnClickListener(this);
        root.findViewById(R.id.btn_homepage_hx).setOnClickListener(this);
        root.findViewById(R.id.btn_homepage_iwd).setOnClickListener(this);
        root.findViewById(R.id.btn_share).setOnClickListener(this);
        root.findViewById(R.id.btn_rate_app).setOnClickListener(this);
        root.findViewById(R.id.btn_disclaimer).setOnClickListener(this);
        TextView tv = root.findViewById(R.id.tv_version);
        // The version name comes from a string resource and is passed as the format argument of
        // R.string.version, so both must be kept in step when releasing.
        tv.setText(getActivity().getResources().getString(R.string.version,
                getActivity().getResources().getString(R.string.versionName)));
        tv = root.findViewById(R.id.tv_license_info);
        // The year is read at display time, so the license text always shows the current calendar
        // year of the device.
        Calendar calendar = Calendar.getInstance();
        tv.setText(getActivity().getResources().getString(R.string.license_info,
                calendar.get(Calendar.YEAR)));

        return root;
    }

    @Override
    public void onClick(View v) {
        String url;
        // Resolved on each click because getActivity() is only valid while the fragment is
        // attached.
        PackageManager pm = getActivity().getPackageManager();
        Uri uri;
        switch (v.getId()) {
            case R.id.btn_facebook:
                // Show our facebook page in facebook app if one is installed or in any other
                // browser if no app is installed
                url = getString(R.string.hx_fb_url);
                boolean app_installed;
                // getPackageInfo throws NameNotFoundException when the package is absent, which is
                // the only signal used to decide whether the app is installed.
                try {
                    pm.getPackageInfo("com.facebook.katana", 0);
                    app_installed = true;
                } catch (PackageManager.NameNotFoundException e) {
                    app_installed = false;
                }
                if (app_installed) {
                    // The facewebmodal scheme hands the plain web URL to the installed app, so the
                    // same hx_fb_url string serves both branches.
                    uri = Uri.parse("fb://facewebmodal/f?href=" + url);
                } else {
                    uri = Uri.parse(url);
                }
                // Even a plain URL may have no handler, so the failure is logged instead of
                // crashing the fragment.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Log.l(Log.L.ERROR, R.string.error_no_browser_no_facebook_found, null);
                }
                break;
            case R.id.btn_mail_hx:
                // Show mail clients for delivering an email to the app's address
                openEmailChooser(getString(R.string.mail_hx), getString(R.string.mail_hx_subject), "",
                        getActivity(), getString(R.string.mail_chooser_header));
                break;
            case R.id.btn_mail_iwd:
                // Show mail clients for delivering an email to the developer's address
                openEmailChooser(getString(R.string.mail_iwd), getString(R.string.mail_iwd_subject), "",
                        getActivity(), getString(R.string.mail_chooser_header));
                break;
            case R.id.btn_homepage_hx:
                // Show the app's homepage in browser
                openHomepage(getString(R.string.homepage_hx));
                break;
            case R.id.btn_homepage_iwd:
                // Show the developer's homepage in browser
                openHomepage(getString(R.string.homepage_iwd));
                break;
            case R.id.btn_rate_app:
                // The market scheme only resolves when a store app is installed; otherwise the
                // catch below falls back to the web listing of the same package id.
                uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it in its own task instead of the app's.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    openHomepage("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                }
                break;
            case R.id.btn_share:
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_default_text));
                sharingIntent.setType("text/plain");
                try {
                    // A chooser is used so the user picks the target app; the catch covers the
                    // case where no app accepts text/plain.
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_chooser_header)));
                } catch (ActivityNotFoundException e) {
                    Log.l(Log.L.ERROR, R.string.error_no_app_for_sharing_found, null);
                }
                break;
            case R.id.btn_disclaimer:
                DisclaimerDialogFragment dialog = new DisclaimerDialogFragment();
                // Passing 0 as theme keeps the default dialog theme while removing the title bar.
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                // A null tag means the dialog cannot be looked up again later through the fragment
                // manager.
                dialog.show(getFragmentManager(), null);
                break;
        }
    }

    /**
     * Open an external browser displaying the given URL
     * @param url the URL to display
     */
    private void openHomepage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.l(Log.L.ERROR, R.string.error_no_browser_found, null);
        }
    }

    /**
     * Open a chooser for all installed mail clients capable of sending mails (mime type text/plain).
     * @param recipient the recipient of the mail
     * @param subject the subject
     * @param text a default text. Only used if the mail app supports this
     * @param context current calling context to start the chooser from
     * @param chooserDialogTitle the title for the chooser dialog. If empty (null) the system default is used
     */
    public static void openEmailChooser(String recipient, String subject, String text, Context context,
            String chooserDialogTitle) {
        // SENDTO with a bare mailto: data URI limits the targets to mail apps; the recipient
        // travels in EXTRA_EMAIL rather than in the URI.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        // setData must follow setType, because setType clears any data set before it and setData
        // clears the type; the type set above is therefore dropped here.
        emailIntent.setData(Uri.parse("mailto:"));
        try {
            context.startActivity(Intent.createChooser(emailIntent, chooserDialogTitle));
        } catch (ActivityNotFoundException e) {
            Log.l(Log.L.ERROR, R.string.error_no_mail_clients_found, null);
        }
    }
}
