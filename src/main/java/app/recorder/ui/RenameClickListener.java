package app.recorder.ui;

import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import app.util.CommonUtils;

import com.welletor.internalaudio.UI.PlayerActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;

/**
 * Renames a recording to the typed name, keeps its .mp3, .wav, .3gp or .pcm extension, and appends
 * " (n)" until the target does not exist.
 */
public class RenameClickListener implements View.OnClickListener {
    public final EditText nameInput;
    public final RecordingHolder recordingHolder;
    public final Snackbar snackbar;
    public final PlayerActivity playerActivity;
    public final Window window;

    @Override
    public void onClick(View v) {
        String newName = nameInput.getText().toString();
        // An empty name only shows a toast and leaves the file untouched. isEmpty does not trim,
        // so a name of only spaces passes.
        if(!newName.isEmpty()) {
            File file, renamedFile;
            String filePath, oldName;
            int i = 0;
            file = new File(recordingHolder.recording.path);
            oldName = recordingHolder.recording.name;
            // Only the file name is replaced; the folder stays as it is.
            filePath = new File(file.getParent(), file.getName().replace(oldName, newName)).getPath();
            // The extension is the first of .mp3, .wav and .3gp that the current file name
            // contains anywhere, otherwise .pcm.
            String extension = file.getName().contains(".mp3") ? ".mp3" : file.getName().contains(".wav")
                    ? ".wav" : file.getName().contains(".3gp") ? ".3gp" : ".pcm";
            renamedFile = new File(CommonUtils.concatTwo(filePath, extension));
            // i counts up from 1, so candidates get " (1)", " (2)" and so on after the base path
            // until one is free.
            while(renamedFile.exists()) {
                i++;
                renamedFile = new File(CommonUtils.concatTwo(filePath + " ("+i+")", extension));
            }
            // The list refresh below runs whatever renameTo returns; a failure also shows a toast.
            if (!file.renameTo(renamedFile)) {
                Toast.makeText(window.getContext(), "Unable to rename", Toast.LENGTH_SHORT).show();
            }
            snackbar.dismiss();
            playerActivity.resetList();
        }
        else {
            Toast.makeText(window.getContext(),"File name can not be empty.",Toast.LENGTH_SHORT).show();
        }
    }

    public RenameClickListener(EditText nameInput, RecordingHolder recordingHolder, Snackbar snackbar, PlayerActivity playerActivity, Window window) {
        this.nameInput = nameInput;
        this.recordingHolder = recordingHolder;
        this.snackbar = snackbar;
        this.playerActivity = playerActivity;
        this.window = window;
    }
}
