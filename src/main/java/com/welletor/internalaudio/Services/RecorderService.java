/*
 * Captures audio into a raw PCM file from a foreground service. The source is either other apps'
 * playback through MediaProjection or the microphone, chosen by
 * RecorderUtils.internalCaptureEnabled. A start command builds a Recorder with an AudioRecord,
 * prepares the folders, picks a free file name and launches a RecordingTask thread. A stop command
 * interrupts that thread and stops the projection. When auto-save is on, it also reserves an
 * output file and passes both paths to ProcessingService. A receiver registered in onCreate and
 * removed in onDestroy toggles pause state and keeps a Chronometer. That Chronometer answers the
 * UI's timestamp requests with a "Sending Timestamp" broadcast. Pause and resume expect a start
 * command to have created recordingSession first.
 */
package com.welletor.internalaudio.Services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.recorder.ui.RecorderUtils;
import app.recorder.Recorder;
import app.recorder.RecordingTask;

import com.welletor.internalaudio.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecorderService extends Service {
    /**
     * Shared between onStartCommand and timestampReceiver; it stays null until the first start
     * command.
     */
    public Recorder recordingSession;
    /**
     * Set only when internal capture is enabled, which is why stop handling null-checks it.
     */
    public MediaProjection mediaProjection;
    /**
     * Never attached to a view; it serves purely as a clock whose base holds the recording's start
     * point in elapsedRealtime terms.
     */
    public Chronometer chronometer;
    /**
     * Last offset received with "Log Service Timestamp"; it is added to elapsedRealtime to derive
     * the chronometer base.
     */
    public long timestampOffset;

    //onCreate
    @Override
    public void onCreate() {
        //Register Timestamp Receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Pause Recorder Foreground Service");
        intentFilter.addAction("Resume Recorder Foreground Service");
        intentFilter.addAction("Log Service Timestamp");
        intentFilter.addAction("Send Service Timestamp");
        // From API 33, runtime receivers must declare whether they are exported. NOT_EXPORTED
        // limits these four actions to broadcasts from this app, which sends them with setPackage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(timestampReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(timestampReceiver, intentFilter);
        }
        try {
            NotificationChannel channel = new NotificationChannel("com.welletor.internalaudio.Services",
                    "Capturing System Audio", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        catch(NoClassDefFoundError ex) {
            // Same fallback as ProcessingService: pre-API-26 runtimes lack NotificationChannel,
            // and the service still goes to the foreground.
            Toast.makeText(this, "Unable to create Notification channel", Toast.LENGTH_SHORT).show();
        }

        chronometer = new Chronometer(this);
        Notification notification = new NotificationCompat.Builder(this, "com.welletor.internalaudio.Services")
                .setSmallIcon(R.mipmap.records_sound_symbol)
                .build();


        // Foreground id 555 keeps this notification separate from ProcessingService's 556.
        startForeground(555, notification);
        super.onCreate();

    }

    //onStartCommand
    @Override
    public int onStartCommand(Intent data, int intentFlags, int startId)
    {
        if (data != null) {
            String action = data.getAction();
            switch (action) {
                case "Start Recorder Foreground Service":
                    // Playback capture needs a MediaProjection built from the consent result the
                    // caller puts in the "PARSE DATA" extra. The result code is always passed as
                    // RESULT_OK.
                    if (RecorderUtils.internalCaptureEnabled) {
                        //If Capture is Internal:
                        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        //Get MediaProjection
                        //noinspection ConstantConditions
                        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK,
                                data.getParcelableExtra("PARSE DATA"));
                    }
                    //Start Recording Process:
                    recordingSession = new Recorder();
                    // Capture setup and the rest of the session preparation run only when the new
                    // session has no AudioRecord.
                    if (recordingSession.audioRecord == null) {
                        if (RecorderUtils.internalCaptureEnabled) {
                            //Capture playback audio of other apps
                            try {
                                // Only playback tagged with media, game or unknown usage is
                                // captured, so audio with other usages is left out.
                                AudioPlaybackCaptureConfiguration captureConfiguration = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                                        .build();
                                // 16-bit mono at 44100 Hz is 88,200 bytes per second. The
                                // 2048-byte buffer therefore holds 1024 samples, about 23 ms of
                                // audio.
                                AudioFormat audioFormat = new AudioFormat.Builder()
                                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                        .setSampleRate(44100)
                                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                        .build();
                                // Without RECORD_AUDIO no AudioRecord is built, yet the folders,
                                // file and thread below are still set up.
                                if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                                    recordingSession.audioRecord = new AudioRecord.Builder()
                                            .setAudioFormat(audioFormat)
                                            .setBufferSizeInBytes(2048)
                                            .setAudioPlaybackCaptureConfig(captureConfiguration)
                                            .build();
                                    recordingSession.audioRecord.startRecording();
                                }
                            }
                            catch (NoClassDefFoundError ex) {
                                // AudioPlaybackCaptureConfiguration appeared in API 29, so older
                                // devices land here and keep a null AudioRecord.
                                Toast.makeText(this, "System Audio Capture is not Supported on this Device", Toast.LENGTH_LONG).show();
                            }
                        } else if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                            //Fall back to the microphone
                            recordingSession.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 2048);
                            // The microphone path uses the same rate, channel mask, encoding and
                            // buffer as playback capture, so the raw file layout is the same
                            // either way.
                            recordingSession.audioRecord.startRecording();
                        }
                        // Set whether or not an AudioRecord was created above.
                        recordingSession.recording = true;
                        recordingSession.outputFolder = new File(RecorderUtils.baseDirectory);
                        recordingSession.rawFolder = new File(RecorderUtils.rawDirectory);
                        // mkdir creates only the last path element and its result is ignored, so
                        // the parent directory must already exist.
                        if (!recordingSession.outputFolder.exists()) {
                            recordingSession.outputFolder.mkdir();
                            recordingSession.outputFolder.setWritable(true);
                        }
                        if (!recordingSession.rawFolder.exists()) {
                            recordingSession.rawFolder.mkdir();
                            recordingSession.rawFolder.setWritable(true);
                            recordingSession.rawFolder.setReadable(true);
                        }
                        // kk is the 1–24 hour field, so 00:05 formats as "24-05". Because the name
                        // has only minute precision, two recordings in one minute share a base
                        // name, and the loop below separates them.
                        recordingSession.fileName = new SimpleDateFormat("yyyy-MM-dd:kk-mm").format(new Date());
                        String baseName;
                        // With auto-save off, the raw name gets an "R-" prefix.
                        if (!RecorderUtils.autoSaveEnabled) {
                            baseName = "R-" + recordingSession.fileName;
                        } else {
                            baseName = recordingSession.fileName;
                        }
                        //Find a free name for the raw file
                        File rawFile = new File(recordingSession.rawFolder, baseName + ".pcm");
                        int count = 0;
                        // If "X.pcm" and "X (1).pcm" already exist, the loop settles on "X
                        // (2).pcm".
                        while (rawFile.exists()) {
                            count += 1;
                            rawFile = new File(recordingSession.rawFolder, baseName + " (" + count + ")" + ".pcm");
                        }
                        // fileName takes the chosen suffix, e.g. "X (2)", so the converted file
                        // built at stop time starts from the same name.
                        recordingSession.fileName = rawFile.getName().replace(".pcm", "");
                        recordingSession.rawFile = new File(rawFile.getAbsolutePath());
                        try {
                            // A failure here is only printed; the capture thread is started
                            // regardless.
                            recordingSession.rawFile.createNewFile();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        RecordingTask recordingTask = new RecordingTask(recordingSession, this);
                        recordingSession.thread = new Thread(recordingTask, "System Audio Capture");
                        recordingSession.thread.start();
                    }
                    // Sticky restarts come back with a null intent, which falls through to the
                    // final return.
                    return START_STICKY;
                case "Stop Recorder Foreground Service":
                    if (recordingSession != null) {
                        // The thread is only interrupted here; there is no join, so the code below
                        // runs while it may still be writing.
                        recordingSession.thread.interrupt();
                        if (mediaProjection != null) {
                            //Stop MediaProjection
                            mediaProjection.stop();
                        }
                        //Check whether Converter is Enabled
                        if (RecorderUtils.autoSaveEnabled) {
                            //Get Raw file Path
                            String audioFile = recordingSession.rawFile.getAbsolutePath();
                            //Get Converted file Path
                            String extensions[] = new String[]{".mp3", ".wav", ".3gp"};
                            // Index 2 of the saved output settings picks the extension: 0 is .mp3,
                            // 1 is .wav, 2 is .3gp. LaunchActivity's default "2,4,0,0," gives 0,
                            // so .mp3 is used.
                            int selected = RecorderUtils.defaultSelections[2];
                            File outputFile = new File(recordingSession.outputFolder, recordingSession.fileName + extensions[selected]);
                            // The converted file goes in the output folder and uses the same " (n)"
                            // suffix scheme as the raw file.
                            int i = 0;
                            // With fileName "X (2)" and "X (2).mp3" taken, the next candidate is
                            // "X (2) (1).mp3".
                            while (outputFile.exists()) {
                                i += 1;
                                outputFile = new File(recordingSession.outputFolder, recordingSession.fileName + " (" + i + ")" + extensions[selected]);
                            }
                            //Attempt to Create File
                            String outputString = outputFile.getAbsolutePath();
                            try {
                                // Creating the empty file reserves the name before the converter
                                // runs.
                                outputFile.createNewFile();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            //Start Processing
                            Intent processIntent = new Intent(getApplicationContext(), ProcessingService.class);
                            processIntent.setAction("Start Recorder Audio");
                            processIntent.putExtra("RAW_FILE", audioFile);
                            processIntent.putExtra("OUTPUT_FILE", outputString);
                            try {
                                // startForegroundService only exists from API 26. On older
                                // runtimes the NoSuchMethodError falls back to a plain
                                // startService.
                                getApplicationContext().startForegroundService(processIntent);
                            }
                            catch (NoSuchMethodError methodError) {
                                getApplicationContext().startService(processIntent);
                            }

                        }
                        // Drops the session's references to the AudioRecord and thread once the
                        // stop work is done.
                        if (recordingSession.audioRecord != null) {
                            recordingSession.audioRecord = null;
                            recordingSession.thread = null;
                        }
                        chronometer.stop();
                    }
                    // Reached even when no session exists, so a stop intent always ends the
                    // service.
                    stopSelf();
                    return START_NOT_STICKY;
            }

        }
        return START_NOT_STICKY;
    }

    //onBind
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //onDestroy
    @Override
    public void onDestroy() {
        // Matches the registration in onCreate.
        unregisterReceiver(timestampReceiver);
        super.onDestroy();
    }
    //BroadcastReceiver
    public final BroadcastReceiver timestampReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            switch (action) {
                case "Pause Recorder Foreground Service":
                    // Flag on the shared session. The timestamp cases below read it to decide
                    // whether the chronometer runs and which value is reported.
                    recordingSession.paused = true;
                    break;
                case "Resume Recorder Foreground Service":
                    recordingSession.paused = false;
                    break;
                case "Log Service Timestamp":
                    // A missing extra gives 0. The base is offset plus now: with offset -30000 at
                    // elapsedRealtime 100000, the base is 70000, so the chronometer reads 30 s
                    // elapsed.
                    timestampOffset = intent.getLongExtra("Timestamp", 0);
                    //Set Chronometer
                    try {
                        //Check whether Paused
                        if (!recordingSession.paused) {
                            chronometer.setBase(timestampOffset + SystemClock.elapsedRealtime());
                            chronometer.start();
                        }
                    }
                    catch (NullPointerException ex) {
                        //No recording session yet
                    }
                    break;
                case "Send Service Timestamp":
                    if (recordingSession != null && chronometer != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction("Sending Timestamp");
                        // setPackage keeps the reply inside this app, where LaunchActivity's
                        // non-exported receiver picks it up.
                        sendIntent.setPackage(RecorderService.this.getPackageName());
                        long timeStamp = 0;
                        // When paused, the reply is recomputed from the last offset. When running,
                        // the reply is the chronometer's base. Both are in elapsedRealtime terms.
                        if (recordingSession.paused) {
                            timeStamp = timestampOffset + SystemClock.elapsedRealtime();
                        } else {
                            timeStamp = chronometer.getBase();
                        }

                        sendIntent.putExtra("Timestamp", timeStamp);
                        sendIntent.putExtra("Recording Status", recordingSession.paused);
                        RecorderService.this.sendBroadcast(sendIntent);
                        // The chronometer stops after each reply and restarts on the next "Log
                        // Service Timestamp".
                        chronometer.stop();
                    }
                    break;
            }
        }
    };
}
