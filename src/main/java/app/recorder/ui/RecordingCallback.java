/*
 * An empty interface that declares no methods.
 */
package app.recorder.ui;

public interface RecordingCallback {
}
