/*
 * Replays one recorded load failure to a media source listener. The constructor captures the
 * dispatcher, load details, error and cancel flag. accept reads the window index and period id
 * from the dispatcher when it runs, so every listener handed to it gets the same onLoadError
 * arguments.
 */
package app.player.bridge;

import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

public final class MediaSourceErrorForwarder implements Consumer {
    public final MediaSourceEventListener.EventDispatcher dispatcher;
    public final LoadEventInfo loadInfo;
    public final MediaLoadData loadData;
    public final IOException error;
    public final boolean wasCanceled;

    public MediaSourceErrorForwarder(MediaSourceEventListener.EventDispatcher dispatcher, LoadEventInfo loadInfo, MediaLoadData loadData, IOException error, boolean wasCanceled) {
        this.dispatcher = dispatcher;
        this.loadInfo = loadInfo;
        this.loadData = loadData;
        this.error = error;
        this.wasCanceled = wasCanceled;
    }

    @Override
    public final void accept(Object listener) {
        MediaSourceEventListener sourceListener = (MediaSourceEventListener) listener;
        MediaSourceEventListener.EventDispatcher dispatcher = this.dispatcher;
        // The argument must be a MediaSourceEventListener; anything else fails the cast before any
        // callback runs.
        sourceListener.onLoadError(dispatcher.windowIndex, dispatcher.mediaPeriodId, this.loadInfo, this.loadData, this.error, this.wasCanceled);
    }
}
