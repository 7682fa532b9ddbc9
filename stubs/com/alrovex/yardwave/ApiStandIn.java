package com.alrovex.yardwave;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Yardwave API and its link host, which can't be had here. On 127.0.0.1 it mints
 * stream links that expire an hour later for any bearer token, and serves a short WAV tone for a
 * link until it expires.
 */
public final class ApiStandIn implements AutoCloseable {

    private static final Pattern MINT = Pattern.compile("/api/tracks/([^/]+)/stream-url");
    private static final Pattern STREAM = Pattern.compile("/stream/([^/]+)\\.wav");
    private static final Pattern EXP = Pattern.compile("(?:^|&)exp=(\\d+)");

    public final String base;
    /** Each request served: method, path and query, status, and the Authorization header if any. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        long now = System.currentTimeMillis() / 1000;
        int status = 404;
        byte[] body = new byte[0];
        Matcher mint = MINT.matcher(path);
        if (mint.matches()) {
            status = auth == null || !auth.matches("Bearer \\S+") ? 401 : 200;
            if (status == 200) {
                String url = base + "/stream/" + mint.group(1) + ".wav?exp=" + (now + 3600);
                body = ("{\"url\":\"" + url + "\"}").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            }
        } else if (STREAM.matcher(path).matches()) {
            Matcher exp = EXP.matcher(query == null ? "" : query);
            status = exp.find() && Long.parseLong(exp.group(1)) > now ? 200 : 403;
            if (status == 200) {
                body = tone();
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            }
        }
        log.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
            + " " + status + (auth == null ? "" : " " + auth));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Two seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM, in a WAV container. */
    static byte[] tone() {
        int rate = 8000, samples = rate * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return wav.array();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
