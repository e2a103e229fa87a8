package app.channels;

import android.net.Uri;

import java.util.List;
import java.util.Map;

/** ExtractorsFactory que delega y sustituye el extractor Matroska por TimeScaleExtractorRenderer. */
public final class ExtractorsFactoryWrapper implements L0.s_2 {

    public final L0.l_2 delegate;
    public boolean enabled;
    public i1.e_2 adjuster;

    public ExtractorsFactoryWrapper(L0.l_2 delegate) {
        this.delegate = delegate;
        enabled = true;
        adjuster = new i1.e_2();
    }

    @Override
    public void d() {
        synchronized (delegate) {}
    }

    @Override
    public L0.o_2[] g() {
        L0.o_2[] extractors = delegate.g();

        wrapExtractors(extractors);

        return extractors;
    }

    public void wrapExtractors(L0.o_2[] extractors) {
        int length = extractors.length;
        for (int i = 0; i < length; i++) {
            if (extractors[i].getClass().equals(d1.b_2.class)) {
                // flags del extractor según enabled
                int mode = enabled ? 0 : 2;
                extractors[i] = new TimeScaleExtractorRenderer(adjuster, mode);
            }
        }
    }

    @Override
    public void k(boolean enableOverride) {
        enabled = enableOverride;
        synchronized (delegate)
        {
            delegate.q = enableOverride;
        }

    }

    @Override
    public void e(i1.e_2 adjuster) {
        this.adjuster = adjuster;
        synchronized (delegate){
            delegate.r = adjuster;
        }
    }

    @Override
    public L0.o_2[] n(Uri uri, Map<String, ? extends List<String>> responseHeaders) {
        L0.o_2[] extractors = delegate.n(uri, (Map) responseHeaders);

        wrapExtractors(extractors);

        return extractors;
    }
}
