/*
 * Replays a load start to media source listeners, including how many times the load has been
 * retried. The fields are fixed at construction, and accept reads the window index and period id
 * from the dispatcher, so one instance can be handed to every registered listener.
 */
package app.player.bridge;

import androidx.media3.exoplayer.source.MediaSourceEventListener;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

public final class MediaSourceStartForwarder implements Consumer {
    public final MediaSourceEventListener.EventDispatcher dispatcher;
    public final LoadEventInfo loadInfo;
    public final MediaLoadData loadData;
    public final int retryCount;

    public MediaSourceStartForwarder(MediaSourceEventListener.EventDispatcher dispatcher, LoadEventInfo loadInfo, MediaLoadData loadData, int retryCount) {
        this.dispatcher = dispatcher;
        this.loadInfo = loadInfo;
        this.loadData = loadData;
        this.retryCount = retryCount;
    }

    @Override
    public final void accept(Object listener) {
        MediaSourceEventListener sourceListener = (MediaSourceEventListener) listener;
        MediaSourceEventListener.EventDispatcher dispatcher = this.dispatcher;
        // retryCount is passed through unchanged; this class does not count retries itself.
        sourceListener.onLoadStarted(dispatcher.windowIndex, dispatcher.mediaPeriodId, this.loadInfo, this.loadData, this.retryCount);
    }
}
