/*
 * Lists recordings from one of two folders, chosen by a switch. In internal mode it scans
 * RecorderUtils.baseDirectory and keeps only non-empty files whose names contain an audio
 * extension; otherwise it scans rawDirectory and keeps every file. primaryRecords and
 * secondaryRecords cache each folder, and displayedRecords is the list the adapter shows.
 * loadRecords scans on a background thread and posts the results to the UI thread, disabling the
 * switch while it runs. resetList empties the current mode's cache and rescans.
 */
package com.welletor.internalaudio.UI;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.records.RecordInfo;
import app.records.RecordsAdapter;
import app.ui.PlayerBackListener;
import app.ui.PlayerRefreshListener;
import app.recorder.ui.RecorderUtils;

import com.welletor.internalaudio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PlayerActivity extends AppCompatActivity implements RecordsAdapter.OnItemClickListener {

    public static final String TAG = PlayerActivity.class.getName();

    public SwipeRefreshLayout refreshLayout;

    public RecordsAdapter recordsAdapter;

    /**
     * True selects the base folder and primaryRecords; false selects the raw folder and
     * secondaryRecords.
     */
    public boolean internalMode = true;

    /**
     * When true, the next toggle with both caches filled rescans instead of reusing the cache,
     * then clears the flag.
     */
    public boolean clearPending = false;

    public ArrayList<RecordInfo> displayedRecords = new ArrayList<>();

    public ArrayList<RecordInfo> primaryRecords = new ArrayList<>();

    public ArrayList<RecordInfo> secondaryRecords = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        refreshLayout = findViewById(R.id.refresh_recycler);
        refreshLayout.setOnRefreshListener(new PlayerRefreshListener(this));

        findViewById(R.id.records_back_btn).setOnClickListener(new PlayerBackListener(this));

        SwitchCompat switchBtn = findViewById(R.id.switchPlayer);
        switchBtn.setOnClickListener(this::onClick);

        switchBtn.setChecked(internalMode);

        // populateList runs first and synchronously, so the adapter exists before the background
        // results are posted and notifyDataSetChanged is called.
        loadRecords();
        populateList();
    }

    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.switchPlayer:
                internalMode = ((SwitchCompat) view).isChecked();
                // If either cache is empty, only the newly selected mode's folder is rescanned.
                if (primaryRecords.isEmpty() || secondaryRecords.isEmpty()) { // Either list is empty
                    resetList();
                } else { // Both lists are loaded
                    displayedRecords.clear();
                    if (clearPending) {
                        resetList();
                        clearPending = false;
                    } else {
                        // Both caches are filled, so the selected one is shown without touching
                        // the disk.
                        displayedRecords.addAll(internalMode ? primaryRecords : secondaryRecords);
                        populateList();
                    }
                }
                break;
        }
    }

    public final void populateList() {
        RecyclerView rv = findViewById(R.id.my_records_recyclerview);
        rv.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // A new adapter is made on every call, bound to the same displayedRecords list, so later
        // additions show after a notify.
        recordsAdapter = new RecordsAdapter(this, displayedRecords);
        recordsAdapter.mItemClickListener = this;
        rv.setAdapter(recordsAdapter);

    }

    public final void resetList() {
        displayedRecords.clear();
        (internalMode ? primaryRecords : secondaryRecords).clear();
        loadRecords();
        populateList();
        // Stops the swipe-refresh spinner, even though the scan may still be running.
        refreshLayout.setRefreshing(false);
    }

    public final void loadRecords() {

        findViewById(R.id.empty_folder_view).setVisibility(View.GONE);
        findViewById(R.id.player_progressbar).setVisibility(View.VISIBLE);
        // Blocks mode changes while the thread reads internalMode and fills the caches; the posted
        // runnable re-enables the switch.
        findViewById(R.id.switchPlayer).setClickable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File recordingsDirectory =
                        new File(
                                internalMode ?
                                        RecorderUtils.baseDirectory :
                                        RecorderUtils.rawDirectory
                        );
                // mkdir creates only the last folder, not missing parents.
                if (!recordingsDirectory.exists())
                    recordingsDirectory.mkdir();
                File[] files = recordingsDirectory.listFiles();
                if (files != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Newest first on Android 7.0 and later; on older versions the listFiles
                        // order is kept.
                        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                    }
                    for (File singleFile : files) {
                        // In internal mode non-empty media files go to primaryRecords. In raw mode
                        // every file goes to secondaryRecords.
                        if (internalMode && isMediaFile(singleFile.getName()) && singleFile.length() != 0) {
                            primaryRecords.add(
                                    new RecordInfo(
                                            singleFile
                                    )
                            );
                        } else if (!internalMode) {
                            secondaryRecords.add(
                                    new RecordInfo(
                                            singleFile
                                    )
                            );
                        }
                    }
                }
                // Views and the adapter's list may only be touched on the UI thread, so the
                // results are posted back to it.
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Appends rather than replaces; every caller empties
                                // displayedRecords before loading.
                                displayedRecords.addAll(internalMode ? primaryRecords : secondaryRecords);
                                recordsAdapter.notifyDataSetChanged();
                                findViewById(R.id.empty_folder_view).setVisibility(displayedRecords.isEmpty() ? View.VISIBLE : View.GONE);
                                findViewById(R.id.player_progressbar).setVisibility(View.GONE);
                                findViewById(R.id.switchPlayer).setClickable(true);
                            }
                        }
                );
            }
        }).start();

    }

    private boolean isMediaFile(String name) {
        return name.contains(".mp3") || name.contains(".m4a") ||
                name.contains(".wav") || name.contains(".3gp");
    }

    @Override
    public void onBackPressed() {
        // Dispatches to the registered back callbacks, then finishes in any case.
        getOnBackPressedDispatcher().onBackPressed();
        finish();
    }
}
