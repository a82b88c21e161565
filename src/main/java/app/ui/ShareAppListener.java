/*
 * Share button on the settings screen that offers a plain-text recommendation through a system
 * chooser, with a store link built from this build's application ID.
 */
package app.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.welletor.internalaudio.BuildConfig;
import com.welletor.internalaudio.UI.SettingActivity;

public final class ShareAppListener implements View.OnClickListener {
    public final SettingActivity settingActivity;

    public ShareAppListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Internal Audio Recorder");
            intent.putExtra(Intent.EXTRA_TEXT,
                    "\nLet me recommend you this application for internal or external audio recording.\n\n"
                            + "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID
                            + "\n\n");
            // The chooser makes the user pick a target each time instead of using a remembered
            // default.
            settingActivity.startActivity(Intent.createChooser(intent, "choose one"));
        } catch (Exception e) {
            // Any exception while building or starting the share is logged under SettingActivity's
            // tag, and the click is otherwise ignored.
            Log.e(SettingActivity.TAG, "Not able to Share App.");
        }
    }
}
