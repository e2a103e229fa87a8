package media.smoothstreaming;

import helpers.MultiFunction;

import app.player.bridge.CompositeLoader;
import app.player.bridge.TrackGroupList;

import selection.StreamSelection;

import upstream.BufferAllocator;
import upstream.ErrorThrower;
import upstream.LoadErrorPolicy;

import collect.ListTransforms;
import collect.RegularList;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.drm.c_2;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.SequenceableLoader;

import chunk.ChunkStream;

import manifest.StreamManifest;

import mediacommon.MimeTypeUtil;
import mediacommon.StreamTrackGroup;

import subtitles.SubtitleParserFactory;

import java.util.AbstractList;
import java.util.ArrayList;

import datasource.DataReader;
import datasource.TransferObserver;

import playback.PlaybackContext;

import seeking.SeekSettings;

/**
 * Media period for one manifest. It exposes one track group per stream element and builds a chunk
 * stream for each selected track. Loading is handed to a composite loader over the current
 * streams.
 */
public final class SmoothStreamingMediaPeriod implements MediaPeriod, SequenceableLoader.Callback {

	public final PlaybackContext playerId;
	public final androidx.media3.exoplayer.smoothstreaming.a_2.a_3 chunkSourceFactory;
    public final TransferObserver allocator;
    public final ErrorThrower loaderErrorThrower;
    public final c_2 drmSessionManager;
    public final androidx.media3.exoplayer.drm.b_2.a_2 drmEventDispatcher;
    public final LoadErrorPolicy loadErrorHandlingPolicy;
    public final androidx.media3.exoplayer.source.i_2.a_2 mediaSourceEventDispatcher;
    public final BufferAllocator analyticsCollector;
    public final TrackGroupList trackGroups;
    public ChunkStream<SmoothChunkSource>[] sampleStreams;
    public CompositeLoader compositeLoader;
	public MediaPeriod.Callback callback;
	public StreamManifest manifest;

	public SmoothStreamingMediaPeriod(StreamManifest manifest, androidx.media3.exoplayer.smoothstreaming.a_2.a_3 chunkSourceFactory, TransferObserver allocator, PlaybackContext playerId,
    	    c_2 drmSessionManager, androidx.media3.exoplayer.drm.b_2.a_2 drmEventDispatcher, LoadErrorPolicy loadErrorHandlingPolicy,
    	    androidx.media3.exoplayer.source.i_2.a_2 mediaSourceEventDispatcher, ErrorThrower loaderErrorThrower,
    	    BufferAllocator analyticsCollector) {
		this.manifest = manifest;
		this.chunkSourceFactory = chunkSourceFactory;
	    this.allocator = allocator;
	    this.loaderErrorThrower = loaderErrorThrower;
	    this.drmSessionManager = drmSessionManager;
	    this.drmEventDispatcher = drmEventDispatcher;
	    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
	    this.mediaSourceEventDispatcher = mediaSourceEventDispatcher;
	    this.analyticsCollector = analyticsCollector;
	    this.playerId = playerId;

	    // Track group i always matches manifest.streamElements[i]. selectTracks relies on this to
	    // find a stream element's type from a group index.
	    StreamTrackGroup[] trackGroupArray = new StreamTrackGroup[manifest.streamElements.length];
	    for (int i = 0; i < trackGroupArray.length; i++) {
	        Format[] manifestFormats = manifest.streamElements[i].formats;
	        Format[] exposedFormats = new Format[manifestFormats.length];
	        for (int j = 0; j < manifestFormats.length; j++) {
	            Format manifestFormat = manifestFormats[j];
	            // Every manifest format is rebuilt with a value from drmSessionManager before it
	            // is exposed, so exposed formats are new objects rather than the manifest's own.
	            Format.Builder format = manifestFormat.buildUpon();
	            format.N = drmSessionManager.c(manifestFormat);
	            manifestFormat = new Format(format);

	            // Formats whose subtitles are parsed during extraction are exposed as cue tracks.
	            if (chunkSourceFactory.c && chunkSourceFactory.b.supportsFormat(manifestFormat)) {
	                format = manifestFormat.buildUpon();
	                format.m = MimeTypeUtil.normalize("application/x-media3-cues");
	                format.K = chunkSourceFactory.b.getCueReplacementBehavior(manifestFormat);
	                format.j = manifestFormat.n + (manifestFormat.k != null ? " " + manifestFormat.k : "");
	                format.r = Long.MAX_VALUE;
	                manifestFormat = new Format(format);
	            }
	            exposedFormats[j] = manifestFormat;
	        }
	        // Group ids are the element index as text, so the third stream element becomes group
	        // "2".
	        trackGroupArray[i] = new StreamTrackGroup(Integer.toString(i), exposedFormats);
	    }
	    trackGroups = new TrackGroupList(trackGroupArray);
	    // Until tracks are selected there are no streams, and the loader wraps empty lists.
	    sampleStreams = new ChunkStream[0];
	    compositeLoader = new CompositeLoader(RegularList.EMPTY, RegularList.EMPTY);
	}

    @Override
    public void prepare(MediaPeriod.Callback callback, long positionUs) {
        // Track groups already exist after construction, so preparation completes at once inside
        // this call.
        this.callback = callback;
        callback.onPrepared(this);
    }

    @Override
    public void maybeThrowPrepareError() {
    	loaderErrorThrower.maybeThrowError();
    }

    @Override
    public TrackGroupList getTrackGroups() {
        return trackGroups;
    }

    @Override
    public long selectTracks(StreamSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
            boolean[] streamResetFlags, long positionUs) {
        // Gathers every stream kept or created in this call. It becomes the new sampleStreams, so
        // any stream left out is no longer discarded, sought or loaded.
        ArrayList<ChunkStream<SmoothChunkSource>> trackEmsgHandlerBySampleStream = new ArrayList<>();
        for (int i = 0; i < selections.length; i++) {
        	if(streams[i] != null) {
        		@SuppressWarnings("unchecked")
        		ChunkStream<SmoothChunkSource> stream = (ChunkStream<SmoothChunkSource>) streams[i];
        		StreamSelection selection = selections[i];
        		// A stream is kept only when its slot still has a selection and may be retained.
        		// Otherwise it is released and the slot is cleared, so a fresh stream is built for
        		// it below.
        		if (selection != null && mayRetainStreamFlags[i]) {
        			stream.chunkSource.updateTrackSelection(selection);
        			trackEmsgHandlerBySampleStream.add(stream);
        		} else {
        			stream.release(null);
        			streams[i] = null;
        		}
        	}

            // This runs for slots that were empty and for slots just cleared above.
            if (streams[i] == null) {
            	StreamSelection selection = selections[i];
                if (selection != null) {
        			StreamTrackGroup trackGroup = selection.getTrackGroup();
        			int trackGroupIndex = trackGroups.indexOf(trackGroup);
        			StreamManifest manifest = this.manifest;
        			androidx.media3.exoplayer.smoothstreaming.a_2.a_3 chunkSourceFactory = this.chunkSourceFactory;
        			// Each new stream gets its own data reader. The transfer listener is attached
        			// only when one was supplied.
        			DataReader dataSource = chunkSourceFactory.a.createReader();
        			TransferObserver allocator = this.allocator;
        			if(allocator != null) {
        				dataSource.addTransferListener(allocator);
        			}
        			SubtitleParserFactory cueFactory = chunkSourceFactory.b;
        			boolean alwaysUseDecoders = chunkSourceFactory.c;
        			ErrorThrower loaderErrorThrower = this.loaderErrorThrower;
                    androidx.media3.exoplayer.smoothstreaming.a_2 chunkSource = new androidx.media3.exoplayer.smoothstreaming.a_2(loaderErrorThrower, manifest, trackGroupIndex,
                            selection, dataSource, cueFactory, alwaysUseDecoders);

                    int trackType = this.manifest.streamElements[trackGroupIndex].type;
					androidx.media3.exoplayer.source.i_2.a_2 mediaSourceEventDispatcher = this.mediaSourceEventDispatcher;
					androidx.media3.exoplayer.drm.b_2.a_2 drmEventDispatcher = this.drmEventDispatcher;
					LoadErrorPolicy loadErrorHandlingPolicy = this.loadErrorHandlingPolicy;
					BufferAllocator analyticsCollector = this.analyticsCollector;
					c_2 drmSessionManager = this.drmSessionManager;
					ChunkStream<SmoothChunkSource> sampleStream = new ChunkStream<SmoothChunkSource>(trackType, null, null, chunkSource, this,
                            analyticsCollector, positionUs, drmSessionManager, drmEventDispatcher,
                            loadErrorHandlingPolicy, mediaSourceEventDispatcher,false, null);
                    trackEmsgHandlerBySampleStream.add(sampleStream);
                    streams[i] = sampleStream;
                    // Only newly created streams are flagged as reset. Retained streams keep their
                    // flag untouched.
                    streamResetFlags[i] = true;
                }
            }
        }
        // Construct the arrays.
        sampleStreams = new ChunkStream[trackEmsgHandlerBySampleStream.size()];
        trackEmsgHandlerBySampleStream.toArray(sampleStreams);
        AbstractList copy2 = ListTransforms.transform(trackEmsgHandlerBySampleStream, new MultiFunction(2));
        compositeLoader = new CompositeLoader(trackEmsgHandlerBySampleStream, copy2);
        // The requested position is always returned unchanged.
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        for (ChunkStream<SmoothChunkSource> sampleStream : sampleStreams) {
        	sampleStream.discardBuffer(positionUs, toKeyframe);
        }
    }

    /**
     * This always returns the same fixed value and does not depend on any state.
     */
    @Override
    public long readDiscontinuity() {
        return -9223372036854775807L;
    }

    @Override
    public long seekToUs(long positionUs) {
    	for (ChunkStream<SmoothChunkSource> sampleStream : sampleStreams) {
    		sampleStream.seekToUs(positionUs);
		}

        return positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekSettings seekParameters) {
        // The first video stream alone decides the adjusted position. With no video stream, the
        // position passes through unchanged.
        for (ChunkStream<SmoothChunkSource> sampleStream : sampleStreams) {
            // Track type 2 is video.
            if (sampleStream.primaryTrackType == 2) {
            	return sampleStream.chunkSource.getAdjustedSeekPositionUs(positionUs, seekParameters);
            }
        }
        return positionUs;
    }

    @Override
    public boolean isLoading() {
        return compositeLoader.isLoading();
    }

    @Override
    public long getNextLoadPositionUs() {
        return compositeLoader.getNextLoadPositionUs();
    }

    @Override
    public long getBufferedPositionUs() {
    	return compositeLoader.getBufferedPositionUs();
    }

    @Override
    public boolean continueLoading(androidx.media3.exoplayer.f_2 loadingInfo) {
        return compositeLoader.continueLoading(loadingInfo);
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
    	compositeLoader.reevaluateBuffer(positionUs);
    }

    @Override
    public void onContinueLoadingRequested(SequenceableLoader source) {
        // Forwards requests from any child stream as coming from this period. callback is set only
        // in prepare, so this must not run before prepare.
        callback.onContinueLoadingRequested(this);
    }

}
