// Stand-in for the app's backend REST API (https://sip.example:8443/WelneLin/rest/<endpoint>), which can't be had:
// a small HTTPS server on loopback that keeps its own state (subscribers, OTPs, balances, ...) and answers each
// endpoint the app calls, computed from the request. The host name reaches it through the JVM's hosts file
// (stubs/hosts, -Djdk.net.hosts.file); its certificate (stubs/server/keystore.p12) is chained to the CA that the
// app ships as the asset Welnelin.crt. The endpoints of each area register themselves in their own class.
package com.welnelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    /** One endpoint: answers a request with the reply's body (plain text or JSON text, or bytes). */
    public interface Endpoint {
        Object answer(Request request) throws Exception;
    }

    /** What the app sent: the path after /rest/<endpoint>/, the body, and its JSON or multipart fields. */
    public static class Request {
        public String method;
        public String endpoint;
        public String pathTail;
        public byte[] body;
        public JSONObject json;
        public Map<String, String> fields = new HashMap<>();
        public Map<String, byte[]> files = new HashMap<>();

        public String get(String key) {
            if (json != null) return json.optString(key, null);
            return fields.get(key);
        }
    }

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 8443;

    private static Backend instance;

    public final BackendState state = new BackendState();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    /** Every request that reached the server, in order (endpoint name and its request). */
    public final List<Request> log = Collections.synchronizedList(new ArrayList<Request>());
    private HttpsServer server;

    /** Starts the server once for this JVM; later calls hand back the running one with its state cleared. */
    public static synchronized Backend start() throws Exception {
        if (instance == null) {
            Backend backend = new Backend();
            backend.listen();
            instance = backend;
        }
        instance.state.clear();
        instance.log.clear();
        return instance;
    }

    public void register(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** The endpoint registered under this name so far, or null (for an area that shares an endpoint). */
    public Endpoint endpoint(String name) {
        return endpoints.get(name);
    }

    /** The requests sent to one endpoint so far. */
    public List<Request> requests(String name) {
        List<Request> found = new ArrayList<>();
        synchronized (log) {
            for (Request r : log) if (r.endpoint.equals(name)) found.add(r);
        }
        return found;
    }

    private Backend() {
        CoreEndpoints.register(this);
        for (String area : new String[]{"DialerEndpoints", "ContactsEndpoints", "MoneyEndpoints", "RatesEndpoints", "RoamingEndpoints",
                "NumbersEndpoints", "SupportEndpoints", "PushEndpoints"}) {
            try {
                java.lang.reflect.Method register = Class.forName("com.welnelin.stubs." + area).getDeclaredMethod("register", Backend.class);
                register.setAccessible(true);
                register.invoke(null, this);
            } catch (ClassNotFoundException e) {
                // that area's endpoints are not written yet
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static SSLContext serverTls() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/keystore.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    private void listen() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/WelneLin/rest/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) {
        int status = 200;
        byte[] reply;
        try {
            Request request = read(exchange);
            log.add(request);
            Endpoint endpoint = endpoints.get(request.endpoint);
            if (endpoint == null) {
                status = 404;
                reply = ("no endpoint " + request.endpoint).getBytes(StandardCharsets.UTF_8);
            } else {
                Object answer;
                synchronized (state) {
                    answer = endpoint.answer(request);
                }
                reply = answer instanceof byte[] ? (byte[]) answer
                        : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        } catch (Exception ignored) {
            // the app went away
        }
    }

    private static Request read(HttpExchange exchange) throws Exception {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/WelneLin/rest/".length());
        int slash = path.indexOf('/');
        request.endpoint = (slash < 0 ? path : path.substring(0, slash)).trim();
        request.pathTail = slash < 0 ? "" : path.substring(slash + 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        request.body = body.toByteArray();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(request, type.substring(type.indexOf("boundary=") + 9));
        } else if (request.body.length > 0) {
            String text = new String(request.body, StandardCharsets.ISO_8859_1).trim();
            if (text.startsWith("{")) request.json = new JSONObject(text);
        }
        return request;
    }
}
