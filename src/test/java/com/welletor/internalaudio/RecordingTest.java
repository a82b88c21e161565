/*
 * Robolectric tests drive the main screen and the recording service through the inherited helpers
 * startMain, startMicRecording, waitFor and setRunningServices, and the shared app and service
 * fields. Most tests start a microphone recording and then poll the raw file on disk. That file
 * grows while the main looper stands still, so waitFor and short real sleeps bridge the writing
 * and the test thread. Idling the main looper moves the screen's timer clock. The viewModel.state
 * value and the button images show which recording state the screen is in.
 */
package com.welletor.internalaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.recorder.Recorder;
import app.recorder.ui.RecorderUtils;

import com.welletor.internalaudio.Services.ProcessingService;
import com.welletor.internalaudio.Services.RecorderService;
import com.welletor.internalaudio.UI.LaunchActivity;
import com.welletor.internalaudio.UI.MainActivity;
import com.imn.iivisu.RecorderVisualizer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.locks.LockSupport;

/** The main screen and recording. */
public class RecordingTest extends AppTestBase {
    /**
     * Returns the drawable resource id that the ImageView's current drawable was created from, so
     * tests can compare against R.drawable constants; the view must be an ImageView whose drawable
     * was set from a resource.
     */
    private static int imageOf(Activity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void mainScreenAsksForPermissionsAndShowsARunningConversion() {
        // Denying RECORD_AUDIO before the screen starts makes it ask for permissions, and the
        // check below expects request code 444.
        shadowOf(app).denyPermissions("android.permission.RECORD_AUDIO");
        // With ProcessingService reported as running, the started screen is expected to hold
        // exactly one fragment.
        setRunningServices(ProcessingService.class);
        MainActivity main = startMain();
        assertEquals(444, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
        // A luminance above 0.5 means the timer text is drawn in a light colour.
        assertTrue(Color.luminance(((TextView) main.findViewById(R.id.recording_timer)).getCurrentTextColor()) > 0.5f);
    }

    @Test
    public void microphoneRecordingWritesTheSamplesToADatedRawFile() throws Exception {
        RecorderUtils.autoSaveEnabled = false;
        MainActivity main = startMain();
        File raw = startMicRecording(main).recordingSession.rawFile;
        assertEquals(new File(RecorderUtils.rawDirectory), raw.getParentFile());
        // The name is expected to be R-, the start date, the hour and the minute separated by a
        // colon and a dash, then .pcm, inside the raw directory.
        assertTrue(raw.getName(), raw.getName().matches("R-\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d\\.pcm"));
        // Waits until at least 4096 bytes are on disk, so the first four bytes read are already
        // written.
        waitFor(() -> raw.length() >= 4096);
        assertArrayEquals(new byte[]{0x34, 0x12, 0x34, 0x12}, Arrays.copyOf(Files.readAllBytes(raw.toPath()), 4));
        // While recording, the record button shows the pause image.
        assertEquals(R.drawable.pause_button, imageOf(main, R.id.record_button));
        // The recording service must have posted a foreground notification that has a small icon.
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
    }

    @Test
    public void aShortReadWritesOnlyTheSamplesItReturned() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                Arrays.fill(samples, offset, offset + 100, (short) 0x1234);
                // Parking 2 ms per read makes the recording loop call back at a bounded pace
                // instead of spinning.
                LockSupport.parkNanos(2_000_000);
                return 100;
            }
        });
        File raw = startMicRecording(startMain()).recordingSession.rawFile;
        // 4000 bytes are 20 reads of 100 shorts at 2 bytes each. Every byte must then alternate
        // 0x34, 0x12, which is the 0x1234 fill written low byte first, so no sample past the 100
        // returned by a read reached the file.
        waitFor(() -> raw.length() >= 4000);
        byte[] written = Files.readAllBytes(raw.toPath());
        for (int i = 0; i < written.length; i++) assertEquals(i % 2 == 0 ? 0x34 : 0x12, written[i]);
    }

    @Test
    public void aTakenNameGetsTheNextFreeNumber() throws Exception {
        MainActivity main = startMain();
        long now = System.currentTimeMillis();
        // Both the current minute and the next one get a taken base name and a taken (1) name, so
        // the expected (2) suffix holds even if the minute rolls over before the recording picks
        // its name.
        for (long time : new long[]{now, now + 60_000}) {
            String minute = new SimpleDateFormat("yyyy-MM-dd:kk-mm").format(new Date(time));
            new File(RecorderUtils.rawDirectory, minute + ".pcm").createNewFile();
            new File(RecorderUtils.rawDirectory, minute + " (1).pcm").createNewFile();
        }
        File raw = startMicRecording(main).recordingSession.rawFile;
        assertTrue(raw.getName(), raw.getName().matches("\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d \\(2\\)\\.pcm"));
        // The session's fileName is the raw file's name without the .pcm extension.
        assertEquals(raw.getName().replace(".pcm", ""), service.recordingSession.fileName);
    }

    @Test
    public void internalModeAsksForScreenCaptureConsentAndHandsItToTheService() {
        MainActivity main = startMain();
        // In the default mode the first click asks for screen-capture consent with request code
        // 445 instead of starting the service.
        main.findViewById(R.id.record_button).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(445, consent.requestCode);
        setRunningServices(RecorderService.class);
        // Answering RESULT_OK puts the returned Intent inside the service start Intent under the
        // PARSE DATA extra. The check that no further consent request follows shows that one
        // answer is enough.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent("consent"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("Start Recorder Foreground Service", start.getAction());
        assertEquals("consent", ((Intent) start.getParcelableExtra("PARSE DATA")).getAction());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Second half: with no service running and the state reset to 0, a cancelled consent keeps
        // the state at 0, keeps the idle image visible, toasts the denial and starts no service.
        setRunningServices();
        main.viewModel.state = 0;
        main.findViewById(R.id.record_button).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(0, main.viewModel.state);
        assertEquals(View.VISIBLE, main.findViewById(R.id.recording_image).getVisibility());
        assertEquals("Media Projection Request is Denied", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pauseStopsWritingAndFreezesTheTimerUntilResumed() throws Exception {
        MainActivity main = startMain();
        File raw = startMicRecording(main).recordingSession.rawFile;
        waitFor(() -> raw.length() > 0);
        // Advancing the main looper by 90 seconds moves the timer to 01:30 before the pause click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        main.findViewById(R.id.record_button).performClick();
        waitFor(() -> service.recordingSession.paused);
        // When paused, the record button shows the record image and the saved button shows the
        // stop image.
        assertEquals(R.drawable.record_button, imageOf(main, R.id.record_button));
        assertEquals(R.drawable.stop_recording_btn, imageOf(main, R.id.saved_button));
        assertFalse(main.recordingTimer.running);
        // The short real sleep lets a write already in flight finish before the paused size is
        // taken. That size must then stay the same through 30 more looper seconds and 100 ms of
        // real time.
        Thread.sleep(50);
        long pausedSize = raw.length();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(100);
        assertEquals(pausedSize, raw.length());

        main.findViewById(R.id.record_button).performClick();
        // Right after the resume click the timer still reads 01:30, so the 30 seconds spent paused
        // are not counted.
        assertEquals("01:30", shownTime(main));
        waitFor(() -> !service.recordingSession.paused);
        assertTrue(main.recordingTimer.running);
        assertEquals(R.drawable.pause_button, imageOf(main, R.id.record_button));
        waitFor(() -> raw.length() > pausedSize);
    }

    @Test
    public void amplitudeBroadcastsAreAveragedIntoOneBarPerBarDuration() {
        MainActivity main = startMain();
        RecorderVisualizer visualizer = main.visualizer;
        Recorder recorder = new Recorder();
        recorder.broadcastAmplitude(app, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        int perBar = visualizer.getTickPerBar();
        // Sends the remaining perBar - 1 ticks, so the amplitudes run 1000, 1100, and so on up to
        // 1000 + 100 * (perBar - 1).
        for (int i = 1; i < perBar; i++) recorder.broadcastAmplitude(app, 1000 + 100 * i);
        shadowOf(Looper.getMainLooper()).idle();
        // The single bar is the normalized mean of those ticks. With perBar 4, the ticks 1000,
        // 1100, 1200 and 1300 average 1150, which is 1000 + 50 * 3. The normalizer maps an
        // amplitude to min(1, |amp| / 32767).
        assertEquals(Arrays.asList(visualizer.getAmpNormalizer().a(1000 + 50 * (perBar - 1))), visualizer.getAmps());
        assertTrue(visualizer.q.isEmpty());
        // Once a bar is made the pending queue q is empty, so this next tick waits in q and adds
        // no bar until perBar ticks have gathered.
        recorder.broadcastAmplitude(app, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, visualizer.getAmps().size());
        assertEquals(Arrays.asList(7), visualizer.q);
    }

    private static String shownTime(MainActivity main) {
        return main.recordingTimer.chronometer.getText().toString();
    }

    /**
     * Starts a microphone recording on one main screen, advances 90 seconds, pauses if asked, then
     * destroys that screen. A new LaunchActivity must finish and forward to a fresh main screen,
     * which is built from the Intent it started, so the tests see how the live session is shown
     * again.
     */
    private MainActivity rebuildMainScreen(boolean paused) {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        startMicRecording(first.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        if (paused) first.get().findViewById(R.id.record_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        first.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launch.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aRunningRecordingKeepsItsTimeOnARebuiltMainScreen() {
        MainActivity second = rebuildMainScreen(false);
        assertEquals("01:30", shownTime(second));
        // A rebuilt screen over a running recording is expected in state -2, with the timer
        // running on from the restored 01:30.
        assertEquals(-2, second.viewModel.state);
        assertTrue(second.recordingTimer.running);
        assertEquals(R.drawable.pause_button, imageOf(second, R.id.record_button));
        assertEquals(R.drawable.stop_recording_btn, imageOf(second, R.id.saved_button));
    }

    @Test
    public void aPausedRecordingStaysPausedOnARebuiltMainScreen() {
        MainActivity second = rebuildMainScreen(true);
        assertEquals("01:30", shownTime(second));
        // A rebuilt paused recording is in state -3 with the timer stopped. After 20 looper
        // seconds and then the resume click it still shows 01:30, so the paused time is not added.
        assertEquals(-3, second.viewModel.state);
        assertFalse(second.recordingTimer.running);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        second.findViewById(R.id.record_button).performClick();
        assertEquals("01:30", shownTime(second));
    }

    @Test
    public void recordButtonStartsPausesAndResumesByState() {
        MainActivity main = startMain();
        setRunningServices(RecorderService.class);
        // Each pair is the state before the click and the state after it: 0 and -1 go to 1, 1 and
        // -2 go to -3, -3 goes to -2, and an unlisted value such as 7 is left unchanged.
        int[][] transitions = {{0, 1}, {-1, 1}, {1, -3}, {-2, -3}, {-3, -2}, {7, 7}};
        for (int[] transition : transitions) {
            main.viewModel.state = transition[0];
            main.findViewById(R.id.record_button).performClick();
            assertEquals(transition[1], main.viewModel.state);
        }
    }

    @Test
    public void idleResetsBarsAndTimerWhileStartUsesAPendingRestoredBase() {
        MainActivity main = startMain();
        // A pending restoredBase is used once as the chronometer base on state 1 and is then
        // cleared to 0.
        main.recordingTimer.restoredBase = 12_345L;
        main.viewModel.state = 1;
        main.updateRecordingUi();
        assertEquals(12_345L, main.recordingTimer.chronometer.getBase());
        assertEquals(0L, main.recordingTimer.restoredBase);
        main.visualizer.getAmps().add(0.5f);
        // State -1 clears the bars and resets the base to the current elapsed time. Under
        // Robolectric that clock moves only when the looper is advanced, so the equality check is
        // exact.
        main.viewModel.state = -1;
        main.updateRecordingUi();
        assertTrue(main.visualizer.getAmps().isEmpty());
        assertEquals(SystemClock.elapsedRealtime(), main.recordingTimer.chronometer.getBase());
        assertFalse(main.recordingTimer.running);
        assertEquals(View.VISIBLE, main.findViewById(R.id.recording_image).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.visual).getVisibility());
        assertEquals(R.drawable.saved_button, imageOf(main, R.id.saved_button));
    }
}
