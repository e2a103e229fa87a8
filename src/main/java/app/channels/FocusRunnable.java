/*
 * Posted task that, for kind 0, moves focus to the channel list row at index in the given
 * PlayerActivity; any other kind returns without doing anything.
 */
package app.channels;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvino.app.PlayerActivity;

import kotlin.jvm.internal.Intrinsics;

/** Kind 0 focuses a row of the channel list; other kinds do nothing. */
public final class FocusRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int index;

    public FocusRunnable(int index, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        // Kind 0 needs a PlayerActivity target.
        switch (this.kind) {
            case 0:
                // Throws if the activity's recycler has not been set yet.
                RecyclerView recycler = ((PlayerActivity) this.target).channelListRecycler;
                if (recycler == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("channelListRecycler");
                    throw null;
                }
                // Null when that position has no laid-out view, for example while it is scrolled
                // off screen. Focus is then left unchanged.
                RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(this.index);
                if (holder != null) {
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        itemView.requestFocus();
                    }
                }
                return;
        }
    }
}
