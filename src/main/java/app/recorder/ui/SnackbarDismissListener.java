package app.recorder.ui;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Click handler bound to one Snackbar. Every click dismisses it.
 */
public class SnackbarDismissListener implements View.OnClickListener {

    public final Snackbar snackbar;

    @Override
    public void onClick(View v) {
        snackbar.dismiss();
    }

    public SnackbarDismissListener(Snackbar snackbar) {
        this.snackbar = snackbar;
    }
}
