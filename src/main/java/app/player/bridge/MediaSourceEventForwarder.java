/*
 * Replays a finished load to media source listeners. The three untyped fields hold, in order, the
 * event dispatcher, the load event info and the media load data, and accept casts them back before
 * calling onLoadCompleted.
 */
package app.player.bridge;

import androidx.media3.exoplayer.source.MediaSourceEventListener;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

public final class MediaSourceEventForwarder implements Consumer {
    public final Object first;
    public final Object second;
    public final Object third;

    public MediaSourceEventForwarder(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void accept(Object listener) {
        MediaSourceEventListener sourceListener = (MediaSourceEventListener) listener;
        // Passing values of other types to the constructor compiles, but the first accept then
        // throws ClassCastException here.
        MediaSourceEventListener.EventDispatcher dispatcher = (MediaSourceEventListener.EventDispatcher) this.first;
        sourceListener.onLoadCompleted(dispatcher.windowIndex, dispatcher.mediaPeriodId, (LoadEventInfo) this.second, (MediaLoadData) this.third);
    }
}
