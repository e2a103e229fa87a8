/*
 * Card click handler made by ChannelAdapter on each bind. Like the row listener, it hands the
 * captured item to onChannelClick, so both looks report clicks the same way.
 */
package app.channels;

import android.view.View;

/** Click listener for featured card. */
public final class ChannelSelectListener implements View.OnClickListener {
    public final ChannelAdapter adapter;
    public final ChannelItem channel;

    public ChannelSelectListener(ChannelAdapter adapter, ChannelItem channel) {
        this.adapter = adapter;
        this.channel = channel;
    }

    @Override public final void onClick(View v) {
        adapter.onChannelClick.invoke(channel);
    }
}
