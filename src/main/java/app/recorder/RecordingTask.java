/*
 * Records audio for as long as the shared Recorder's recording flag stays set. Each pass reads up
 * to 1024 shorts, broadcasts an amplitude and appends the samples to the raw file as bytes.
 * Pausing skips reads without closing the file, and a null AudioRecord ends the loop.
 */
package app.recorder;

import android.content.Context;
import android.media.AudioRecord;

import app.recorder.ui.RecorderUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordingTask implements Runnable {
    public final Context context;
    public final Recorder recorder;

    public RecordingTask(Recorder recorder, Context context) {
        this.recorder = recorder;
        this.context = context;
    }

    @Override
    public void run() {
        // FileOutputStream without append truncates an existing raw file, so each task starts the
        // raw data over.
        try (FileOutputStream outputWriter = new FileOutputStream(recorder.rawFile.getAbsolutePath())) {
            short[] buffer = new short[1024];
            while (recorder.recording) {
                // Reads the volatile field once per pass, so the null check and the read use the
                // same object.
                AudioRecord audioRecord = recorder.audioRecord;
                if (audioRecord != null) {
                    if (!recorder.paused) {
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        // The amplitude comes only from the first sample of each read.
                        int amp = Math.abs(buffer[0]);
                        recorder.broadcastAmplitude(context, amp);
                        // Writes only the samples this read returned, and nothing on an error code.
                        if (read > 0) {
                            // read counts shorts, so 512 samples are written as 1024 bytes.
                            outputWriter.write(RecorderUtils.shortsToBytes(buffer), 0, read * 2);
                        }
                    }
                } else {
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
