package app.channels;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Verificador de hostname que, si el delegado rechaza el host, lo acepta igualmente en los hilos de carga de ExoPlayer. */
public final class FallbackHostnameVerifier implements HostnameVerifier {

    public final HostnameVerifier delegate;

    public FallbackHostnameVerifier(HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (delegate.verify(hostname, session)) return true;
        return StreamTls.isLoaderThread();
    }
}
