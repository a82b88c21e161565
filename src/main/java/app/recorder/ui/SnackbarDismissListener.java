package app.recorder.ui;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Click handler bound to one Snackbar. Every click forwards b(3) to it.
 */
public class SnackbarDismissListener implements View.OnClickListener {

    public final Snackbar snackbar;

    @Override
    public void onClick(View v) {
        snackbar.b(3);
    }

    public SnackbarDismissListener(Snackbar snackbar) {
        this.snackbar = snackbar;
    }
}
