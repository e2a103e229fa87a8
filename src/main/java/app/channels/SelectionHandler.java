/*
 * Callback that receives a picked ChannelItem: mode 0 plays it as a channel, and other modes treat
 * it as an episode pick. The episode path ignores picks while pendingUiRefresh is set or when the
 * item's streamUrl is empty, then closes the channel overlay. For an item different from the
 * current one, it stores the item in the next-episode fields, calls playNextEpisode with a
 * remembered start position, and then points those fields at the item after it in
 * channelEpisodeItems.
 */
package app.channels;

import com.velvino.app.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;

public final class SelectionHandler implements Function1 {
    public final int mode;
    public final PlayerActivity activity;

    public SelectionHandler(int mode, PlayerActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object selected) {
        PlayerActivity playerActivity = this.activity;
        int handlerMode = this.mode;
        ChannelItem channelItem = (ChannelItem) selected;
        switch (handlerMode) {
            case 0:
                PlayerActivity instance = PlayerActivity.activeInstance;
                Intrinsics.checkNotNullParameter(channelItem, "ch");
                playerActivity.playChannel(channelItem);
                return Unit.INSTANCE;
            default:
                PlayerActivity instance2 = PlayerActivity.activeInstance;
                Intrinsics.checkNotNullParameter(channelItem, "item");
                // pendingUiRefresh is set below before playback starts, so while it stays set any
                // further pick is dropped without closing the overlay.
                if (!playerActivity.pendingUiRefresh && channelItem.streamUrl.length() != 0) {
                    playerActivity.closeChannelOverlay();
                    String currentChannelId = playerActivity.currentChannelId;
                    String streamUrl = channelItem.streamUrl;
                    String pickedChannelId = channelItem.channelId;
                    // Picking the item whose channelId equals currentChannelId only closes the
                    // overlay.
                    if (!Intrinsics.areEqual(pickedChannelId, currentChannelId)) {
                        playerActivity.pendingUiRefresh = true;
                        // The picked item is written into the next-episode fields before
                        // playNextEpisode runs, so that call plays the pick itself.
                        playerActivity.nextEpisodeUrl = streamUrl;
                        playerActivity.nextEpisodeTitle = channelItem.channelName;
                        playerActivity.nextEpisodeStreamId = pickedChannelId;
                        // episodeStartPositions maps a channelId to a start position; an id with
                        // no entry starts at 0.
                        Long startPosition = playerActivity.episodeStartPositions.get(pickedChannelId);
                        playerActivity.playNextEpisode(startPosition != null ? startPosition.longValue() : 0L);
                        ArrayList<ChannelItem> episodes = playerActivity.channelEpisodeItems;
                        Iterator<ChannelItem> it = episodes.iterator();
                        // A linear search finds the first item with the same channelId. Example: a
                        // match at the third item gives 2, and no match gives -1.
                        int pickedIndex = 0;
                        while (true) {
                            if (!it.hasNext()) {
                                pickedIndex = -1;
                                break;
                            } else if (Intrinsics.areEqual(it.next().channelId, pickedChannelId)) {
                                break;
                            } else {
                                pickedIndex++;
                            }
                        }
                        // The next-episode fields end up on the item after the pick. Example: in
                        // the list [A, B, C], picking B gives C. Picking C, the last item, or an
                        // item not in the list leaves them as playNextEpisode set them (the
                        // episode after the pick, or none).
                        ChannelItem nextEpisode = null;
                        if (pickedIndex >= 0) {
                            int nextIndex = pickedIndex + 1;
                            if (nextIndex < episodes.size()) {
                                nextEpisode = episodes.get(nextIndex);
                            }
                        }
                        if (nextEpisode != null) {
                            playerActivity.nextEpisodeUrl = nextEpisode.streamUrl;
                            playerActivity.nextEpisodeTitle = nextEpisode.channelName;
                            playerActivity.nextEpisodeStreamId = nextEpisode.channelId;
                            // The button is refreshed only when this method changed the fields to
                            // a following item.
                            playerActivity.refreshNextEpisodeButton();
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
