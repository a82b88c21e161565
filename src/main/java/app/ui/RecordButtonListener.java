/*
 * A single record button that cycles the recorder through start, pause and resume. It reads the
 * last action code kept in MainActivity's RecorderViewModel and sends the next one.
 */
package app.ui;

import android.view.View;

import app.ui.viewmodel.RecorderViewModel;
import com.welletor.internalaudio.UI.MainActivity;

public final class RecordButtonListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    public RecordButtonListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        RecorderViewModel viewModel = mainActivity.viewModel;
        // A paused state (-3) resumes, idle or stopped starts, and running or resumed pauses; any
        // other value does nothing.
        switch (viewModel.state) {
            case -3:
                viewModel.handleControlAction(mainActivity, -2);
                break;
            case -1:
            case 0:
                viewModel.handleControlAction(mainActivity, 1);
                break;
            case 1:
            case -2:
                viewModel.handleControlAction(mainActivity, -3);
                break;
        }
    }
}
