package app.channels;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvino.app.PlayerActivity;

import controls.ControlItem;
import controls.ControlPanel;
import lang.Checks;

/** Kind 0 focuses a row of the channel list; other kinds forward an index to a control panel listener. */
public final class FocusRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;

    /**
     * Argument order is index, kind, target, which is not the field order.
     */
    public FocusRunnable(int index, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        // Kind 0 needs a PlayerActivity target. Any other kind needs a ControlItem, or the cast
        // throws.
        switch (this.kind) {
            case 0:
                RecyclerView recycler = ((PlayerActivity) this.target).channelListRecycler;
                if (recycler == null) {
                    Checks.throwUninitialized("channelListRecycler");
                    throw null;
                }
                RecyclerView.ViewHolder holder = recycler.E(this.index);
                // With no holder or no itemView for this index, nothing gets focus and the request
                // is dropped.
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        itemView.requestFocus();
                    }
                }
                return;
            default:
                ControlPanel.SelectionListener listener = ((ControlItem) this.target).adapter.owner.selectionListener;
                // With no selection listener set, the index is dropped.
                if (listener != null) {
                    listener.onSelected(this.index);
                    return;
                }
                return;
        }
    }
}
