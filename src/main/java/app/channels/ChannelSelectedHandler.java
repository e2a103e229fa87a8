/*
 * Bridges a one-argument function call to channel playback on a player activity, with the
 * behaviour chosen by an integer mode fixed at construction.
 */
package app.channels;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 plays the ChannelItem it receives.
 */
public final class ChannelSelectedHandler implements Function1 {
    public final int mode;
    public final Object target;

    public ChannelSelectedHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * The target is cast to PlayerActivity, and a null channel throws from the check before
     * playChannel runs. Any mode other than 0 returns Unit and does nothing.
     */
    @Override
    public final Object invoke(Object argument) {
        Object boundTarget = this.target;
        switch (this.mode) {
            case 0: {
                ChannelItem channel = (ChannelItem) argument;
                PlayerActivity instance = PlayerActivity.activeInstance;
                Intrinsics.checkNotNullParameter(channel, "channel");
                ((PlayerActivity) boundTarget).playChannel(channel);
                return Unit.INSTANCE;
            }
        }
        return Unit.INSTANCE;
    }
}
