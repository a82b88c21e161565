/*
 * Click listener that starts PlayerActivity from the MainActivity given at construction, so
 * tapping the view opens the player screen; the view argument is ignored.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.welletor.internalaudio.UI.MainActivity;
import com.welletor.internalaudio.UI.PlayerActivity;

public final class OpenPlayerListener implements View.OnClickListener {
    public final MainActivity mainActivity;

    public OpenPlayerListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        mainActivity.startActivity(new Intent(mainActivity, PlayerActivity.class));
    }
}
