/*
 * Runs the main recording screen. It wires the drawer toolbar, the ad banner and the control
 * buttons, whose listeners get this activity, and it makes itself the view model's host. Amplitude
 * ticks arrive by broadcast and are grouped into bars on the visualizer. The view model's integer
 * state is turned into controls and chronometer behaviour by updateRecordingUi. On destroy the
 * elapsed time is broadcast to a service, and on create it is restored from launch extras. The
 * answer to request 445 starts the recording service or resets the screen.
 */
package com.welletor.internalaudio.UI;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import app.ui.OpenPlayerListener;
import app.ui.OpenSettingListener;
import app.ui.RecordButtonListener;
import app.ui.RecordToggleListener;
import app.ui.viewmodel.RecorderViewModel;
import app.recorder.ui.RecorderUtils;
import app.recorder.ui.RecordingCallback;
import app.recorder.ui.RecordingTimer;

import com.welletor.internalaudio.BuildConfig;
import com.welletor.internalaudio.R;
import com.welletor.internalaudio.Services.ProcessingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.MaterialToolbar;
import com.imn.iivisu.RecorderVisualizer;

import java.util.Objects;

public class MainActivity extends AppCompatActivity implements RecordingCallback {

    public static final String TAG = MainActivity.class.getName();

    public ActionBarDrawerToggle drawerToggle;

    public RecorderViewModel viewModel;

    public RecordingTimer recordingTimer;

    /**
     * Handles the amplitude broadcast. Each tick with a non-negative duration queues its
     * amplitude, and the bar geometry is recomputed from the tick duration on every tick.
     * Broadcasts without the tick extra default to -1 and are ignored.
     */
    public BroadcastReceiver visualizerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("Broadcasting Recorder Bytes buffers and Amp".equals(action)) {
                int tick = intent.getIntExtra("Recorder Tick", -1);
                int amp = intent.getIntExtra("Recorder AMP", -1);
                if (tick >= 0) {
                    visualizer.setTickDuration(tick);
                    // With an approximate bar duration of 100 and a tick of 20, a bar holds 5
                    // ticks.
                    visualizer.setTickPerBar(
                            visualizer.getApproximateBarDuration() / visualizer.getTickDuration()
                    );
                    visualizer.setBarDuration(visualizer.getTickDuration() * visualizer.getTickPerBar());
                    visualizer.q.add(amp);
                    if (visualizer.q.size() >= visualizer.getTickPerBar()) {
                        // A full bar's worth of ticks is averaged into one bar
                        double sum = 0.0;
                        int count = 0;
                        for (int queued : visualizer.q) {
                            sum += queued;
                            // The count only goes negative after wrapping past Integer.MAX_VALUE,
                            // so this stops an overflowed count from corrupting the mean.
                            if (++count < 0) {
                                throw new ArithmeticException("Count overflow has happened.");
                            }
                        }
                        // The mean is truncated to int before normalising, so queued amplitudes 3
                        // and 4 give 3.
                        visualizer.getAmps().add(
                                visualizer.getAmpNormalizer().a(
                                        (int) (count == 0 ? Double.NaN : sum / count))
                        );
                        visualizer.q.clear();
                    }
                    // With 5 ticks per bar and 2 queued, the increment is 5 / (5 - 2) ≈ 1.67.
                    // Right after a flush the queue is empty, so it is 5 / 5 = 1.
                    float cursorInc = visualizer.q.size() < visualizer.getTickPerBar() ?
                            visualizer.getTickPerBar() /
                                    (visualizer.getTickPerBar() -
                                            (float) visualizer.q.size()) : visualizer.getTickPerBar();
                    int index = visualizer.getAmps().size() - 1;
                    // The cursor is the last bar's index times the ticks per bar, plus the
                    // increment. With 3 bars (index 2), 5 ticks per bar and 2 queued, that is 10 +
                    // 1.67 = 11.67.
                    visualizer.setCursorPosition((index * visualizer.getTickPerBar()) + cursorInc);
                    visualizer.invalidate();
                }
            }
        }
    };

    public RecorderVisualizer visualizer;

    /**
     * Saved state is not restored here; the app restarts through LaunchActivity and this instance
     * finishes.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        startActivity(new Intent(this, LaunchActivity.class));
        finish();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MaterialToolbar topBar = findViewById(R.id.top_action_bar);
        DrawerLayout mainDrawer = findViewById(R.id.mainDrawer);
        setSupportActionBar(topBar);


        // setSupportActionBar has just installed the toolbar, so the action bar is expected to
        // exist; requireNonNull throws if it does not.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(
                this,
                mainDrawer,
                R.string.navigation_open,
                R.string.navigation_close
        );


        mainDrawer.addDrawerListener(drawerToggle);
        // Aligns the toolbar's drawer indicator with the drawer's current open or closed state.
        drawerToggle.syncState();

        MobileAds.initialize(this);

        visualizer = findViewById(R.id.visualizer);

        recordingTimer = new RecordingTimer(findViewById(R.id.recording_timer));

        // Scoped to this activity, so the same view model instance survives configuration changes.
        viewModel = new ViewModelProvider(this).get(RecorderViewModel.class);

        // The recording image and the record button each get their own RecordButtonListener, so
        // tapping either starts the same control flow.
        findViewById(R.id.recording_image).setOnClickListener(new RecordButtonListener(this));
        findViewById(R.id.record_button).setOnClickListener(new RecordButtonListener(this));
        findViewById(R.id.saved_button).setOnClickListener(new RecordToggleListener(this));
        findViewById(R.id.all_file).setOnClickListener(new OpenPlayerListener(this));
        findViewById(R.id.setting_button).setOnClickListener(new OpenSettingListener(this));

        AdView mAdView = findViewById(R.id.BottomAdView);
        mAdView.loadAd(new AdRequest.Builder().build());

        // Forces the dark theme for the app regardless of the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        String[] permissions = {"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        try {
            // If any of the three permissions is missing, all three are requested together under
            // request code 444.
            if (viewModel.getContext().getApplicationContext().checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED
                    || viewModel.getContext().getApplicationContext().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
                    || viewModel.getContext().getApplicationContext().checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, 444);
            }
        } catch (NoSuchMethodError e) {
            // checkSelfPermission is missing before API 23
            RecorderUtils.showSnackbar(this, "Something went wrong..");
        }

        // Conditional default output path
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, both output folders move to app-specific external storage.
            // On older versions, RecorderUtils keeps whatever directories it already holds.
            RecorderUtils.baseDirectory = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
            RecorderUtils.rawDirectory = getApplicationContext().getExternalFilesDir("Raw Files").getAbsolutePath();
        }

        // Ready to take control
        viewModel.host = this;

        // Visualizer Receiver Registration
        IntentFilter visualizerIntentFilter = new IntentFilter();
        visualizerIntentFilter.addAction("Broadcasting Recorder Bytes buffers and Amp");
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity.
        registerReceiver(visualizerReceiver, visualizerIntentFilter);

        Intent intent = getIntent();
        if (intent.hasExtra("Timestamp")) {
            // Restore the timer of a recording that the service kept running
            long timestamp = intent.getLongExtra("Timestamp", 0L);
            boolean paused = intent.getBooleanExtra("Recording Status", false);
            // -3 and -2 are the paused and recording cases of updateRecordingUi, restored here
            // without going through it.
            viewModel.state = paused ? -3 : -2;
            ImageView recordingImage = findViewById(R.id.recording_image);
            RelativeLayout visual = findViewById(R.id.visual);
            recordingImage.setVisibility(View.INVISIBLE);
            visual.setVisibility(View.VISIBLE);
            // The passed timestamp is used directly as the chronometer base, and pausedOffset
            // keeps its distance from now for a later resume.
            recordingTimer.pausedOffset = timestamp - SystemClock.elapsedRealtime();
            recordingTimer.chronometer.setBase(timestamp);
            if (!paused) {
                recordingTimer.running = true;
                recordingTimer.chronometer.start();
            } else {
                recordingTimer.chronometer.stop();
            }
            if (!paused) {
                ((ImageView) findViewById(R.id.record_button))
                        .setImageDrawable(getResources().getDrawable(R.drawable.pause_button));
            }
            ((ImageView) findViewById(R.id.saved_button))
                    .setImageDrawable(getResources().getDrawable(R.drawable.stop_recording_btn));
        }

        ActivityManager manager = (ActivityManager) viewModel.getContext().getApplicationContext().
                getSystemService(Context.ACTIVITY_SERVICE);
        // Any running ProcessingService brings up the recording dialog, and the loop breaks so it
        // is shown at most once.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ProcessingService.class.getName().equals(info.service.getClassName())) {
                RecorderUtils.showRecordingDialog(getSupportFragmentManager());
                break;
            }
        }

    }

    @Override
    public void onDestroy() {
        // Only a live recorder service needs the timer handed over. When paused, the offset
        // captured at pause time is sent instead, because the chronometer's base no longer
        // reflects the recorded time.
        if (viewModel.isRecorderServiceRunning()) {
            // Hand the elapsed time over to the service
            // A Chronometer shows elapsedRealtime minus its base. A base of 1,000,000 ms at
            // 1,090,000 ms gives -90,000, which is 90 s recorded.
            long timestamp = recordingTimer.running
                    ? recordingTimer.chronometer.getBase() - SystemClock.elapsedRealtime() : recordingTimer.pausedOffset;
            // Sent as a broadcast with action "Log Service Timestamp" through the view model's
            // context rather than bound to the service.
            Intent intent = new Intent();
            intent.setAction("Log Service Timestamp");
            intent.putExtra("Timestamp", timestamp);
            viewModel.getContext().sendBroadcast(intent);
        }
        // Unregistered before super.onDestroy so no more ticks reach the visualizer of a dying
        // activity.
        unregisterReceiver(visualizerReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home/up tap to open or close the drawer. Other items fall
        // back to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.top_app_bar, menu);
        return true;
    }

    /**
     * Dispatches menu items by id; ids not listed here do nothing.
     */
    public void menuOnClickListener(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Internal Audio Recorder");
                    String shareMessage = "\nLet me recommend you this application for internal or external audio recording.\n\n";
                    shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID + "\n\n";
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    // Any failure to build or launch the chooser is only logged, so the menu stays
                    // usable.
                    startActivity(Intent.createChooser(shareIntent, "choose one"));
                } catch (Exception e) {
                    Log.e(TAG, "Not able to Share App.");
                }
                break;
            case R.id.all_file:

                startActivity(new Intent(this, PlayerActivity.class));
                break;
            case R.id.about_us:
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity
                try {
                    // Tries the store app's market: URI first and falls back to the web URL when
                    // no activity can handle it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 445 is the request whose refusal is reported as a denied media projection. The returned
        // data is passed unchanged to the service, which then gets control action 1.
        if (requestCode == 445) {
            if (resultCode == RESULT_OK) {
                viewModel.startRecordingService(data);
                viewModel.handleControlAction(this, 1);
            } else {
                // On refusal the state is reset to 0 and the UI redrawn, so the screen returns to
                // idle.
                viewModel.state = 0;
                updateRecordingUi();
                Toast.makeText(this, "Media Projection Request is Denied", Toast.LENGTH_SHORT).show();
            }


        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Updates the controls and the timer for the view model's recording state
    public void updateRecordingUi() {
        ImageView recordingImage = findViewById(R.id.recording_image);
        RelativeLayout visual = findViewById(R.id.visual);
        ImageView recordButton = findViewById(R.id.record_button);
        ImageView savedButton = findViewById(R.id.saved_button);

        switch (viewModel.state) {
            // Paused: stops the clock and stores base minus now. A base of 1,000,000 ms at
            // 1,030,000 ms stores -30,000.
            case -3:
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_button));
                savedButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_recording_btn));
                recordingImage.setVisibility(View.INVISIBLE);
                visual.setVisibility(View.VISIBLE);
                recordingTimer.chronometer.stop();
                recordingTimer.running = false;
                recordingTimer.pausedOffset = recordingTimer.chronometer.getBase() - SystemClock.elapsedRealtime();

                break;
            case -2:
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button));
                savedButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_recording_btn));
                recordingImage.setVisibility(View.INVISIBLE);
                visual.setVisibility(View.VISIBLE);
                // Resuming sets the base to now plus the stored offset, so -30,000 continues the
                // display from 30 s. A positive restoredBase takes precedence and is consumed
                // here.
                recordingTimer.chronometer.setBase(recordingTimer.restoredBase <= 0L
                        ? SystemClock.elapsedRealtime() + recordingTimer.pausedOffset : recordingTimer.restoredBase);
                recordingTimer.restoredBase = 0L;
                recordingTimer.pausedOffset = 0L;
                recordingTimer.running = true;
                recordingTimer.chronometer.start();

                break;
            // Idle states clear the visualizer bars and reset the base to now, so the timer shows
            // zero.
            case -1:
            case 0:
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_button));
                savedButton.setImageDrawable(getResources().getDrawable(R.drawable.saved_button));
                recordingImage.setVisibility(View.VISIBLE);
                visual.setVisibility(View.INVISIBLE);
                visualizer.getAmps().clear();
                visualizer.setCursorPosition(0.0F);
                visualizer.invalidate();
                recordingTimer.chronometer.setBase(SystemClock.elapsedRealtime());
                recordingTimer.running = false;
                recordingTimer.chronometer.stop();

                break;
            // A fresh start counts from now unless a restored base was set. States not listed in
            // this switch leave the UI unchanged.
            case 1:
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button));
                savedButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_recording_btn));
                recordingImage.setVisibility(View.INVISIBLE);
                visual.setVisibility(View.VISIBLE);
                recordingTimer.chronometer.setBase(recordingTimer.restoredBase <= 0L
                        ? SystemClock.elapsedRealtime() : recordingTimer.restoredBase);
                recordingTimer.restoredBase = 0L;
                recordingTimer.pausedOffset = 0L;
                recordingTimer.running = true;
                recordingTimer.chronometer.start();

                break;
        }
    }
}
