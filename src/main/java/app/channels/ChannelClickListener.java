/*
 * Row click handler made by ChannelAdapter on each bind. It captures the bound item and passes it
 * to the adapter's onChannelClick callback when clicked.
 */
package app.channels;

import android.view.View;

/** Click listener for channel list rows. */
public final class ChannelClickListener implements View.OnClickListener {
    public final ChannelAdapter adapter;
    public final ChannelItem channel;

    public ChannelClickListener(ChannelAdapter adapter, ChannelItem channel) {
        this.adapter = adapter;
        this.channel = channel;
    }

    @Override public final void onClick(View v) {
        adapter.onChannelClick.invoke(channel);
    }
}
