/*
 * Drives the running app through the filter dialog, the subscription screen, the device code, the
 * about page, feedback, crash reports and external links, in both the free and the paid state.
 * Each test starts the activity through inherited helpers and then checks views, started intents,
 * toasts and the activity-scoped MainViewModel. The paid state comes from a purchase in the
 * billing store. Added before start, it is picked up by the silent queryPurchases that
 * MainActivity runs once billing setup succeeds. Added after start, only the restore button finds
 * it, which calls for a non-silent query. Restarts go through controller teardown followed by
 * start again.
 */
package de.weldazo.handicapx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;

import de.weldazo.handicapx.fragments.AboutFragment;
import de.weldazo.handicapx.fragments.DisclaimerDialogFragment;
import de.weldazo.handicapx.fragments.FeedBackFragment;
import de.weldazo.handicapx.fragments.FilterDialogFragment;
import de.weldazo.handicapx.fragments.MainActivityFragment;
import de.weldazo.handicapx.fragments.NMapFragment;
import de.weldazo.handicapx.fragments.SearchToiletsFragment;
import de.weldazo.handicapx.fragments.SubscriptionFragment;
import de.weldazo.handicapx.objects.Toilet;
import de.weldazo.handicapx.objects.ToiletFilter;
import de.weldazo.handicapx.util.DateExtensionKt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.acra.ACRA;
import org.acra.config.ConfigUtils;
import org.acra.config.CoreConfiguration;
import org.acra.config.MailSenderConfiguration;
import org.acra.dialog.CrashReportDialog;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12 to 17: filters, the subscription screen, the device code, about, feedback, crash reports. */
public class AccountJobsTest extends JobTestBase {

    /**
     * The purchase time is now, so the one-year validity that the restore test derives from it
     * (purchase time plus one year) has not run out.
     */
    private static Purchase yearly() {
        return new Purchase(List.of("full_version_yearly_sub"), Purchase.PurchaseState.PURCHASED, System.currentTimeMillis(), true);
    }

    /**
     * Scoped to the activity, so this returns the same MainViewModel that the activity's onCreate
     * got, as long as activity is the running instance.
     */
    private MainViewModel model() {
        return new ViewModelProvider(activity).get(MainViewModel.class);
    }

    /**
     * A null LiveData value, before any check has finished, counts as free because
     * Boolean.TRUE.equals(null) is false.
     */
    private boolean full() {
        return Boolean.TRUE.equals(model().getHasFullVersion().getValue());
    }

    /** The options menu as the activity builds and prepares it. */
    private Menu menu() {
        // The PopupMenu only supplies an empty Menu. Calling create and then prepare follows the
        // framework's order, so the filter item's visibility reflects filterOptionVisible as it is
        // now.
        Menu menu = new PopupMenu(activity, view(R.id.container)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int itemId) {
        // A fresh menu is built for every selection. The idle afterwards runs the fragment
        // transaction that commit() only schedules.
        activity.onOptionsItemSelected(menu().findItem(itemId));
        idle();
    }

    private Dialog openFilter() {
        select(R.id.action_filter);
        return shownDialog(FilterDialogFragment.class);
    }

    private Dialog shownDialog(Class<? extends DialogFragment> type) {
        // FilterDialogFragment is shown with a null tag, so it has to be found by type. The first
        // matching fragment wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return ((DialogFragment) f).getDialog();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void back() {
        // Screens opened from others are put on the back stack, so this pops back to the screen
        // that opened the current one.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    private Intent nextStarted() {
        // Each call consumes the recorded intent, so successive calls return successive starts,
        // and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private List<Toilet> shownToilets() {
        List<Toilet> toilets = model().getToilets().getValue();
        // Before the first fetch the LiveData holds null, and an empty list keeps the size and
        // stream checks working.
        return toilets == null ? List.of() : toilets;
    }

    @Test
    public void fullVersionFiltersAreSetAndKeptAcrossRestarts() {
        // The purchase is added before start, so the silent purchase query at billing setup
        // already reports it.
        StandInStore.addPurchase(yearly());
        start(null, null);
        waitFor("the full version", this::full);
        Dialog dialog = openFilter();
        assertEquals(View.GONE, dialog.findViewById(R.id.limited_filter_overlay).getVisibility());
        dialog.findViewById(R.id.filter_active).performClick();
        dialog.findViewById(R.id.filter_details_public).performClick();
        dialog.findViewById(R.id.filter_automatic_door_yes).performClick();
        dialog.dismiss();
        idle();
        // Expected: the public filter set to yes and the automatic-door filter set to yes. These
        // are the two detail options clicked above.
        List<ToiletFilter> chosen = List.of(new ToiletFilter.PublicToiletFilter(true, false),
                new ToiletFilter.AutomaticDoorFilter(true, false, false));
        assertTrue(model().isFilterActive().getValue());
        assertEquals(chosen, model().getToiletFilters().getValue());

        // A full teardown and a new start, so the filters must come back through loadFilterOptions
        // in the new onCreate, not from the old model.
        controller.pause().stop().destroy();
        start(null, null);
        assertTrue(model().isFilterActive().getValue());
        assertEquals(chosen, model().getToiletFilters().getValue());
        dialog = openFilter();
        assertTrue(((CompoundButton) dialog.findViewById(R.id.filter_active)).isChecked());
        assertTrue(((CompoundButton) dialog.findViewById(R.id.filter_automatic_door_yes)).isChecked());
    }

    @Test
    public void subscriptionScreenOpensFromItsThreeEntryPointsAndAnswersUnpaid() {
        // The location is given so that the map has a fix and can fetch toilets near it.
        start(52.52, 13.40);
        click(R.id.btn_toilets_near);
        waitForScreen(NMapFragment.class);
        assertEquals(View.VISIBLE, view(R.id.full_version_overlay).getVisibility());
        click(R.id.btn_full_version);
        waitForScreen(SubscriptionFragment.class);
        back();
        Dialog filter = openFilter();
        assertEquals(View.VISIBLE, filter.findViewById(R.id.limited_filter_overlay).getVisibility());
        filter.findViewById(R.id.btn_full_version).performClick();
        idle();
        // The overlay button closes the filter dialog before the subscription screen opens.
        assertFalse(filter.isShowing());
        waitForScreen(SubscriptionFragment.class);
        // The first back leaves the subscription screen for the map, and the second leaves the map
        // for the main screen.
        back();
        back();
        click(R.id.btn_search_toilets);
        waitForScreen(SearchToiletsFragment.class);
        assertEquals(View.VISIBLE, view(R.id.limited_search_overlay).getVisibility());
        click(R.id.btn_full_version);
        waitForScreen(SubscriptionFragment.class);

        // The store reports no purchase, so the silent query took the empty-list branch and ended
        // the stored subscription.
        assertEquals(activity.getString(R.string.subscriptions_no_active_subscriptions), text(R.id.sub_overview));
        assertEquals(View.GONE, view(R.id.sub_expire_date).getVisibility());
        // The store has no products, so queryProductOptions passes an empty list, which shows the
        // loading-failed part. The retry below gets the same empty answer.
        assertEquals(View.VISIBLE, view(R.id.subscriptions_loading_failed).getVisibility());
        click(R.id.subscriptions_restore_products_button);
        assertEquals(View.VISIBLE, view(R.id.subscriptions_loading_failed).getVisibility());
        click(R.id.subscriptions_restore_button);
        // This toast is the one queryPurchases shows only in its non-silent branch for an empty
        // purchase list.
        assertEquals(activity.getString(R.string.subscriptions_no_active_subscriptions), toastText());
        assertFalse(full());
    }

    @Test
    public void withoutARegisteredDeviceCodeTheAppStaysFree() throws InterruptedException {
        start(null, null);
        // the start-up thread stores the count (default 25 400), then asks the device-code server, not reachable here
        waitFor("the count", () -> SharedPrefManager.INSTANCE.getTotalToilets() != 25_400);
        // This waits up to a minute for each thread that has a MainActivity frame on its stack,
        // which covers the start-up thread, so that generateAndSaveCode and the second
        // checkForFullVersion have finished.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(MainActivity.class.getName()))) {
                thread.join(60_000);
            }
        }
        idle();
        // No device code was stored, and with no purchase either, the app stays free.
        assertNull(activity.getSharedPreferences("HandicapXPrefs", Context.MODE_PRIVATE).getString("HandicapXCode", null));
        assertFalse(full());
    }

    @Test
    public void aboutPageShowsVersionAndYearAndOpensLinksShareRatingAndDisclaimer() {
        start(null, null);
        select(R.id.action_about);
        waitForScreen(AboutFragment.class);
        assertEquals("Version 1.6", text(R.id.tv_version));
        // The license text must carry the current year as the clock gives it.
        assertTrue(text(R.id.tv_license_info).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        click(R.id.btn_homepage_hx);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/handicapx", intent.getDataString());
        click(R.id.btn_share);
        intent = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        // The share text is wrapped in a chooser, so the actual send intent is the chooser's
        // EXTRA_INTENT.
        Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.share_default_text), shared.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.btn_rate_app);
        // Activities are not checked to resolve here, so the store-scheme intent is recorded as it
        // is. The fallback case is tested separately.
        assertEquals("market://details?id=de.weldazo.handicapx", nextStarted().getDataString());

        click(R.id.btn_disclaimer);
        Dialog disclaimer = shownDialog(DisclaimerDialogFragment.class);
        WebView web = disclaimer.findViewById(R.id.disclaimer_webview);
        assertEquals(activity.getString(R.string.disclaimer_url), shadowOf(web).getLastLoadedUrl());
        disclaimer.findViewById(R.id.btn_ok).performClick();
        idle();
        assertFalse(disclaimer.isShowing());
    }

    @Test
    public void feedbackGoesByMailOrAnonymouslyWithAtLeastSixCharacters() {
        start(null, null);
        select(R.id.action_feedback);
        waitForScreen(FeedBackFragment.class);
        EditText edit = view(R.id.feedback_edittext);
        // Counted first, so feedback sent by earlier tests does not affect the comparison.
        int sent = backend.feedbacks().size();
        // Five characters, one short of the six required, so nothing is sent.
        edit.setText("hello");
        click(R.id.btn_feedback_anon);
        assertEquals(activity.getString(R.string.error_feedback_required), toastText());
        assertEquals(sent, backend.feedbacks().size());

        ShadowToast.reset();
        // nanoTime makes the text unique, so contains proves that this send reached the backend.
        String text = "Works well " + System.nanoTime();
        edit.setText(text);
        click(R.id.btn_feedback_anon);
        assertEquals(activity.getString(R.string.logging_feedback_sent), toastText());
        assertTrue(backend.feedbacks().contains(text));
        assertEquals("", edit.getText().toString());

        edit.setText("By mail");
        click(R.id.btn_feedback_by_mail);
        // The mail intent arrives wrapped in a chooser, like the share intent.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{activity.getString(R.string.mail_hx)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("By mail", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aCrashShowsTheToastAndOffersTheDialogAndMailWithTheListedFields() throws Exception {
        start(null, null);
        // The crash is reported on its own thread because the toast blocks that thread for its
        // length, and the main looper has to keep running.
        Thread crash = new Thread(() -> ACRA.getErrorReporter().handleException(new IllegalStateException("test crash"), false));
        crash.start();
        // A one-element array lets the polling lambda keep a result across its calls.
        Intent[] dialog = new Intent[1];
        // the toast waits out its own length on the clock, so the clock is moved on
        waitFor("the crash toast and dialog", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only an intent carrying REPORT_FILE is the dialog. The first one seen is kept,
            // because getNextStartedActivity consumes it.
            dialog[0] = next != null && next.hasExtra("REPORT_FILE") ? next : dialog[0];
            return dialog[0] != null && ShadowToast.getTextOfLatestToast() != null;
        });
        // the toast's thread ends once its length has passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        crash.join(5000);
        assertFalse(crash.isAlive());
        assertEquals(activity.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
        assertEquals(CrashReportDialog.class.getName(), dialog[0].getComponent().getClassName());

        // The dialog intent carries the whole configuration, so the mail settings are read from it
        // rather than from the app.
        CoreConfiguration config = (CoreConfiguration) dialog[0].getSerializableExtra("REPORT_CONFIG");
        MailSenderConfiguration mail = ConfigUtils.getPluginConfiguration(config, MailSenderConfiguration.class);
        assertEquals("crashes@app.example", mail.getMailTo());
        // False means the report goes in the mail body, not as an attachment.
        assertFalse(mail.getReportAsFile());
        File report = (File) dialog[0].getSerializableExtra("REPORT_FILE");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8));
        Set<String> fields = new TreeSet<>();
        json.keys().forEachRemaining(fields::add);
        // ACRA adds the report's id, date and silent flag to every report
        assertEquals(new TreeSet<>(List.of("APP_VERSION_CODE", "APP_VERSION_NAME", "ANDROID_VERSION", "PHONE_MODEL", "CUSTOM_DATA",
                "STACK_TRACE", "LOGCAT", "REPORT_ID", "USER_CRASH_DATE", "IS_SILENT")), fields);
        assertTrue(json.getString("STACK_TRACE").contains("test crash"));

        // The dialog activity is built from the captured intent to check the text it shows.
        Robolectric.buildActivity(CrashReportDialog.class, dialog[0]).setup();
        View shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(shadowOf(shown).innerText().contains(activity.getString(R.string.crash_dialog_text)));
    }

    @Test
    public void filterItemIsHiddenOnlyWhileTheCountrySearchIsOpen() {
        start(52.52, 13.40);
        // No screen change has fired the back-stack listener yet, so this shows the initial true.
        assertTrue(menu().findItem(R.id.action_filter).isVisible());
        click(R.id.btn_search_toilets);
        waitForScreen(SearchToiletsFragment.class);
        // The back-stack listener hides the item because SearchToiletsFragment now fills the
        // container.
        assertFalse(menu().findItem(R.id.action_filter).isVisible());
        back();
        waitForScreen(MainActivityFragment.class);
        assertTrue(menu().findItem(R.id.action_filter).isVisible());
        click(R.id.btn_toilets_near);
        waitForScreen(NMapFragment.class);
        assertTrue(menu().findItem(R.id.action_filter).isVisible());
    }

    @Test
    public void aChangedFilterRefetchesTheMapWithOnlyMatchingToilets() {
        StandInStore.addPurchase(yearly());
        start(52.52, 13.40);
        waitFor("the full version", this::full);
        click(R.id.btn_toilets_near);
        waitForScreen(NMapFragment.class);
        // More than five, because the free version shows five near toilets (see the restore test)
        // and this run is paid.
        waitFor("all toilets near", () -> shownToilets().size() > 5);
        assertTrue(shownToilets().stream().anyMatch(t -> !t.isPublic));
        Dialog dialog = openFilter();
        dialog.findViewById(R.id.filter_active).performClick();
        dialog.findViewById(R.id.filter_details_public).performClick();
        dialog.dismiss();
        // Closing the dialog with the filter active triggers a refetch in which only public
        // toilets remain.
        waitFor("only public toilets", () -> !shownToilets().isEmpty() && shownToilets().stream().allMatch(t -> t.isPublic));

        // switched off, the filter is kept but no longer applied
        dialog = openFilter();
        dialog.findViewById(R.id.filter_active).performClick();
        dialog.dismiss();
        waitFor("all toilets again", () -> shownToilets().stream().anyMatch(t -> !t.isPublic));
        assertEquals(List.of(new ToiletFilter.PublicToiletFilter(true, false)), model().getToiletFilters().getValue());
    }

    @Test
    public void linksWithoutAnAppForThemFallBackOrTellTheUser() {
        start(null, null);
        select(R.id.action_about);
        waitForScreen(AboutFragment.class);
        // From here on, an intent that nothing resolves makes startActivity fail, as it would on a
        // device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // a browser, but neither a store app nor the social app
        Uri storePage = Uri.parse("http://play.google.com/store/apps/details?id=de.weldazo.handicapx");
        Uri socialPage = Uri.parse(activity.getString(R.string.hx_fb_url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        for (Uri page : new Uri[]{storePage, socialPage}) {
            // The browser is registered for exactly these two web intents and nothing else.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
        }
        click(R.id.btn_rate_app);
        // The store-scheme intent has no handler, so rating falls back to the store's web page.
        assertEquals(storePage, nextStarted().getData());
        click(R.id.btn_facebook);
        assertEquals(socialPage, nextStarted().getData());
        // a page the browser does not take: the user is told
        click(R.id.btn_homepage_iwd);
        assertEquals(activity.getString(R.string.error_no_browser_found), toastText());
        // with the social app installed, its page opens in it
        PackageInfo social = new PackageInfo();
        social.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(social);
        // Resolution is not checked again, so the social app's own-scheme intent is recorded
        // without registering a handler for it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(R.id.btn_facebook);
        // With the app installed, the web page is passed as the href of its own scheme.
        assertEquals("fb://facewebmodal/f?href=" + socialPage, nextStarted().getDataString());
    }

    @Test
    public void offersShowAsPriceButtonsAfterRetryAndABuyEndsUnpaid() {
        start(null, null);
        select(R.id.action_subscription);
        waitForScreen(SubscriptionFragment.class);
        // At start the store has no products, so the loading-failed part is shown.
        assertEquals(View.VISIBLE, view(R.id.subscriptions_loading_failed).getVisibility());
        StandInStore.addProduct(new ProductDetails("full_version_monthly_sub", "subs",
                List.of(new ProductDetails.SubscriptionOfferDetails("offer-1", "€1.99"))));
        // The retry queries again, now finds the added product and hides the failure part.
        click(R.id.subscriptions_restore_products_button);
        assertEquals(View.GONE, view(R.id.subscriptions_loading_failed).getVisibility());
        LinearLayout products = view(R.id.subscriptions_available_products);
        // The last row holds the offer: the plan label first, then its price as a clickable view.
        LinearLayout row = (LinearLayout) products.getChildAt(products.getChildCount() - 1);
        assertEquals(activity.getString(R.string.subscription_monthly), ((TextView) row.getChildAt(0)).getText().toString());
        TextView price = (TextView) row.getChildAt(1);
        assertEquals("€1.99", price.getText().toString());
        // The price click starts the purchase flow. The asserts show that a launched flow alone
        // neither unlocks anything nor stores a subscription.
        price.performClick();
        idle();
        assertFalse(full());
        assertNull(SharedPrefManager.INSTANCE.loadSubscription());
    }

    @Test
    public void restoreWithAStorePurchaseUnlocksZoomAllToiletsAndTheFilter() {
        start(52.52, 13.40);
        click(R.id.btn_toilets_near);
        waitForScreen(NMapFragment.class);
        waitFor("toilets near", () -> !shownToilets().isEmpty());
        // In the free version the map shows only five near toilets and hides zoom.
        assertEquals(5, shownToilets().size());
        assertEquals(View.GONE, view(R.id.map_btn_zoom_in).getVisibility());
        select(R.id.action_subscription);
        waitForScreen(SubscriptionFragment.class);
        Purchase purchase = yearly();
        // Added after start, so only the non-silent query from the restore button finds this
        // purchase.
        StandInStore.addPurchase(purchase);
        click(R.id.subscriptions_restore_button);
        waitFor("the full version", this::full);
        // The expected expiry is the purchase time plus one calendar year, formatted the way the
        // screen formats it.
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(purchase.getPurchaseTime());
        expiry.add(Calendar.YEAR, 1);
        assertEquals(activity.getString(R.string.subscriptions_valid_until), text(R.id.sub_overview));
        assertEquals(DateExtensionKt.toFormattedDate(expiry.getTimeInMillis()), text(R.id.sub_expire_date));
        click(R.id.subscriptions_restore_button);
        // With an active purchase, a second restore confirms that the full version is on instead
        // of reporting none.
        assertEquals(activity.getString(R.string.full_version_has_been_enabled), toastText());

        back();
        waitForScreen(NMapFragment.class);
        assertEquals(View.GONE, view(R.id.full_version_overlay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.map_btn_zoom_in).getVisibility());
        click(R.id.map_btn_zoom_out);
        // In the paid state, zooming out fetches the wider area, which holds more than five
        // toilets.
        waitFor("all toilets in the area", () -> shownToilets().size() > 5);
        assertEquals(View.GONE, openFilter().findViewById(R.id.limited_filter_overlay).getVisibility());
    }

    @Test
    public void aSubscriptionTheStoreNoLongerReportsEndsAtTheNextStart() {
        StandInStore.addPurchase(yearly());
        start(null, null);
        waitFor("the full version", this::full);
        // The first run stored the subscription. The store is then emptied before the restart.
        controller.pause().stop().destroy();
        StandInStore.reset();
        start(null, null);
        // At the new start the silent query returns an empty list, so terminateSubscription clears
        // the stored subscription.
        waitFor("the stored subscription to end", () -> SharedPrefManager.INSTANCE.loadSubscription() == null);
        idle();
        assertFalse(full());
    }
}
