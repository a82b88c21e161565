/*
 * Holds shared recorder state and small helpers: storage folder paths, option label arrays with
 * default selection indices, two toggles, a snackbar with a Dismiss action, a non-cancelable
 * recording dialog, and conversion of 16-bit samples to bytes.
 */
package app.recorder.ui;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

public class RecorderUtils {
    public static String rawDirectory = Environment.getExternalStorageDirectory() + "/Audio Capture/Raw Files";
    public static String baseDirectory = Environment.getExternalStorageDirectory() + "/Audio Capture";
    public static int[] defaultSelections = new int[]{2, 4, 0, 0};
    public static final String[] bitrateOptions = new String[]{"48 kbps", "96 kbps", "128 kbps", "192 kbps", "256 kbps"};
    public static final String[] sampleRateOptions = new String[]{"8kHz", "16kHz", "22kHz", "32kHz", "44.1kHz", "48kHz"};
    public static final String[] formatOptions = new String[]{"Mp3", "Wav", "3gp"};
    public static final String[] channelOptions = new String[]{"Mono", "Stereo"};
    public static boolean autoSaveEnabled = true;
    public static boolean internalCaptureEnabled = true;

    public static void showSnackbar(Activity activity, String message) {
        // LENGTH_INDEFINITE keeps the snackbar on screen until its Dismiss action or other code
        // dismisses it.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        View.OnClickListener onClickListener = new View.OnClickListener(){

            public void onClick(View view) {
                snackbar.dismiss();
            }
        };
        snackbar.setAction("Dismiss", onClickListener);
        snackbar.show();
    }

    public static void showRecordingDialog(FragmentManager manager) {
        DialogFragment dialog = new RecordingDialogFragment();
        // With cancelable off, back presses and outside taps do not close the dialog; it closes
        // only when dismissed in code.
        dialog.setCancelable(false);
        dialog.show(manager, null);
    }

    /**
     * Writes each sample little-endian, low byte first, so the result is twice as long as the
     * input and an empty input gives an empty array; for example 0x1234 becomes 0x34 then 0x12,
     * and -1 becomes 0xFF, 0xFF because the shift keeps the sign.
     */
    public static byte[] shortsToBytes(short[] samples) {
        int length = samples.length;
        byte[] bytes = new byte[2 * length];
        for (int index = 0; index < length; ++index) {
            bytes[2 * index] = (byte)(samples[index] & 0xFF);
            bytes[2 * index + 1] = (byte)(samples[index] >> 8);
            // The caller's array is zeroed as it is read, so after the call it holds only zeros.
            samples[index] = 0;
        }
        return bytes;
    }

}
