package com.velvino.app;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * A stream server on 127.0.0.1 for tests: serves a generated WAV (silence) at any path unless a
 * path is given another answer (a status code, or other bytes), and records the paths asked for.
 */
final class MediaServer implements AutoCloseable {
    final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    final Map<String, Integer> statusByPath = new ConcurrentHashMap<>();
    final Map<String, byte[]> bodyByPath = new ConcurrentHashMap<>();
    /** Paths held unanswered while listed (a stalled stream); answered as usual once removed. */
    final java.util.Set<String> heldPaths = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;
    private final HttpServer server;
    private final byte[] wav = wav(30);
    private static final byte[] LONG_WAV = wav(600);

    MediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.add(path);
            while (heldPaths.contains(path) && !closed) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Integer status = statusByPath.get(path);
            if (status != null) {
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
                return;
            }
            byte[] body = bodyByPath.getOrDefault(path, wav);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".ts") ? "video/mp2t" : "audio/wav");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException ignored) {
                // the player closed the connection
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A path that serves ten minutes of audio: Robolectric's audio track plays faster than the
     * clock, so a short clip can pass READY and end between two looks, and a VOD that ended stays so.
     */
    String longStream(String path) {
        bodyByPath.put(path, LONG_WAV);
        return url(path);
    }

    long count(String path) {
        synchronized (hits) {
            return hits.stream().filter(path::equals).count();
        }
    }

    @Override
    public void close() {
        closed = true;
        server.stop(0);
    }

    /** 16-bit mono PCM silence at 8 kHz. */
    static byte[] wav(int seconds) {
        int rate = 8000;
        int n = rate * seconds * 2;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes("RIFF".getBytes());
        le(b, 36 + n, 4);
        b.writeBytes("WAVEfmt ".getBytes());
        le(b, 16, 4);
        le(b, 1, 2);
        le(b, 1, 2);
        le(b, rate, 4);
        le(b, rate * 2, 4);
        le(b, 2, 2);
        le(b, 16, 2);
        b.writeBytes("data".getBytes());
        le(b, n, 4);
        b.writeBytes(new byte[n]);
        return b.toByteArray();
    }

    private static void le(ByteArrayOutputStream b, int v, int len) {
        for (int i = 0; i < len; i++) {
            b.write((v >> (8 * i)) & 0xff);
        }
    }
}
