package app.recorder.ui;

import android.view.Window;

import com.welletor.internalaudio.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * On every callback event, whatever its type, the player layout is set back to full opacity.
 */
public class PlayerFadeCallback extends BaseTransientBottomBar.f {
    public final Window window;

    @Override
    public void a(Object obj, int event) {
        Snackbar snackbar = (Snackbar) obj;
        window.findViewById(R.id.player_layout).setAlpha(1.0f);
    }

    public PlayerFadeCallback(Window window) {
        this.window = window;
    }
}
