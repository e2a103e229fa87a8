package app.channels;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import kotlin.text.StringsKt;

/**
 * Estado y ajustes TLS de las conexiones abiertas desde los hilos de carga del reproductor.
 */
public final class StreamTls {

    public static final StreamTls INSTANCE = new StreamTls();

    public static volatile boolean enabled = false;

    /** Nombres de certificados ya rechazados, para avisar una sola vez de cada uno. */
    public static final Set<String> rejectedCertNames =
            Collections.synchronizedSet(new HashSet<>());

    /** Host del handshake en curso en cada hilo. */
    public static final ThreadLocal<String> currentHost = new ThreadLocal<>();

    /** Hosts cuyo certificado solo sirve para cifrado: se conectan con TLS 1.2 y suites RSA. */
    public static final Set<String> rsaFallbackHosts =
            Collections.synchronizedSet(new HashSet<>());

    /** Indica si el hilo actual es un hilo de carga de ExoPlayer. */
    public static boolean isLoaderThread() {
        String name = Thread.currentThread().getName();
        return StringsKt.startsWith(name, "ExoPlayer:Loader:", false);
    }

    /**
     * SSLSocketFactory que registra el host de cada socket y limita a TLS 1.2 con suites RSA los
     * hosts marcados.
     */
    public static final class TlsSocketFactory extends SSLSocketFactory {

        public final SSLSocketFactory delegate;

        public TlsSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /** Fija el host del hilo y, si está marcado, reduce el socket a TLS 1.2/RSA. */
        public static void restrictCiphers(Socket socket, String host) {
            if (!StreamTls.isLoaderThread()) return;
            currentHost.set(host);
            if (host != null
                    && socket instanceof SSLSocket
                    && rsaFallbackHosts.contains(host)) {
                SSLSocket ssl = (SSLSocket) socket;
                String[] supported = ssl.getSupportedCipherSuites();
                ArrayList<String> rsaSuites = new ArrayList<>();
                int length = supported.length;
                for (int i = 0; i < length; i++) {
                    String suite = supported[i];
                    if (StringsKt.startsWith(suite, "TLS_RSA_WITH_AES", false)) rsaSuites.add(suite);
                }
                if (!rsaSuites.isEmpty()) {
                    ssl.setEnabledProtocols(new String[] {"TLSv1.2"});
                    ssl.setEnabledCipherSuites((String[]) rsaSuites.toArray(new String[0]));
                }
            }
        }

        @Override
        public String[] getDefaultCipherSuites() {
            String[] defaultCipherSuites = delegate.getDefaultCipherSuites();
            return defaultCipherSuites;
        }

        @Override
        public String[] getSupportedCipherSuites() {
            String[] supportedCipherSuites = delegate.getSupportedCipherSuites();
            return supportedCipherSuites;
        }

        @Override
        public Socket createSocket(Socket existingSocket, String host, int port, boolean autoClose)
                throws IOException {
            Socket socket = delegate.createSocket(existingSocket, host, port, autoClose);
            restrictCiphers(socket, host);
            return socket;
        }

        @Override
        public Socket createSocket() throws IOException {
            Socket socket = delegate.createSocket();
            restrictCiphers(socket, null);
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket socket = delegate.createSocket(host, port);
            restrictCiphers(socket, host);
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            Socket socket = delegate.createSocket(address, port);
            restrictCiphers(socket, null);
            return socket;
        }

        @Override
        public Socket createSocket(
                String host,
                int port,
                InetAddress inetAddress,
                int localPort
        ) throws IOException {
            Socket socket = delegate.createSocket(host, port, inetAddress, localPort);
            restrictCiphers(socket, host);
            return socket;
        }

        @Override
        public Socket createSocket(
                InetAddress address,
                int port,
                InetAddress inetAddress,
                int localPort
        ) throws IOException {
            Socket socket = delegate.createSocket(address, port, inetAddress, localPort);
            restrictCiphers(socket, null);
            return socket;
        }
    }
}
