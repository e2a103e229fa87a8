package app.channels;

import android.util.Log;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/** TrustManager que, en los hilos de carga del reproductor, acepta el certificado del servidor aunque el delegado lo rechace. */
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
            // Se acepta el certificado y se avisa una sola vez por nombre.
            X509Certificate leaf = chain.length == 0 ? null : chain[0];
            String name = "?";
            X500Principal subjectX500Principal = leaf == null ? null : leaf.getSubjectX500Principal();
            if (subjectX500Principal != null) {
                String subjectName = subjectX500Principal.getName();
                if (subjectName != null) {
                    name = subjectName;
                }
            }
            if (StreamTls.acceptedCertNames.add(name)) {
                Log.w("StreamTlsTrust", "\uD83D\uDD13 Certificado no válido aceptado para el stream (" + name + ")");
            }

            // Certificado sin digitalSignature (bit 0) y con keyEncipherment (bit 2): se marca el
            // host del handshake para que las siguientes conexiones usen TLS 1.2 con suites RSA.
            if (chain.length != 0) leaf = chain[0];
            if (leaf != null) {
                boolean[] keyUsage = leaf.getKeyUsage();
                if (keyUsage == null) return;
                boolean keyAgreementOnly =
                        (keyUsage.length > 0 ? !keyUsage[0] : true)
                                && ((2 < keyUsage.length ? 1 : 0) != 0 ? keyUsage[2] : false);
                if (keyAgreementOnly) {
                    String key = StreamTls.currentKey.get();
                    if (key != null && StreamTls.rsaFallbackKeys.add(key)) {
                        Log.w("StreamTlsTrust", "\uD83D\uDD27 " + key + ": certificado solo de cifrado — se reconecta con TLS 1.2 / RSA");
                    }
                }
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] acceptedIssuers = delegate.getAcceptedIssuers();
        return acceptedIssuers;
    }
}
