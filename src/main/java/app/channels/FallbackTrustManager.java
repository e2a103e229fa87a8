package app.channels;

import android.util.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/** TrustManager que rechaza lo que rechaza el delegado y, en los hilos de carga del reproductor, avisa y marca el host para TLS 1.2/RSA. */
public final class FallbackTrustManager implements X509TrustManager {

    public final X509TrustManager delegate;

    public FallbackTrustManager(X509TrustManager delegate) {
        this.delegate = delegate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            delegate.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            if (!StreamTls.isLoaderThread()) throw e;
            // Se avisa una sola vez por nombre del certificado rechazado.
            X509Certificate leaf = chain.length == 0 ? null : chain[0];
            String name = "?";
            X500Principal subjectX500Principal = leaf == null ? null : leaf.getSubjectX500Principal();
            if (subjectX500Principal != null) {
                String subjectName = subjectX500Principal.getName();
                if (subjectName != null) {
                    name = subjectName;
                }
            }
            if (StreamTls.rejectedCertNames.add(name)) {
                Log.w("StreamTlsTrust", "\uD83D\uDD12 Certificado no válido rechazado para el stream (" + name + ")");
            }

            // Certificado sin digitalSignature (bit 0) y con keyEncipherment (bit 2): se marca el
            // host del handshake para que las siguientes conexiones usen TLS 1.2 con suites RSA.
            if (chain.length != 0) leaf = chain[0];
            if (leaf != null) {
                boolean[] keyUsage = leaf.getKeyUsage();
                if (keyUsage == null) throw e;
                boolean keyAgreementOnly =
                        (keyUsage.length > 0 ? !keyUsage[0] : true)
                                && ((2 < keyUsage.length ? 1 : 0) != 0 ? keyUsage[2] : false);
                if (keyAgreementOnly) {
                    String host = StreamTls.currentHost.get();
                    if (host != null && StreamTls.rsaFallbackHosts.add(host)) {
                        Log.w("StreamTlsTrust", "\uD83D\uDD27 " + host + ": certificado solo de cifrado — se reconecta con TLS 1.2 / RSA");
                    }
                }
            }
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] acceptedIssuers = delegate.getAcceptedIssuers();
        return acceptedIssuers;
    }
}
