package app.channels;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Callback on a ChannelItem; mode is fixed at construction. Mode 0 plays the item at once, and any
 * other mode treats it as an episode pick.
 */
public final class SelectionHandler implements Function1 {
    public final int mode;
    public final PlayerActivity activity;

    public SelectionHandler(int i, PlayerActivity activity) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        PlayerActivity playerActivity = this.activity;
        int i = this.mode;
        ChannelItem channelItem = (ChannelItem) obj;
        switch (i) {
            case 0:
                PlayerActivity instance = PlayerActivity.activeInstance;
                Intrinsics.checkNotNullParameter(channelItem, "ch");
                playerActivity.playChannel(channelItem);
                return Unit.INSTANCE;
            default:
                PlayerActivity instance2 = PlayerActivity.activeInstance;
                Intrinsics.checkNotNullParameter(channelItem, "item");
                // Ignored while pendingUiRefresh is already set or streamUrl is empty. Setting the
                // flag below makes later picks no-ops until something clears it.
                if (!playerActivity.pendingUiRefresh && channelItem.streamUrl.length() != 0) {
                    playerActivity.closeChannelOverlay();
                    String str = playerActivity.currentChannelId;
                    String str2 = channelItem.streamUrl;
                    String str3 = channelItem.channelId;
                    // Picking the item whose channelId equals currentChannelId only closes the
                    // overlay.
                    if (!Intrinsics.areEqual(str3, str)) {
                        playerActivity.pendingUiRefresh = true;
                        playerActivity.nextEpisodeUrl = str2;
                        playerActivity.nextEpisodeTitle = channelItem.channelName;
                        playerActivity.nextEpisodeStreamId = str3;
                        // Episodes with no stored start position start from 0.
                        Long l = playerActivity.episodeStartPositions.get(str3);
                        playerActivity.applyStartPosition(l != null ? l.longValue() : 0L);
                        ArrayList<ChannelItem> arrayList = playerActivity.channelEpisodeItems;
                        Iterator<ChannelItem> it = arrayList.iterator();
                        // Linear search of channelEpisodeItems by channelId; the index is -1 when
                        // the pick is absent.
                        int i2 = 0;
                        while (true) {
                            if (!it.hasNext()) {
                                i2 = -1;
                                break;
                            } else if (Intrinsics.areEqual(it.next().channelId, str3)) {
                                break;
                            } else {
                                i2++;
                            }
                        }
                        // The next-episode fields end up on the item after the pick. Example: in
                        // the list [A, B, C], picking B gives C. Picking C, the last item, or an
                        // item not in the list leaves them as applyStartPosition set them (the
                        // episode after the pick, or none).
                        ChannelItem channelItem2 = null;
                        if (i2 >= 0) {
                            int i3 = i2 + 1;
                            if (i3 < arrayList.size()) {
                                channelItem2 = arrayList.get(i3);
                            }
                        }
                        if (channelItem2 != null) {
                            playerActivity.nextEpisodeUrl = channelItem2.streamUrl;
                            playerActivity.nextEpisodeTitle = channelItem2.channelName;
                            playerActivity.nextEpisodeStreamId = channelItem2.channelId;
                            playerActivity.refreshNextEpisodeButton();
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
