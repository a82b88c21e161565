/*
 * Click listener that starts SettingActivity from the MainActivity given at construction, so
 * tapping the view opens the settings screen; the view argument is ignored.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.welletor.internalaudio.UI.MainActivity;
import com.welletor.internalaudio.UI.SettingActivity;

public final class OpenSettingListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    public OpenSettingListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        mainActivity.startActivity(new Intent(mainActivity, SettingActivity.class));
    }
}
