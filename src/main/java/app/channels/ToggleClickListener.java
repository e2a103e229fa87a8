/*
 * Click listener for the channel list panel: mode 0 hides it on every click, and other modes
 * toggle it.
 */
package app.channels;

import android.view.View;

import com.velvino.app.PlayerActivity;

public final class ToggleClickListener implements View.OnClickListener {
    public final int mode;
    public final PlayerActivity activity;

    public ToggleClickListener(int mode, PlayerActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity playerActivity = this.activity;
        switch (mode) {
            case 0:
                PlayerActivity instance = PlayerActivity.activeInstance;
                playerActivity.hideChannelList();
                return;
            default:
                PlayerActivity instance2 = PlayerActivity.activeInstance;
                // channelPanelOpen is read at click time, so each click flips the panel from its
                // current state; PlayerUiUpdater attaches this mode to the channels button.
                if (playerActivity.channelPanelOpen) {
                    playerActivity.hideChannelList();
                } else {
                    playerActivity.showChannelList();
                }
                return;
        }
    }
}
