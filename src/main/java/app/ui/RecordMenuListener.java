/*
 * Handles the popup menu for one recording in the player list, acting on the file at the
 * recording's path. Play, share and download hand the file to other apps or the system. Rename
 * opens a centred snackbar used as an input dialog, and delete drops the entry from the player's
 * lists and from disk. Process reserves a new output file and starts ProcessingService on it.
 * Every branch returns false, and failures end in a toast or a stack trace instead of a thrown
 * exception.
 */
package app.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.recorder.ui.PlayerFadeCallback;
import app.recorder.ui.RecordingHolder;
import app.recorder.ui.RecorderUtils;
import app.recorder.ui.RenameClickListener;
import app.recorder.ui.SnackbarDismissListener;
import app.util.CommonUtils;

import com.welletor.internalaudio.R;
import com.welletor.internalaudio.Services.ProcessingService;
import com.welletor.internalaudio.UI.PlayerActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordMenuListener implements PopupMenu.OnMenuItemClickListener {

    public final View itemView;
    /**
     * Adapter index of the row, used as the removal index in both record lists on delete.
     */
    public final int position;
    public final PlayerActivity playerActivity;
    public final RecordingHolder recordingItem;

    public RecordMenuListener(PlayerActivity playerActivity, RecordingHolder recordingItem, View itemView, int position) {
        this.playerActivity = playerActivity;
        this.recordingItem = recordingItem;
        this.itemView = itemView;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.record_menu_play: {
                Context context = itemView.getContext();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(recordingItem.recording.path);
                    // The file is exposed through a content URI from the app's FileProvider
                    // authority, and the read-grant flag lets the receiving player open it.
                    intent.setData(FileProvider.getUriForFile(context, "com.welletor.internalaudio.provider", file));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } catch (Exception e) {
                    // Covers both a path outside the provider's configured roots and the case
                    // where no app can view the URI.
                    Toast.makeText(context, "Unable to play", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                return false;
            }
            case R.id.record_menu_rename: {
                Window window = playerActivity.getWindow();
                // Dims the player layout while the rename dialog is up; the PlayerFadeCallback
                // added below is given the same window.
                window.findViewById(R.id.player_layout).setAlpha(0.7F);
                // An indefinite duration keeps the snackbar up until something dismisses it;
                // cancel does so through SnackbarDismissListener.
                Snackbar snackbar = Snackbar.make(window.getDecorView().getRootView(), "", Snackbar.LENGTH_INDEFINITE);
                FrameLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                View dialogView = window.getLayoutInflater().inflate(R.layout.snackbar_input_dialog, null);
                // center the snackbar so it acts as an input dialog
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackbarLayout.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER;
                snackbarLayout.setLayoutParams(layoutParams);
                EditText inputText = dialogView.findViewById(R.id.input_text);
                Button submitButton = dialogView.findViewById(R.id.submit);
                Button cancelButton = dialogView.findViewById(R.id.cancel);
                submitButton.setOnClickListener(new RenameClickListener(inputText, recordingItem, snackbar, playerActivity, window));
                cancelButton.setOnClickListener(new SnackbarDismissListener(snackbar));
                snackbar.addCallback(new PlayerFadeCallback(window));
                // Index 0 places the inflated dialog before the snackbar's own children.
                snackbarLayout.addView(dialogView, 0);
                snackbarLayout.setBackgroundColor(dialogView.getResources().getColor(R.color.app_background));
                snackbar.show();
                return false;
            }
            case R.id.record_menu_share: {
                Context context = itemView.getContext();
                try {
                    File file = new File(recordingItem.recording.path);
                    Uri uri = FileProvider.getUriForFile(context, "com.welletor.internalaudio.provider", file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/*");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    context.startActivity(Intent.createChooser(intent, "Share Sound File"));
                } catch (Exception e) {
                    Toast.makeText(context, "Unable to share", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            case R.id.record_menu_delete:
                // The same position is removed from the displayed list and from whichever backing
                // list matches internalMode, so both must hold this recording at the same index;
                // the adapter is notified only after the data changes.
                playerActivity.displayedRecords.remove(position);
                (playerActivity.internalMode
                        ? playerActivity.primaryRecords
                        : playerActivity.secondaryRecords).remove(position);
                new File(recordingItem.recording.path).delete();
                playerActivity.recordsAdapter.notifyItemRemoved(position);
                return false;
            case R.id.record_menu_download: {
                Context context = itemView.getContext();
                try {
                    // Registers the existing file with DownloadManager as an already finished
                    // download, using the file name as both title and description, marked
                    // media-scannable and with a completion notification.
                    File file = new File(recordingItem.recording.path);
                    ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                            .addCompletedDownload(file.getName(), file.getName(), true, "audio/*",
                                    file.getAbsolutePath(), file.length(), true);
                } catch (Exception e) {
                    Toast.makeText(context, "Unable to Download", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                return false;
            }
            case R.id.record_menu_process: {
                // kk gives the hour as 1 to 24, so the name holds the date, hour and minute.
                String timestamp = new SimpleDateFormat("yyyy-MM-dd:kk-mm").format(new Date());
                // defaultSelections[2] picks the output format: 0 is .mp3, 1 is .wav and 2 is
                // .3gp; any other value throws ArrayIndexOutOfBoundsException.
                String extension = (new String[]{".mp3", ".wav", ".3gp"})[RecorderUtils.defaultSelections[2]];
                File file = new File(RecorderUtils.baseDirectory, CommonUtils.concatTwo(timestamp, extension));
                // counter and fileName track the current candidate. Example: if T.mp3 and T
                // (1).mp3 exist, the loop tries T (1).mp3, then stops at T (2).mp3.
                int counter = 0;
                String fileName = timestamp;
                // append a counter until the file name is free
                for (; file.exists(); file = new File(RecorderUtils.baseDirectory, CommonUtils.concatTwo(fileName, extension))) {
                    counter++;
                    fileName = timestamp + " (" + counter + ")";
                }
                File outputFile = new File(RecorderUtils.baseDirectory, CommonUtils.concatTwo(fileName, extension));
                try {
                    // Creating the empty file claims the name at once; a failure is only printed,
                    // and the service still gets the path.
                    outputFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String outputPath = outputFile.getAbsolutePath();
                String rawPath = recordingItem.recording.path;
                // The source path goes in RAW_FILE and the reserved output path in OUTPUT_FILE.
                Intent intent = new Intent(playerActivity.getApplicationContext(), ProcessingService.class);
                intent.setAction("Start Recorder Audio");
                intent.putExtra("RAW_FILE", rawPath);
                intent.putExtra("OUTPUT_FILE", outputPath);
                try {
                    // From Android 8.0 the foreground variant is used; the catch falls back to
                    // startService if the method is absent at run time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        playerActivity.startForegroundService(intent);
                    } else {
                        playerActivity.startService(intent);
                    }
                } catch (NoSuchMethodError e) {
                    playerActivity.startService(intent);
                }
                RecorderUtils.showRecordingDialog(playerActivity.getSupportFragmentManager());
                playerActivity.clearPending = true;
                return false;
            }
        }
        return false;
    }
}
