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

    public ChannelSelectedHandler(int i, Object obj) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        Object obj2 = this.target;
        switch (this.mode) {
            case 0: {
                ChannelItem channel = (ChannelItem) obj;
                PlayerActivity instance = PlayerActivity.activeInstance;
                Intrinsics.checkNotNullParameter(channel, "channel");
                ((PlayerActivity) obj2).playChannel(channel);
                return Unit.INSTANCE;
            }
        }
        return Unit.INSTANCE;
    }
}
