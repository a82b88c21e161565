/*
 * Stop control that acts only while RecorderService is running. When auto-save is enabled it shows
 * the recording dialog first, then sends the stop action (-1).
 */
package app.ui;

import android.view.View;

import app.recorder.ui.RecorderUtils;
import com.welletor.internalaudio.UI.MainActivity;

public final class RecordToggleListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    public RecordToggleListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {

        // A tap with no running service does nothing.
        if (mainActivity.viewModel.isRecorderServiceRunning()) {
            if (RecorderUtils.autoSaveEnabled)
                RecorderUtils.showRecordingDialog(mainActivity.getSupportFragmentManager());

            mainActivity.viewModel.handleControlAction(mainActivity, -1);
        }
    }
}
