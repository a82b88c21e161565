package com.welletor.internalaudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.PrefsHolder;
import app.recorder.config.EncoderConfig;
import app.recorder.ui.RecorderUtils;

import com.welletor.internalaudio.Services.RecorderService;
import com.welletor.internalaudio.UI.MainActivity;
import com.welletor.internalaudio.UI.PlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.time.Duration;

/** Resets the app's static state between tests and holds the helpers the job tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ServiceController<RecorderService> recorder;
    protected RecorderService service;

    @Before
    public void resetAppState() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        // AndroidX keeps the first Application it is given; each test has a new one.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        PrefsHolder.instance = null;
        // MainActivity's night mode outlives the test; each test is a first start.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        RecorderUtils.defaultSelections = new int[]{2, 4, 0, 0};
        RecorderUtils.autoSaveEnabled = true;
        RecorderUtils.internalCaptureEnabled = true;
        EncoderConfig.cancelled = false;
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // The host's microphone: every read gives 1024 samples of 0x1234.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                Arrays.fill(samples, offset, offset + size, (short) 0x1234);
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void stopCapture() {
        if (service != null && service.recordingSession != null) service.recordingSession.recording = false;
    }

    /** Microphone mode: the record button starts RecorderService, run here as the host runs it. */
    protected RecorderService startMicRecording(MainActivity main) {
        RecorderUtils.internalCaptureEnabled = false;
        main.findViewById(R.id.record_button).performClick();
        recorder = Robolectric.buildService(RecorderService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        service = recorder.get();
        setRunningServices(RecorderService.class);
        return service;
    }

    protected MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The host's running-services list, as ActivityManager reports it. */
    protected void setRunningServices(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** The next service start request for that class, skipping others. */
    protected Intent nextStarted(Class<?> service) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        throw new AssertionError("no start of " + service.getSimpleName());
    }

    /** PlayerActivity once its folder scan has come back to the UI thread. */
    protected PlayerActivity startPlayer() throws InterruptedException {
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        waitFor(() -> player.findViewById(R.id.switchPlayer).isClickable());
        return player;
    }

    /** The list's rows as laid out on screen. */
    protected static RecyclerView.ViewHolder row(PlayerActivity player, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = player.findViewById(R.id.my_records_recyclerview);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Lets other threads work and the main looper deliver what they post, until done or 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
