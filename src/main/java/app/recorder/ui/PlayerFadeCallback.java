package app.recorder.ui;

import android.view.Window;

import com.welletor.internalaudio.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * On dismissal, whatever its cause, the player layout is set back to full opacity.
 */
public class PlayerFadeCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {
    public final Window window;

    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        window.findViewById(R.id.player_layout).setAlpha(1.0f);
    }

    public PlayerFadeCallback(Window window) {
        this.window = window;
    }
}
