/*
 * Tests converting raw PCM recordings with ProcessingService while RecordingDialogFragment shows
 * progress. A shadow AAC encoder is registered before each test. It copies its input, counts down
 * the encoding latch on first use and waits on encoderGate, which is open by default, so a test
 * can hold the encoder mid-conversion by closing the gate first. recordThenStop records from
 * AppTestBase's shadow microphone, presses stop and delivers the resulting start request to the
 * running RecorderService. ProcessingService is then built by hand from the intent the app
 * started, so each test decides when conversion runs.
 */
package com.welletor.internalaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.recorder.ui.RecorderUtils;
import app.recorder.ui.RecordingDialogFragment;

import com.welletor.internalaudio.Services.ProcessingService;
import com.welletor.internalaudio.Services.RecorderService;
import com.welletor.internalaudio.UI.MainActivity;
import com.welletor.internalaudio.UI.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** Converting raw recordings with the progress dialog. */
public class ProcessingTest extends AppTestBase {
    /**
     * The field is volatile because the encoder callback reads it on another thread, and a test
     * may replace it before recording starts.
     */
    private volatile CountDownLatch encoderGate = new CountDownLatch(0);
    /**
     * Signals that the encoder has been reached, so cancel is pressed during a running conversion.
     */
    private final CountDownLatch encoding = new CountDownLatch(1);

    @Before
    public void deviceEncoder() {
        // The device's AAC encoder: copies its input; the test may hold it to cancel mid-way.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            encoding.countDown();
            try {
                encoderGate.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            out.put(in);
        }));
    }

    private MainActivity main;
    private File raw;

    /** Records a little from the microphone, then presses stop. */
    private void recordThenStop() throws InterruptedException {
        main = startMain();
        raw = startMicRecording(main).recordingSession.rawFile;
        // Waits until the raw file holds at least 16384 bytes, so there is data to convert.
        waitFor(() -> raw.length() >= 16384);
        // The stop click only posts a start request for RecorderService. That request is delivered
        // here to the same service instance with the next start id.
        main.findViewById(R.id.saved_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        recorder.withIntent(nextStarted(RecorderService.class)).startCommand(0, 2);
    }

    private RecordingDialogFragment dialog(androidx.fragment.app.FragmentActivity activity) {
        // The dialog is expected to be the activity's only fragment when it is shown.
        return (RecordingDialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    private static String text(RecordingDialogFragment dialog, int id) {
        return ((TextView) dialog.rootView.findViewById(id)).getText().toString();
    }

    @Test
    public void stopWithAutoSaveConvertsTheRecordingUnderTheProgressDialog() throws Exception {
        recordThenStop();
        RecordingDialogFragment dialog = dialog(main);
        Intent process = nextStarted(ProcessingService.class);
        File output = new File(process.getStringExtra("OUTPUT_FILE"));
        // AppTestBase sets the format slot to 0, which is expected to give ".mp3" in
        // baseDirectory.
        assertEquals(new File(RecorderUtils.baseDirectory, service.recordingSession.fileName + ".mp3"), output);
        assertEquals(raw.getAbsolutePath(), process.getStringExtra("RAW_FILE"));
        ProcessingService processing = Robolectric.buildService(ProcessingService.class, process).create()
                .startCommand(0, 1).get();
        assertNotNull(shadowOf(processing).getLastForegroundNotification().getSmallIcon());
        // The dialog dismisses itself when conversion ends. The checks after this confirm it first
        // reached 100% with the almost-done message.
        waitFor(() -> !dialog.isAdded());
        assertEquals("Audio Saved", ShadowToast.getTextOfLatestToast());
        assertFalse(raw.exists());
        assertTrue(output.length() > 0);
        assertEquals("100.0 %", text(dialog, R.id.percent));
        assertEquals(100, dialog.progressBar.getProgress());
        assertEquals(main.getString(R.string.almost_done), text(dialog, R.id.message_text));
    }

    @Test
    public void stopWithoutAutoSaveKeepsTheRawFileAndShowsNoDialog() throws Exception {
        RecorderUtils.autoSaveEnabled = false;
        recordThenStop();
        assertTrue(main.getSupportFragmentManager().getFragments().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(raw.exists());
        // With auto-save off, stopping starts no conversion and leaves the raw file where it is.
        assertEquals(-1, main.viewModel.state);
    }

    @Test
    public void outputTakesTheFormatsExtensionAndTheNextFreeNumber() throws Exception {
        // Format slot 2 is expected to produce ".3gp". A file already named name.3gp makes the
        // output "name (1).3gp".
        RecorderUtils.defaultSelections[2] = 2;
        main = startMain();
        String name = startMicRecording(main).recordingSession.fileName;
        new File(RecorderUtils.baseDirectory, name + ".3gp").createNewFile();
        recorder.withIntent(new Intent(app, RecorderService.class).setAction("Stop Recorder Foreground Service"))
                .startCommand(0, 2);
        assertEquals(new File(RecorderUtils.baseDirectory, name + " (1).3gp").getAbsolutePath(),
                nextStarted(ProcessingService.class).getStringExtra("OUTPUT_FILE"));
    }

    @Test
    public void cancelStopsTheConversionDeletesTheOutputAndKeepsTheRawFile() throws Exception {
        // A closed gate makes the encoder block after counting down. Cancel is pressed while it
        // waits, and the gate is opened afterwards.
        encoderGate = new CountDownLatch(1);
        recordThenStop();
        RecordingDialogFragment dialog = dialog(main);
        Intent process = nextStarted(ProcessingService.class);
        Robolectric.buildService(ProcessingService.class, process).create().startCommand(0, 1);
        encoding.await();
        dialog.rootView.findViewById(R.id.cancel_progress).performClick();
        encoderGate.countDown();
        waitFor(() -> !dialog.isAdded());
        assertTrue(raw.exists());
        assertFalse(new File(process.getStringExtra("OUTPUT_FILE")).exists());
    }

    @Test
    public void aConversionThatCannotWriteItsOutputKeepsTheRawFile() throws Exception {
        startMain();
        // The output path points into a "gone" subfolder that is never created, so the output
        // cannot be written. The service stops itself and keeps the raw file.
        raw = new File(RecorderUtils.rawDirectory, "R-take.pcm");
        Files.write(raw.toPath(), new byte[20000]);
        Intent process = new Intent(app, ProcessingService.class).setAction("Start Recorder Audio")
                .putExtra("RAW_FILE", raw.getAbsolutePath())
                .putExtra("OUTPUT_FILE", new File(RecorderUtils.baseDirectory, "gone/take.mp3").getAbsolutePath());
        ProcessingService processing = Robolectric.buildService(ProcessingService.class, process).create()
                .startCommand(0, 1).get();
        waitFor(() -> shadowOf(processing).isStoppedBySelf());
        assertTrue(raw.exists());
    }

    @Test
    public void progressTextAndColourFollowTheStatusBands() {
        main = startMain();
        RecorderUtils.showRecordingDialog(main.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        RecordingDialogFragment dialog = dialog(main);
        // Each status is sent with 0.7 added, so 5.7 is shown as "5.7 %" and sets progress 5. This
        // shows that the text keeps the float while the progress bar truncates. 75.7, 85.7 and
        // 96.7 all expect the same above_80per colour.
        float[] statuses = {5f, 25f, 45f, 65f, 75f, 85f, 96f};
        int[] colours = {R.color.perView_above_10per, R.color.perView_above_30per, R.color.perView_above_50per,
                R.color.perView_above_60per, R.color.perView_above_80per, R.color.perView_above_80per,
                R.color.perView_above_80per};
        for (int i = 0; i < statuses.length; i++) {
            // The dialog follows this broadcast alone. No service is running in this test.
            app.sendBroadcast(new Intent("Processing Status").putExtra("status", statuses[i] + 0.7f));
            shadowOf(Looper.getMainLooper()).idle();
            TextView percent = dialog.rootView.findViewById(R.id.percent);
            assertEquals(statuses[i] + 0.7f + " %", percent.getText().toString());
            assertEquals((int) statuses[i], dialog.progressBar.getProgress());
            assertEquals(main.getColor(colours[i]), percent.getCurrentTextColor());
        }
        assertEquals(main.getString(R.string.almost_done), text(dialog, R.id.message_text));
        // A non-cancelable dialog cannot be dismissed with back during a conversion.
        assertFalse(dialog.isCancelable());
    }

    @Test
    public void processingARawFileFromTheListConvertsItAndRescansOnTheNextToggle() throws Exception {
        startMain();
        // old.mp3 is written so that, after conversion, the media list holds two files with the
        // new output newest and therefore first.
        File old = new File(RecorderUtils.baseDirectory, "old.mp3");
        Files.write(old.toPath(), new byte[2048]);
        raw = new File(RecorderUtils.rawDirectory, "R-take.pcm");
        Files.write(raw.toPath(), new byte[20000]);
        PlayerActivity player = startPlayer();
        player.findViewById(R.id.switchPlayer).performClick();
        waitFor(() -> player.findViewById(R.id.switchPlayer).isClickable());
        row(player, 0).itemView.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.record_menu_process).isVisible());
        menu.getMenu().performIdentifierAction(R.id.record_menu_process, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // clearPending is expected to be set once a conversion starts from the list. The later
        // toggle back to the media folder then shows the converted file.
        assertTrue(player.clearPending);
        RecordingDialogFragment dialog = dialog(player);
        Intent process = nextStarted(ProcessingService.class);
        File output = new File(process.getStringExtra("OUTPUT_FILE"));
        assertEquals(new File(RecorderUtils.baseDirectory), output.getParentFile());
        assertEquals(raw.getAbsolutePath(), process.getStringExtra("RAW_FILE"));
        Robolectric.buildService(ProcessingService.class, process).create().startCommand(0, 1);
        waitFor(() -> !dialog.isAdded());
        assertFalse(raw.exists());

        player.findViewById(R.id.switchPlayer).performClick();
        waitFor(() -> player.findViewById(R.id.switchPlayer).isClickable());
        assertEquals(2, player.displayedRecords.size());
        assertEquals(output.getName(), player.displayedRecords.get(0).name);
    }
}
