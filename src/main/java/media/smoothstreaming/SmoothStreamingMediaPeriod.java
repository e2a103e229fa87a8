/*
 * Implements a media3 MediaPeriod for a SmoothStreaming manifest. The constructor turns each
 * stream element into a TrackGroup, and selectTracks builds one ChunkSampleStream per newly
 * selected group, using a chunk source from the factory. The live streams are held in
 * sampleStreams and in a CompositeSequenceableLoader over them, and both are rebuilt on every
 * selection. Discard and seek calls loop over the streams, while loading and buffering queries go
 * through the composite loader. Sample streams report back through onContinueLoadingRequested,
 * which uses the callback stored in prepare, so prepare must run before loading starts.
 */
package media.smoothstreaming;

import helpers.MultiFunction;

import androidx.media3.exoplayer.source.CompositeSequenceableLoader;
import androidx.media3.exoplayer.source.TrackGroupArray;

import androidx.media3.exoplayer.trackselection.ExoTrackSelection;

import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoaderErrorThrower;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.SequenceableLoader;

import androidx.media3.exoplayer.source.chunk.ChunkSampleStream;

import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource;
import androidx.media3.exoplayer.smoothstreaming.SsChunkSource;
import androidx.media3.exoplayer.smoothstreaming.manifest.SsManifest;

import androidx.media3.common.TrackGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import androidx.media3.datasource.TransferListener;

import androidx.media3.exoplayer.analytics.PlayerId;

import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;

public final class SmoothStreamingMediaPeriod implements MediaPeriod, SequenceableLoader.Callback {

	public final PlayerId playerId;
	public final DefaultSsChunkSource.Factory chunkSourceFactory;
    public final TransferListener transferListener;
    public final LoaderErrorThrower loaderErrorThrower;
    public final DrmSessionManager drmSessionManager;
    public final DrmSessionEventListener.EventDispatcher drmEventDispatcher;
    public final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    public final MediaSourceEventListener.EventDispatcher mediaSourceEventDispatcher;
    public final Allocator allocator;
    public final TrackGroupArray trackGroups;
    /**
     * Starts empty and is replaced on each selectTracks call.
     */
    public ChunkSampleStream<SsChunkSource>[] sampleStreams;
    /**
     * An empty composite before any selection, so loading queries work on a fresh period.
     */
    public CompositeSequenceableLoader compositeLoader;
	public MediaPeriod.Callback callback;
	public SsManifest manifest;

	public SmoothStreamingMediaPeriod(SsManifest manifest, DefaultSsChunkSource.Factory chunkSourceFactory, TransferListener transferListener, PlayerId playerId,
    	    DrmSessionManager drmSessionManager, DrmSessionEventListener.EventDispatcher drmEventDispatcher, LoadErrorHandlingPolicy loadErrorHandlingPolicy,
    	    MediaSourceEventListener.EventDispatcher mediaSourceEventDispatcher, LoaderErrorThrower loaderErrorThrower,
    	    Allocator bufferAllocator) {
		this.manifest = manifest;
		this.chunkSourceFactory = chunkSourceFactory;
	    this.transferListener = transferListener;
	    this.loaderErrorThrower = loaderErrorThrower;
	    this.drmSessionManager = drmSessionManager;
	    this.drmEventDispatcher = drmEventDispatcher;
	    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
	    this.mediaSourceEventDispatcher = mediaSourceEventDispatcher;
	    this.allocator = bufferAllocator;
	    this.playerId = playerId;

	    // One group per stream element, in manifest order, which lets selectTracks map a group's
	    // index straight back to the stream element at that index.
	    TrackGroup[] trackGroupArray = new TrackGroup[manifest.streamElements.length];
	    for (int i = 0; i < trackGroupArray.length; i++) {
	        Format[] manifestFormats = manifest.streamElements[i].formats;
	        Format[] exposedFormats = new Format[manifestFormats.length];
	        for (int j = 0; j < manifestFormats.length; j++) {
	            Format manifestFormat = manifestFormats[j];
	            Format.Builder formatBuilder = manifestFormat.buildUpon();
	            // Each exposed format takes the crypto type the DRM session manager reports for
	            // it.
	            formatBuilder.setCryptoType(drmSessionManager.getCryptoType(manifestFormat));
	            manifestFormat = formatBuilder.build();

	            // Formats whose subtitles are parsed during extraction are exposed as cue tracks.
	            manifestFormat = chunkSourceFactory.getOutputTextFormat(manifestFormat);
	            exposedFormats[j] = manifestFormat;
	        }
	        // The group id is the element index as text; for example, element 2 gets "2".
	        trackGroupArray[i] = new TrackGroup(Integer.toString(i), exposedFormats);
	    }
	    trackGroups = new TrackGroupArray(trackGroupArray);
	    sampleStreams = new ChunkSampleStream[0];
	    compositeLoader = new CompositeSequenceableLoader(ImmutableList.of(), ImmutableList.of());
	}

    @Override
    public void prepare(MediaPeriod.Callback callback, long positionUs) {
        this.callback = callback;
        callback.onPrepared(this);
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
    	loaderErrorThrower.maybeThrowError();
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    /**
     * Each slot gets two checks. An existing stream is kept, with its chunk source updated, only
     * when its selection is non-null and retaining is allowed; otherwise it is released and the
     * slot cleared. An empty slot with a selection then gets a new stream and its reset flag set.
     * Example: slot 0 kept, slot 1 released with a null selection stays empty, slot 2 empty with a
     * selection gets a new stream. Reset flags of other slots are left untouched, and the position
     * is returned unchanged.
     */
    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
            boolean[] streamResetFlags, long positionUs) {
        ArrayList<ChunkSampleStream<SsChunkSource>> selectedStreams = new ArrayList<>();
        for (int i = 0; i < selections.length; i++) {
        	if(streams[i] != null) {
        		@SuppressWarnings("unchecked")
        		ChunkSampleStream<SsChunkSource> stream = (ChunkSampleStream<SsChunkSource>) streams[i];
        		ExoTrackSelection selection = selections[i];
        		// A stream that may not be retained is released even if its selection is non-null;
        		// the check below then builds a replacement for that slot.
        		if (selection != null && mayRetainStreamFlags[i]) {
        			stream.getChunkSource().updateTrackSelection(selection);
        			selectedStreams.add(stream);
        		} else {
        			stream.release(null);
        			streams[i] = null;
        		}
        	}

            if (streams[i] == null) {
            	ExoTrackSelection selection = selections[i];
                if (selection != null) {
        			TrackGroup trackGroup = selection.getTrackGroup();
        			int trackGroupIndex = trackGroups.indexOf(trackGroup);
        			SsManifest manifest = this.manifest;
        			DefaultSsChunkSource.Factory chunkSourceFactory = this.chunkSourceFactory;
        			TransferListener transferListener = this.transferListener;
        			LoaderErrorThrower loaderErrorThrower = this.loaderErrorThrower;
                    SsChunkSource chunkSource = chunkSourceFactory.createChunkSource(loaderErrorThrower, manifest, trackGroupIndex,
                            selection, transferListener, null);

                    int trackType = this.manifest.streamElements[trackGroupIndex].type;
					MediaSourceEventListener.EventDispatcher mediaSourceEventDispatcher = this.mediaSourceEventDispatcher;
					DrmSessionEventListener.EventDispatcher drmEventDispatcher = this.drmEventDispatcher;
					LoadErrorHandlingPolicy loadErrorHandlingPolicy = this.loadErrorHandlingPolicy;
					Allocator bufferAllocator = this.allocator;
					DrmSessionManager drmSessionManager = this.drmSessionManager;
					// The stream's callback is this period, so its continue-loading requests
					// arrive at onContinueLoadingRequested.
					ChunkSampleStream<SsChunkSource> sampleStream = new ChunkSampleStream<SsChunkSource>(trackType, null, null, chunkSource, this,
                            bufferAllocator, positionUs, drmSessionManager, drmEventDispatcher,
                            loadErrorHandlingPolicy, mediaSourceEventDispatcher,false, null);
                    selectedStreams.add(sampleStream);
                    streams[i] = sampleStream;
                    streamResetFlags[i] = true;
                }
            }
        }
        // Construct the arrays.
        sampleStreams = new ChunkSampleStream[selectedStreams.size()];
        selectedStreams.toArray(sampleStreams);
        // Lists.transform returns a lazy view, so the function runs whenever an element of the
        // list is read.
        List loaderTrackTypes = Lists.transform(selectedStreams, new MultiFunction(2));
        compositeLoader = new CompositeSequenceableLoader(selectedStreams, loaderTrackTypes);
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        for (ChunkSampleStream<SsChunkSource> sampleStream : sampleStreams) {
        	sampleStream.discardBuffer(positionUs, toKeyframe);
        }
    }

    @Override
    public long readDiscontinuity() {
        // Returns the media3 unset time value, which MediaPeriod callers read as no pending
        // discontinuity.
        return -9223372036854775807L;
    }

    @Override
    public long seekToUs(long positionUs) {
    	for (ChunkSampleStream<SsChunkSource> sampleStream : sampleStreams) {
    		sampleStream.seekToUs(positionUs);
		}

        return positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        // The first video stream decides the adjusted position; with no video stream, for example
        // audio only, the requested position is returned as is.
        for (ChunkSampleStream<SsChunkSource> sampleStream : sampleStreams) {
            // Track type 2 is video.
            if (sampleStream.primaryTrackType == 2) {
            	return sampleStream.getChunkSource().getAdjustedSeekPositionUs(positionUs, seekParameters);
            }
        }
        return positionUs;
    }

    @Override
    public boolean isLoading() {
        // Answers reflect the streams of the latest selection, since the composite is replaced in
        // selectTracks.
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
    public boolean continueLoading(LoadingInfo loadingInfo) {
        // Loading is driven through the composite, which decides which of its streams to continue.
        return compositeLoader.continueLoading(loadingInfo);
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
    	compositeLoader.reevaluateBuffer(positionUs);
    }

    @Override
    public void onContinueLoadingRequested(SequenceableLoader source) {
        callback.onContinueLoadingRequested(this);
    }

}
