/*
 * Drives the recorder service from the UI. handleControlAction stores the requested action as
 * state and refreshes MainActivity's controls. It then sends pause and resume as broadcasts and
 * stop as a service intent. A start goes either through screen-capture consent or straight to
 * startRecordingService.
 */
package app.ui.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import app.recorder.ui.RecorderUtils;
import app.recorder.ui.RecordingCallback;

import com.welletor.internalaudio.Services.RecorderService;
import com.welletor.internalaudio.UI.MainActivity;

public class RecorderViewModel extends BaseRecorderViewModel {
    /**
     * Must be a MainActivity, because it is cast on every action to refresh the UI.
     */
    public RecordingCallback host;
    /**
     * Last action code; 0 means idle, both at construction and after a refused start.
     */
    public int state = 0;

    // -3 pauses, -2 resumes, -1 stops and 1 starts the recording
    public void handleControlAction(Activity activity, int action) {
        // The state is stored and the UI refreshed before any intent goes out, even for a start
        // that is later refused.
        state = action;
        ((MainActivity) host).updateRecordingUi();
        Intent intent;
        switch (state) {
            case -3:
                intent = new Intent();
                intent.setAction("Pause Recorder Foreground Service");
                getContext().sendBroadcast(intent);
                return;
            case -2:
                intent = new Intent();
                intent.setAction("Resume Recorder Foreground Service");
                getContext().sendBroadcast(intent);
                return;
            case -1:
                intent = new Intent(getContext(), RecorderService.class);
                intent.setAction("Stop Recorder Foreground Service");
                getContext().startService(intent);
                return;
            case 1:
                break;
            default:
                return;
        }
        // A start while the service already runs stops here, leaving state at 1.
        if (isRecorderServiceRunning()) return;
        // Below Android 10 with internal capture chosen, the request is refused and the state falls
        // back to idle (0).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && RecorderUtils.internalCaptureEnabled) {
            RecorderUtils.showSnackbar(activity, "Internal sound recorder is not supported for devices below Android 10");
            state = 0;
            ((MainActivity) host).updateRecordingUi();
        } else if (RecorderUtils.internalCaptureEnabled) {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent createScreenCaptureIntent = mediaProjectionManager.createScreenCaptureIntent();
            // The user's consent comes back to the activity's onActivityResult under request code
            // 445.
            activity.startActivityForResult(createScreenCaptureIntent, 445);
        } else {
            // With the microphone chosen, no capture consent is asked and the service gets a null
            // extra.
            startRecordingService(null);
        }
    }

    public RecorderViewModel(Application application) {
        super(application);
    }

    public void startRecordingService(Intent data) {
        Intent intent = new Intent(getContext(), RecorderService.class);
        intent.setAction("Start Recorder Foreground Service");
        // data is null for microphone recording and is passed under the PARSE DATA key either way.
        intent.putExtra("PARSE DATA", data);
        try {
            // startForegroundService exists from Android 8.0; on older platforms it throws
            // NoSuchMethodError, and the plain start is used instead.
            getContext().startForegroundService(intent);
        } catch (NoSuchMethodError ignored) {
            getContext().startService(intent);
        }
    }

}
