package app.recorder.ui;

import android.widget.Chronometer;

/**
 * Plain state holder for a Chronometer. It starts stopped, with zero start time and offset.
 */
public class RecordingTimer {
    public Chronometer chronometer;

    public long startTime = 0L;
    public long elapsedOffset = 0L;
    public boolean isRunning = false;

    public RecordingTimer (Chronometer chronometer) {
        this.chronometer=chronometer;
    }
}
