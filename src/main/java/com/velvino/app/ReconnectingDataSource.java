package com.velvino.app;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * DataSource decorador que mantiene viva una conexión .ts en vivo.
 *
 * Cuando el servidor corta el stream (EOF o IOException), reconecta en
 * silencio a la misma URL desde la posición 0 y sigue entregando bytes al
 * player, con backoff exponencial entre intentos.
 *
 * El InterruptedIOException se lanza sólo con la hebra interrumpida de
 * verdad o con el source cancelado (close()).
 */
public final class ReconnectingDataSource implements DataSource {

    /** Reintentos de conexión con backoff exponencial (1s, 2s, 4s...). */
    private static final int MAX_RETRIES = 6;
    /** Reconexiones seguidas sin progreso antes de dar el canal por muerto. */
    private static final int MAX_RECONNECTS_WITHOUT_PROGRESS = 3;
    /** Bytes leídos desde la última reconexión a partir de los cuales el stream se considera sano. */
    private static final long HEALTHY_BYTES_RESET = 256 * 1024;

    public final DataSource upstream;

    /** Spec actual del stream. Null hasta el primer open(). */
    public DataSpec dataSpec;
    public boolean liveStream;

    /** Bytes entregados desde la última reconexión. Decide si el stream
     *  llegó a ser bueno o si estamos en un bucle de fallos. */
    public long bytesRead;
    /**
     * Reconexiones encadenadas sin que el stream haya entregado progreso
     * real. Se reinicia cuando el flujo se recupera.
     */
    public int reconnectCount;

    /**
     * Cuándo se completó la última reconexión exitosa. Impone al menos 2 s
     * entre una reconexión y la siguiente.
     */
    public long lastConnectTime;

    /** Para poder cancelar un backoff de reconexión desde close(). */
    public volatile boolean canceled;

    public ReconnectingDataSource(DataSource upstream, Object config) {
        this.upstream = upstream;
    }

    /**
     * Opens the upstream and decides once per open whether this stream gets silent reconnection.
     * The counters restart so failures from an earlier stream don't count against this one.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        // Cleared so a source that was closed and then reopened can reconnect again.
        canceled = false;
        bytesRead = 0;
        reconnectCount = 0;
        String scheme = dataSpec.uri.getScheme();
        // Locale.ROOT keeps the comparison independent of the device language, such as the Turkish
        // dotless i.
        if (scheme != null) scheme = scheme.toLowerCase(Locale.ROOT);
        String host = dataSpec.uri.getHost();
        // A URI without a host becomes "" so the loopback checks below cannot hit null.
        if (host == null) host = "";
        // Sólo se reconectan streams .ts "live" de servidores http(s)
        // remotos (no loopback) con URL plana, sin parámetros de query.
        boolean isRemoteHttp = ("http".equals(scheme) || "https".equals(scheme))
                && !host.equals("127.0.0.1")
                && !host.equals("localhost");
        boolean isLiveTs = false;
        Uri uri = dataSpec.uri;
        // Any query string disables reconnection, whatever the path.
        if (uri.getQuery() == null) {
            List<String> segments = uri.getPathSegments();
            if (segments != null && !segments.isEmpty()) {
                String last = (String) CollectionsKt.last(segments);
                if (StringsKt.endsWith(last, ".ts", true)) {
                    int size = segments.size();
                    // Three segments: live only when StringsKt.equals rejects both "hls" and "hlsr" for the
                    // first segment. Four segments: live only when it accepts "live". Any other
                    // count is never live.
                    isLiveTs = size == 3? !StringsKt.equals(segments.get(0), "hls", true) && !StringsKt.equals(segments.get(0), "hlsr", true)
                            : size == 4 && StringsKt.equals(segments.get(0), "live", true);
                }
            }
        }
        boolean live = isRemoteHttp && isLiveTs;
        // The upstream is opened whether or not the URL qualifies. Only the flag depends on the
        // classification.
        long result = upstream.open(dataSpec);
        // -1: longitud desconocida (stream sin fin).
        liveStream = live && result == -1L;
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) {
        try {
            // Without the live flag, or before any open, read is a plain pass-through.
            if (liveStream && dataSpec != null) {
                while (true) {
                    // InterruptedIOException is an IOException, so its catch must stay first.
                    // Otherwise cancellations would be turned into reconnects.
                    try {
                        int result = upstream.read(buffer, offset, readLength);

                        // EOF on a live stream is treated as a dropped connection. After
                        // reconnecting, the same read is retried on the new connection, so the
                        // player never sees -1.
                        if (result == -1) {
                            reconnect(dataSpec, "EOF del servidor en stream en vivo");
                            continue;
                        }
                        // Zero-byte reads are returned but don't count toward the healthy
                        // threshold.
                        if (result > 0) {
                            bytesRead += result;
                        }
                        return result;
                    } catch (InterruptedIOException e) {
                        // no enmascaramos una cancelación
                        throw e;
                    } catch (IOException e) {
                        // Nunca tragar una IOException que ocurre en una hebra
                        // interrumpida (puede ser la cancelación del Loader).
                        if (Thread.currentThread().isInterrupted()
                                || hasInterruptCause(e)) {
                            throw new InterruptedIOException("Cancelado por el Loader");
                        }
                        // If reconnect gives up, it throws out of this catch and ends the read
                        // with that error. On success, the loop reads again.
                        reconnect(dataSpec, e.getMessage() != null
                                ? e.getMessage()
                                : e.getClass().getSimpleName());
                    }
                }
            }
            return upstream.read(buffer, offset, readLength);
        } catch (Throwable t) {
            // Rethrows checked IOExceptions unchanged even though read declares none. The throw
            // only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    /**
     * canceled is set before closing so a backoff running in read() on another thread stops at its
     * next 100 ms poll.
     */
    @Override
    public void close() throws IOException {
        canceled = true;

        upstream.close();
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    /**
     * Reconecta el upstream a la misma URL con backoff exponencial.
     * Cierra la conexión rota antes de volver a abrir.
     * @throws IOException si se agotan los reintentos o el hilo es cancelado.
     */
    public void reconnect(DataSpec dataSpec, String motivo) throws IOException {
        // Si desde la última reconexión se leyeron bytes suficientes, el
        // stream estaba sano y la cuenta empieza de nuevo; si no, es una
        // reconexión más sin progreso.
        if (bytesRead >= HEALTHY_BYTES_RESET) {
            // 256 KiB (262144 bytes) since the last reconnect counts as a healthy run. Example: a
            // drop after 300 KB resets the count to 0. Drops that each deliver less than that
            // count 1, 2, 3, and the fourth throws.
            reconnectCount = 0;
        } else {
            reconnectCount++;
            if (reconnectCount > MAX_RECONNECTS_WITHOUT_PROGRESS) {
                Log.e("ReconnectingDS",
                        "🔌 " + reconnectCount + " reconexiones sin progreso — "
                                + "el canal está muerto, propagando error");

                throw new IOException("Stream .ts sin progreso tras "
                        + reconnectCount + " reconexiones (" + motivo + ")");
            }
        }
        // Progress is counted afresh from the new connection.
        bytesRead = 0;
        // The connection has already failed, and a close error would only hide the original
        // reason.
        try { upstream.close(); } catch (Exception ignored) {}
        // Al menos 2 s entre la última reconexión exitosa y el siguiente intento.
        long sinceLastOpen = SystemClock.elapsedRealtime() - lastConnectTime;
        // Example: a drop 500 ms after the last successful reconnect waits 1500 ms.
        // lastConnectTime starts at 0 and open() never sets it, so the first reconnect after an open
        // normally doesn't wait.
        if (sinceLastOpen < 2_000) {
            waitMillis(2_000 - sinceLastOpen);
        }
        // Waits between failed attempts are 1 s, 2 s, 4 s, 8 s and 8 s. The sixth failure throws,
        // so backoff totals at most 23 s.
        long backoff = 1_000;
        int attempt = 0;
        // If cancellation is already set, no attempt is made and the final InterruptedIOException
        // is thrown.
        while (!canceled && !Thread.currentThread().isInterrupted()) {
            attempt++;
            Log.w("ReconnectingDS", "🔌 Conexión .ts caída (" + motivo
                    + ") — reconectando (intento " + attempt + "/" + MAX_RETRIES + ")");
            try {
                // Misma spec, desde la posición 0 y sin límite de longitud.
                DataSpec.Builder specBuilder = dataSpec.buildUpon();
                specBuilder.setPosition(0);
                specBuilder.setLength(-1L);
                upstream.open(specBuilder.build());
                // Set only on a successful open, so failed attempts don't restart the 2 s spacing.
                lastConnectTime = SystemClock.elapsedRealtime();
                Log.i("ReconnectingDS", "🔌 Reconectado — el player no se enteró");
                return;
            } catch (IOException openError) {
                // Releases whatever the failed open left behind before the next attempt.
                try { upstream.close(); } catch (Exception ignored) {}
                // Hebra interrumpida o cancelación envuelta: no se reintenta.
                if (Thread.currentThread().isInterrupted() || hasInterruptCause(openError))
                    throw new InterruptedIOException("Cancelado durante la reconexión");
                // Checked after the interrupt test so a cancellation is reported as such even on
                // the last attempt.
                if (attempt >= MAX_RETRIES) {
                    Log.e("ReconnectingDS", "🔌 Reconexión agotada tras " + attempt
                            + " intentos — propagando error");
                    // The last open failure is rethrown so the caller sees the real cause.
                    throw openError;
                }
                waitMillis(backoff);
                // Capped at 8 s.
                backoff = Math.min(backoff * 2, 8_000);
            }
        }
        // Salida por cancelación/interrupción, no por agotamiento de reintentos.
        throw new InterruptedIOException("Cancelado durante la reconexión");
    }

    /** Espera interrumpible: sale con InterruptedIOException si se cancela o se interrumpe el hilo. */
    public void waitMillis(long ms) throws InterruptedIOException {
        long deadline = SystemClock.elapsedRealtime() + ms;
        // Polls every 100 ms, so a cancel or interrupt is noticed within about that time. The wait
        // can overrun the deadline by up to one sleep.
        while (SystemClock.elapsedRealtime() < deadline) {
            if (canceled || Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Cancelado durante la reconexión");
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag that Thread.sleep cleared, so callers above still
                // see the thread as interrupted.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrumpido durante la reconexión");
            }
        }
    }

    /** Una cancelación puede llegar envuelta como causa de otra IOException. */
    private static boolean hasInterruptCause(Throwable e) {
        // Walks the whole cause chain because a cancellation may arrive wrapped in a plain
        // IOException. ClosedByInterruptException is what NIO channels throw when the thread is
        // interrupted.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof InterruptedIOException) return true;
            if (t instanceof ClosedByInterruptException) return true;
        }
        return false;
    }

    /** Relanza la excepción sin envolverla: read() no declara IOException. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /** Factory que envuelve el upstream de cada DataSource creado en ese Factory. */
    public static final class Factory implements DataSource.Factory {
        /**
         * Each createDataSource() builds a fresh upstream, so sources share no connection or counter state.
         */
        public final DataSource.Factory upstreamFactory;
        public final Object config;

        public Factory(DataSource.Factory upstreamFactory, Object config) {
            this.upstreamFactory = upstreamFactory;
            this.config = config;
        }

        @Override
        public DataSource createDataSource() {
            return new ReconnectingDataSource(upstreamFactory.createDataSource(),
                config);
        }
    }
}
