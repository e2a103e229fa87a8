/*
 * Raises a compact row to elevation 8 while it has focus and drops it back to 0 when focus leaves,
 * so the focused row casts a shadow above its neighbours. ChannelAdapter attaches a new listener
 * on each bind.
 */
package app.channels;

import android.view.View;

/** Elevates a row when focused (TV remote navigation). */
public final class FocusElevationListener implements View.OnFocusChangeListener {
    public final ChannelAdapter adapter;
    public final ChannelAdapter.ChannelRowHolder holder;

    public FocusElevationListener(ChannelAdapter adapter, int pos, ChannelAdapter.ChannelRowHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override public final void onFocusChange(View v, boolean hasFocus) {
        adapter.getClass();
        if (hasFocus) {
            holder.rowView.setElevation(8f);
        } else {
            holder.rowView.setElevation(0f);
        }
    }
}
