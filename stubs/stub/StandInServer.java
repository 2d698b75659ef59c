/*
 * Stand-in for the collection and cloud config servers: a small HTTP server on 127.0.0.1 to which
 * every https address that the run opens is routed, so that no run reaches an outside host. It
 * accepts a log (a form with c) only when r is the CRC32 of c, decodes and keeps it, and answers it
 * with the permission mask it holds for the app key k; it answers a config request (a form with no
 * c) with the cloud config it holds for k. The example and the tests set what it holds and read
 * what it kept.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class StandInServer {

    private static final String PORT_PROPERTY = "stub.server.port";
    /** The key that the SDK encrypts its logs with, as the data center knows it. */
    private static final byte[] LOG_KEY = Base64.getDecoder().decode("aUhdHvpJGzW6iJE5GSJ8KQ==");

    private static final Map<String, String> configs = new ConcurrentHashMap<String, String>();
    private static final Map<String, Long> permissions = new ConcurrentHashMap<String, Long>();
    private static final List<JSONObject> logs = new CopyOnWriteArrayList<JSONObject>();
    private static HttpServer server;

    private StandInServer() {
    }

    /**
     * Starts the server on a free port, if it is not running, and routes every https address to
     * it.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "https".equals(protocol) ? new LocalHandler() : null;
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier start in this JVM; it reads the port anew at each connection
        }
    }

    /**
     * Stops the server: until the next start, the routed addresses refuse connections.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * @param body what a config request with this app key is answered, as it is
     */
    public static void setConfig(String appKey, String body) {
        configs.put(appKey, body);
    }

    public static void setPermissions(String appKey, long mask) {
        permissions.put(appKey, mask);
    }

    /**
     * @return each accepted log: its path, k, t and c, c decoded
     */
    public static List<JSONObject> logs() {
        return logs;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> form = readForm(exchange.getRequestBody());
            String appKey = form.get("k");
            String c = form.get("c");
            if (c == null) {
                reply = configs.containsKey(appKey) ? configs.get(appKey) : "{}";
            } else {
                CRC32 crc32 = new CRC32();
                crc32.update(c.getBytes(StandardCharsets.UTF_8));
                if (!String.valueOf(crc32.getValue()).equals(form.get("r"))) {
                    status = 400;
                    reply = "bad r";
                } else {
                    logs.add(new JSONObject().put("path", exchange.getRequestURI().getPath()).put("k", appKey)
                            .put("t", form.get("t")).put("c", new JSONTokener(decrypt(c)).nextValue()));
                    reply = permissions.containsKey(appKey) ? new JSONObject().put("p", permissions.get(appKey)).toString() : "{}";
                }
            }
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The SDK's forms carry Base64 text as it is, so values are taken without URL decoding.
     */
    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            read.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : read.toString("UTF-8").split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                form.put(pair.substring(0, split), pair.substring(split + 1));
            }
        }
        return form;
    }

    private static String decrypt(String c) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(LOG_KEY, "AES"), new IvParameterSpec(LOG_KEY));
        return new String(cipher.doFinal(Base64.getDecoder().decode(c)), StandardCharsets.UTF_8);
    }

    private static final class LocalHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORT_PROPERTY)), url.getFile()).openConnection();
        }
    }
}
