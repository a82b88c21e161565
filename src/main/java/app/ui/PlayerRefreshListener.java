/*
 * Swipe-to-refresh handler for the player screen: each pull gesture asks the PlayerActivity it
 * holds to rebuild its recording list through resetList.
 */
package app.ui;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welletor.internalaudio.UI.PlayerActivity;

public final class PlayerRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final PlayerActivity playerActivity;

    public PlayerRefreshListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public void onRefresh() {
        playerActivity.resetList();
    }
}
