/*
 * Checks the launch path. Saved settings are written to the "DEFAULT" preferences before
 * LaunchActivity starts. The test then asserts that the RecorderUtils statics took those values
 * and that the next started activity is MainActivity. Finally, MainActivity is built from that
 * intent and must inflate its main views. The test depends on AppTestBase resetting the statics
 * beforehand.
 */
package com.welletor.internalaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.recorder.ui.RecorderUtils;

import com.welletor.internalaudio.UI.LaunchActivity;
import com.welletor.internalaudio.UI.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The launcher starts LaunchActivity, which loads the saved settings and opens MainActivity. */
public class LaunchTest extends AppTestBase {
    @Test
    public void launchLoadsSavedSettingsAndOpensMainScreen() {
        // Each stored value differs from the defaults AppTestBase sets (true, true and 2,4,0,0).
        // Each assertion below therefore shows a value that was loaded rather than left in place.
        app.getSharedPreferences("DEFAULT", Context.MODE_PRIVATE).edit()
                .putBoolean("Recorder Preferences", false).putBoolean("Recorder Converter", false)
                .putString("Recorder Output Settings", "3,5,1,1,").commit();

        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        assertFalse(RecorderUtils.internalCaptureEnabled);
        assertFalse(RecorderUtils.autoSaveEnabled);
        // The trailing comma in "3,5,1,1," still yields exactly four slots.
        assertEquals("[3, 5, 1, 1]", Arrays.toString(RecorderUtils.defaultSelections));
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the intent LaunchActivity sent, so it starts with whatever
        // extras that intent carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        for (int id : new int[]{R.id.top_action_bar, R.id.visualizer, R.id.recording_timer, R.id.record_button,
                R.id.saved_button, R.id.all_file, R.id.setting_button, R.id.BottomAdView}) {
            assertNotNull(main.findViewById(id));
        }
    }
}
