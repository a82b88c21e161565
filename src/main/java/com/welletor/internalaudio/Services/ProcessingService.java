/*
 * Runs the conversion of a finished recording in a foreground service. A start intent carries the
 * raw file path and the output path, which go to an AacConverter task on a background executor. A
 * stop intent ends the service. onCreate sets up the notification and enters the foreground before
 * any command is handled.
 */
package com.welletor.internalaudio.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.convert.AacConverter;

import com.welletor.internalaudio.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProcessingService extends Service {

    @Override
    public void onCreate()
    {
        try {
            // The channel id must be the same string passed to the builder below, since that is
            // how the notification is tied to this channel.
            NotificationChannel channel = new NotificationChannel("com.welletor.internalaudio.Services.ProcessingService",
                    "Processing Recorded Audio", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        catch (NoClassDefFoundError ex) {
            // NotificationChannel only exists from API 26, so on older runtimes the class lookup
            // fails here. Catching it lets the service still enter the foreground with the compat
            // notification.
            Toast.makeText(this, "Unable to Create Notification Channel for Processing Service", Toast.LENGTH_LONG).show();
        }
        Notification notification = new NotificationCompat.Builder(this, "com.welletor.internalaudio.Services.ProcessingService")
                .setSmallIcon(R.mipmap.records_sound_symbol)
                .build();

        // Doing this in onCreate means the foreground requirement of startForegroundService is met
        // before any command is handled. Id 556 differs from the recorder's 555, so both
        // notifications can coexist.
        startForeground(556, notification);
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent data, int intentFlags, int startId)
    {
        if (data != null)
        {
            String action = data.getAction();
            switch (action) {
                case "Start Recorder Audio":
                    //Get TempFile from Extra
                    String rawFile = data.getStringExtra("RAW_FILE");
                    String outputFile = data.getStringExtra("OUTPUT_FILE");
                    // Each start request gets its own single-thread executor, so conversions of
                    // separate recordings run on separate threads. After shutdown its thread ends
                    // once the conversion is done.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    AacConverter aacConverter = new AacConverter(this, rawFile, outputFile);
                    // submit returns at once, so onStartCommand never waits for the conversion.
                    executor.submit(aacConverter);
                    executor.shutdown();
                    // If the system kills and recreates the service, it may redeliver with a null
                    // intent, which falls through to the final return.
                    return START_STICKY;
                case "Stop Processing Audio":
                    //Stop Operations
                    Toast.makeText(this, "Stopping", Toast.LENGTH_SHORT).show();
                    // This stops only the service; nothing here cancels a conversion already
                    // handed to an executor.
                    stopSelf();
                    return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only driven through start intents.
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}
