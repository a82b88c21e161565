/*
 * Pairs a Chronometer with public timing fields: a restored base, a paused offset and a running
 * flag, all starting at zero or false.
 */
package app.recorder.ui;

import android.widget.Chronometer;

public class RecordingTimer {
    public Chronometer chronometer;

    public long restoredBase = 0L;
    public long pausedOffset = 0L;
    public boolean running = false;

    public RecordingTimer (Chronometer chronometer) {
        this.chronometer=chronometer;
    }
}
