package app.recorder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;

import java.io.File;

/**
 * Holds the state of an audio recording and broadcasts the
 * amplitude of the recording in progress.
 */

public class Recorder {
    public volatile AudioRecord audioRecord;
    public File rawFolder;
    public String fileName;
    public File rawFile;    // raw pcm bytes are written here while recording
    public volatile boolean paused = false;
    public volatile boolean recording = false;
    public File outputFolder;
    public Thread thread;

    public void broadcastAmplitude(Context context, int amplitude) {
        // Integer division: 2048000 / 176400 is 11.
        int tickRate = (int) (2048000 / 176400L);
        Intent intent = new Intent();
        // Receivers must match this action and these extra keys exactly.
        intent.setAction("Broadcasting Recorder Bytes buffers and Amp");
        intent.putExtra("Recorder AMP", amplitude);
        intent.putExtra("Recorder Tick", tickRate);
        context.sendBroadcast(intent);
    }
}
