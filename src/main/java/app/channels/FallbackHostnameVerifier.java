package app.channels;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Verificador de hostname que deja la decisión al delegado, también en los hilos de carga de ExoPlayer. */
public final class FallbackHostnameVerifier implements HostnameVerifier {

    public final HostnameVerifier delegate;

    public FallbackHostnameVerifier(HostnameVerifier delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return delegate.verify(hostname, session);
    }
}
