/*
 * A click on the dialog's cancel button sets the static EncoderConfig.cancelled flag to true and
 * does nothing to the dialog itself.
 */
package app.recorder.ui;

import android.view.View;

import app.recorder.config.EncoderConfig;

public final class CancelClickListener implements View.OnClickListener {
    public final RecordingDialogFragment fragment;

    @Override
    public final void onClick(View view) {
        // The flag is static, so it stays true for the whole process until some other code sets it
        // back.
        EncoderConfig.cancelled = true;
    }

    public CancelClickListener(RecordingDialogFragment recordingDialogFragment) {
        this.fragment = recordingDialogFragment;
    }
}
