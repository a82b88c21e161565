/*
 * Robolectric tests cover the settings screen, the top bar menu and drawer, and the ad flow.
 * Spinner choices and switches write straight into RecorderUtils' static fields and into the
 * DEFAULT shared preferences. A newly started LaunchActivity reads those preferences back over
 * whatever the statics hold. The ad checks rely on InterstitialAd.load calling onAdLoaded at once
 * and on show reporting showed and then dismissed, so a whole ad cycle runs on the main thread
 * without waiting.
 */
package com.welletor.internalaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import app.recorder.ui.AdEventHandler;
import app.recorder.ui.AdOpenCallback;
import app.recorder.ui.RecorderUtils;
import app.recorder.ui.RecordingDialogFragment;

import com.welletor.internalaudio.UI.LaunchActivity;
import com.welletor.internalaudio.UI.MainActivity;
import com.welletor.internalaudio.UI.PlayerActivity;
import com.welletor.internalaudio.UI.SettingActivity;
import com.welletor.internalaudio.Utils.BaseApplication;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;

/** The top bar menu and drawer, the settings screen, the ads. */
public class SettingsMenuAdsTest extends AppTestBase {

    /**
     * Opens settings the way a user would, by clicking the main screen's setting button, then
     * builds SettingActivity from the Intent that click started.
     */
    private SettingActivity openSettings() {
        MainActivity main = startMain();
        main.findViewById(R.id.setting_button).performClick();
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void choose(SettingActivity settings, int spinnerId, int position) {
        ((Spinner) settings.findViewById(spinnerId)).setSelection(position);
        // Idling 100 ms lets the spinner's posted selection callback run, so the setting and the
        // size estimate are updated before the caller checks them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String sizeText(SettingActivity settings) {
        return ((TextView) settings.findViewById(R.id.size_estimate)).getText().toString();
    }

    @Test
    public void settingsApplyAtOnceAndComeBackOnTheNextLaunch() {
        SettingActivity settings = openSettings();
        // Before any choice the bitrate spinner sits at position 2, with a 1.0 Mb/min estimate.
        assertEquals(2, ((Spinner) settings.findViewById(R.id.bitrate_spinner)).getSelectedItemPosition());
        assertEquals("1.0 Mb/min est. size", sizeText(settings));
        choose(settings, R.id.bitrate_spinner, 4);
        choose(settings, R.id.channels_spinner, 1);
        ((SwitchCompat) settings.findViewById(R.id.internal_switch)).setChecked(false);
        ((SwitchCompat) settings.findViewById(R.id.auto_save_switch)).setChecked(false);
        // Bitrate went to 4 and channels to 1, and these land in the first and last slots of
        // defaultSelections. The preferences store the same numbers joined by commas, with a
        // trailing comma.
        assertEquals("[4, 4, 0, 1]", Arrays.toString(RecorderUtils.defaultSelections));
        assertFalse(RecorderUtils.internalCaptureEnabled);
        assertEquals("1.9 Mb/min est. size", sizeText(settings));
        SharedPreferences preferences = app.getSharedPreferences("DEFAULT", Context.MODE_PRIVATE);
        assertEquals("4,4,0,1,", preferences.getString("Recorder Output Settings", null));

        // Overwriting the statics and then starting LaunchActivity shows that saved values are
        // read back from storage. This includes internal capture and auto-save, which are not part
        // of the selections string.
        RecorderUtils.defaultSelections = new int[]{2, 4, 0, 0};
        RecorderUtils.internalCaptureEnabled = true;
        RecorderUtils.autoSaveEnabled = true;
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals("[4, 4, 0, 1]", Arrays.toString(RecorderUtils.defaultSelections));
        assertFalse(RecorderUtils.internalCaptureEnabled);
        assertFalse(RecorderUtils.autoSaveEnabled);

        settings.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must hold the store link with this build's application id, followed by a
        // newline.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + BuildConfig.APPLICATION_ID + "\n"));
    }

    @Test
    public void sizeEstimateFollowsTheFormatsQualityTable() {
        // The estimate depends on format, sample rate and bitrate together. Format 1 reads 5.3,
        // sample rate 0 then brings it to 1.0, and format 2 at bitrate 0 gives 0.4 Mb/min.
        SettingActivity settings = openSettings();
        choose(settings, R.id.format_spinner, 1);
        assertEquals("5.3 Mb/min est. size", sizeText(settings));
        choose(settings, R.id.sample_rate_spinner, 0);
        assertEquals("1.0 Mb/min est. size", sizeText(settings));
        choose(settings, R.id.format_spinner, 2);
        choose(settings, R.id.bitrate_spinner, 0);
        assertEquals("0.4 Mb/min est. size", sizeText(settings));
    }

    private static void menuItem(MainActivity main, int id) {
        // Runs pending main-thread work before the menu action, so work posted while the screen
        // started has run when the item is triggered.
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialToolbar) main.findViewById(R.id.top_action_bar)).getMenu().performIdentifierAction(id, 0);
    }

    private void handles(String uriStart) {
        // Registers a viewer activity for ACTION_VIEW on the given URI start plus details?id= and
        // the app's package, so that store link resolves.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uriStart + "details?id=" + app.getPackageName())), info);
    }

    @Test
    public void topBarSharesOpensTheListAndTheStorePageAndHomeTogglesTheDrawer() {
        MainActivity main = startMain();
        menuItem(main, R.id.share);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=com.welletor.internalaudio"));
        menuItem(main, R.id.all_file);
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // With activity checks on, starting an Intent that no activity handles throws. So about_us
        // can only open a registered link: https while only that one resolves, then market once
        // both resolve, which shows market is preferred when available.
        shadowOf(app).checkActivities(true);
        handles("https://play.google.com/store/apps/");
        menuItem(main, R.id.about_us);
        assertEquals("https", shadowOf(main).getNextStartedActivity().getData().getScheme());
        handles("market://");
        menuItem(main, R.id.about_us);
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());

        DrawerLayout drawer = main.findViewById(R.id.mainDrawer);
        MaterialToolbar toolbar = main.findViewById(R.id.top_action_bar);
        for (boolean open : new boolean[]{true, false}) {
            // The navigation button is the toolbar's ImageButton child; one pass of clicks opens
            // the drawer and the next pass closes it.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
            }
            // A second of looper time runs the drawer animation before the slide is settled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer.computeScroll(); // the host's next draw pass settles the slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(open, drawer.isDrawerOpen(Gravity.START));
        }
    }

    @Test
    public void bannersLoadTheDialogShowsItsInterstitialAndTheAppKeepsOneFullScreenAd() {
        MainActivity main = startMain();
        // A non-null request means the banner's loadAd was called while the screen started.
        assertNotNull(((AdView) main.findViewById(R.id.BottomAdView)).request);
        RecorderUtils.showRecordingDialog(main.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        RecordingDialogFragment dialog = (RecordingDialogFragment) main.getSupportFragmentManager().getFragments().get(0);
        assertNotNull(((AdView) dialog.rootView.findViewById(R.id.LoadingAdView)).request);
        boolean[] shown = {false};
        // Replaces the dialog's callback with one that records the show; show reports
        // onAdShowedFullScreenContent and then onAdDismissedFullScreenContent to whatever callback
        // is set.
        dialog.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                shown[0] = true;
            }
        });
        // The Processing Complete broadcast makes the dialog show its interstitial and leave the
        // screen.
        app.sendBroadcast(new Intent("Processing Complete"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown[0]);
        assertFalse(dialog.isAdded());

        BaseApplication application = (BaseApplication) app;
        // The application keeps one interstitial in adState. Starting PlayerActivity replaces it
        // with a newly loaded one, and because load calls back at once, the new ad is in place as
        // soon as setup returns.
        InterstitialAd held = application.adState.interstitialAd;
        assertNotNull(held);
        Robolectric.buildActivity(PlayerActivity.class).setup();
        assertNotNull(application.adState.interstitialAd);
        assertNotSame(held, application.adState.interstitialAd);
        held = application.adState.interstitialAd;
        // A failed show reloads into adState at once, leaving a different ad and isLoading false.
        new AdOpenCallback(application.adState, new AdEventHandler(application), main)
                .onAdFailedToShowFullScreenContent(new AdError("not shown"));
        assertNotSame(held, application.adState.interstitialAd);
        assertFalse(application.adState.isLoading);
    }
}
