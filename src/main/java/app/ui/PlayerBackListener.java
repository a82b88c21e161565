/*
 * Click listener that makes the tapped view act like the system Back key on the PlayerActivity it
 * was built with.
 */
package app.ui;

import android.view.View;

import com.welletor.internalaudio.UI.PlayerActivity;

public final class PlayerBackListener implements View.OnClickListener {
    public final PlayerActivity playerActivity;

    public PlayerBackListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public void onClick(View v) {
        playerActivity.onBackPressed();
    }
}
