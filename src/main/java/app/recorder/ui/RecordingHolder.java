/*
 * Holds one RecordInfo in a public field that can be reassigned.
 */
package app.recorder.ui;

import app.records.RecordInfo;

public class RecordingHolder {
    public RecordInfo recording;
    public RecordingHolder(RecordInfo info) {
        this.recording=info;
    }
}
