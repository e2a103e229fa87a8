/*
 * Wraps Media3's DefaultExtractorsFactory, forwards configuration calls to it, and after each
 * createExtractors call replaces every plain MatroskaExtractor in the returned array with a
 * TimeScaleExtractorRenderer. The transcoding flag and the subtitle parser factory are also kept
 * locally, because the replacement extractor is built here rather than by the delegate. Setters
 * return this, so calls can be chained on the wrapper.
 */
package app.channels;

import android.net.Uri;

import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.List;
import java.util.Map;

/** ExtractorsFactory que delega y sustituye el extractor Matroska por TimeScaleExtractorRenderer. */
public final class ExtractorsFactoryWrapper implements ExtractorsFactory {

    public final DefaultExtractorsFactory delegate;
    /**
     * Mirrors the last value passed to experimentalSetTextTrackTranscodingEnabled, and starts as
     * true.
     */
    public boolean enabled;
    public SubtitleParser.Factory subtitleParserFactory;

    public ExtractorsFactoryWrapper(DefaultExtractorsFactory delegate) {
        this.delegate = delegate;
        enabled = true;
        subtitleParserFactory = new DefaultSubtitleParserFactory();
    }

    @Override
    public ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int codecs) {
        synchronized (delegate) {
            delegate.experimentalSetCodecsToParseWithinGopSampleDependencies(codecs);
        }
        return this;
    }

    @Override
    public Extractor[] createExtractors() {
        Extractor[] extractors = delegate.createExtractors();

        wrapExtractors(extractors);

        return extractors;
    }

    public void wrapExtractors(Extractor[] extractors) {
        int length = extractors.length;
        for (int i = 0; i < length; i++) {
            // Uses an exact class match, so subclasses of MatroskaExtractor, including extractors
            // already replaced, are left as they are.
            if (extractors[i].getClass().equals(MatroskaExtractor.class)) {
                // flags del extractor según enabled
                int mode = enabled ? 0 : 2;
                // Overwrites the entry in the delegate's array. The flag is 0 while enabled is
                // true and 2 otherwise. Both enabled and subtitleParserFactory are read at this
                // moment, so later setter calls only affect extractors created afterwards.
                extractors[i] = new TimeScaleExtractorRenderer(subtitleParserFactory, mode);
            }
        }
    }

    @Override
    public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean enableOverride) {
        // Stored before forwarding, so the next wrapExtractors pass builds its Matroska
        // replacements with the matching flag.
        enabled = enableOverride;
        synchronized (delegate)
        {
            delegate.experimentalSetTextTrackTranscodingEnabled(enableOverride);
        }

        return this;
    }

    @Override
    public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory parserFactory) {
        // Kept here as well, because the Matroska replacements take the parser factory from this
        // field and not from the delegate.
        this.subtitleParserFactory = parserFactory;
        synchronized (delegate){
            delegate.setSubtitleParserFactory(parserFactory);
        }
        return this;
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        // Both createExtractors overloads end in wrapExtractors, so the Matroska swap applies to
        // whichever one the caller uses.
        Extractor[] extractors = delegate.createExtractors(uri, (Map) responseHeaders);

        wrapExtractors(extractors);

        return extractors;
    }
}
