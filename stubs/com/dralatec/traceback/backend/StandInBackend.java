/*
 * Stand-in for the SDK's back end server, which cannot be had here. It listens on a free loopback
 * port, over HTTP or over HTTPS with a self-signed certificate for localhost. It answers any GET
 * (the network check's ping) with 200; on the events path it gunzips a compressed body, checks
 * the signature that the SDK appends as the body's last member (400 when it is wrong), and keeps
 * and prints each event that it takes.
 */
package com.dralatec.traceback.backend;

import com.dralatec.traceback.events.DeviceInfoCollector;
import com.dralatec.traceback.events.EventReporter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInBackend {
    /** The server's key store, with the certificate that the SDK's trust store holds. */
    private static final String KEY_STORE = "standin-backend.p12";
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    private final HttpServer server;
    private final String prefix;
    private final List<JSONObject> events = new ArrayList<JSONObject>();
    private volatile int eventsStatus = 200;

    private StandInBackend(boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (https) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = StandInBackend.class.getClassLoader().getResourceAsStream(KEY_STORE)) {
                keys.load(in, KEY_STORE_PASSWORD);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEY_STORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
        prefix = (https ? "https" : "http") + "://localhost:" + server.getAddress().getPort();
    }

    public static StandInBackend start(boolean https) throws Exception {
        return new StandInBackend(https);
    }

    /** The URL that the SDK's config points at. */
    public String getPrefix() {
        return prefix;
    }

    /** The status that the events path answers with once a body is taken; 200 keeps the event. */
    public void setEventsStatus(int status) {
        eventsStatus = status;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Waits until at least count events were received, or the time is up.
     *
     * @return the events received so far, oldest first.
     */
    public List<JSONObject> awaitEvents(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            while (events.size() < count && System.currentTimeMillis() < end) {
                events.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<JSONObject>(events);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject event = null;
        if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals(EventReporter.EVENTS_PATH)) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(readAll(in), StandardCharsets.UTF_8);
            event = signedEvent(body);
            status = event == null ? 400 : eventsStatus;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
        if (status == 200 && event != null) {
            System.out.println("stand-in back end received: " + event);
            synchronized (events) {
                events.add(event);
                events.notifyAll();
            }
        }
    }

    /**
     * Checks the signature, the body's last member, against the rest of the body.
     *
     * @return the event, or null when the body is not a signed event.
     */
    private static JSONObject signedEvent(String body) {
        int last = body.lastIndexOf(",\"");
        int value = body.lastIndexOf(":\"");
        if (last < 0 || value < last || !body.endsWith("\"}")
                || !body.substring(value + 2, body.length() - 2).equals(DeviceInfoCollector.sign(body.substring(0, last) + "}"))) {
            System.out.println("stand-in back end: bad signature, refused " + body);
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
