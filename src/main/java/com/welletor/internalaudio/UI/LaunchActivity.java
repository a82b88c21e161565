/*
 * Startup activity that loads the recorder preferences into RecorderUtils' static fields, which
 * RecorderService reads later, and then opens MainActivity. If the recorder service is already
 * running, it first broadcasts a request for the elapsed timestamp and pause state. Its receiver
 * forwards the reply as MainActivity extras. The receiver is registered before the request is sent
 * so the reply is not missed, and it is unregistered in onDestroy.
 */
package com.welletor.internalaudio.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.recorder.ui.RecorderUtils;
import app.ui.viewmodel.DefaultRecorderViewModel;

import java.util.StringTokenizer;

public class LaunchActivity extends AppCompatActivity {

    final static public int startCode = 0;
    public DefaultRecorderViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Register Timestamp Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Sending Timestamp");
        // API 33 requires the export flag; the service's reply is sent with setPackage, so a
        // non-exported receiver still gets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timestampReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(timestampReceiver, intentFilter);
        }
        //Get ViewModel
        viewModel = new ViewModelProvider(this).get(DefaultRecorderViewModel.class);
        //Get Options
        RecorderUtils.internalCaptureEnabled = viewModel.prefsHolder.preferences.getBoolean("Recorder Preferences", true);
        // Both flags default to true when no preference has been saved.
        RecorderUtils.autoSaveEnabled = viewModel.prefsHolder.preferences.getBoolean("Recorder Converter", true);
        int[] selections = new int[4];
        // The default "2,4,0,0," parses to [2, 4, 0, 0], because StringTokenizer yields no empty
        // token after the trailing comma. The stored string must hold at least four integers, or
        // nextToken or parseInt throws.
        String savedSelections = viewModel.prefsHolder.preferences.getString("Recorder Output Settings", "2,4,0,0,");
        StringTokenizer tokenizer = new StringTokenizer(savedSelections, ",");
        for (int i = 0; i < 4; i++) {
            selections[i] = Integer.parseInt(tokenizer.nextToken());
        }
        // RecorderService uses index 2 of this array to choose the converted file's extension.
        RecorderUtils.defaultSelections = selections;
        //Check whether Recorder is Running
        if (viewModel.isRecorderServiceRunning())
        {
            // The reply arrives later in timestampReceiver, which starts MainActivity and then
            // finishes this activity.
            Intent timestampRequest = new Intent();
            timestampRequest.setAction("Send Service Timestamp");
            timestampRequest.setPackage(getPackageName());
            // setPackage confines the request to this app's non-exported service receiver.
            sendBroadcast(timestampRequest);
        }
        else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(timestampReceiver);
        super.onDestroy();
    }

    //Timestamp Receiver
    public final BroadcastReceiver timestampReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Sending Timestamp".equals(intent.getAction()))
            {
                // A missing timestamp arrives as -1, and a missing status as not paused.
                long timeStamp = intent.getLongExtra("Timestamp", -1);
                boolean recordingStatus = intent.getBooleanExtra("Recording Status", false);
                //Start MainActivity Instance
                Intent mainIntent = new Intent(LaunchActivity.this, MainActivity.class);
                mainIntent.putExtra("Recording Status", recordingStatus);
                mainIntent.putExtra("Timestamp", timeStamp);
                startActivity(mainIntent);
                // Finishing here, after forwarding the reply, replaces this activity with
                // MainActivity.
                finish();
            }
        }
    };
}
