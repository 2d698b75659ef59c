/*
 * Builds and sends one POST with form-encoded parameters and returns the response body as text.
 * RequestBuilder collects the parameters in insertion order. execute appends appId and deviceId,
 * encodes every non-null value, writes the body and reads the answer. Every failure ends in null
 * and a log line.
 */
package e.f.a.a.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * One form-encoded POST request.
 */
public final class HttpRequest {

    private HttpRequest() {
    }

    public static final class RequestBuilder {

        /**
         * LinkedHashMap keeps the order in which parameters were added, which is their order in
         * the body. Adding a name again overwrites its value in place.
         */
        private final Map<String, Object> params = new LinkedHashMap<String, Object>();
        private String url;
        public String appId;
        public String deviceId;

        public RequestBuilder addParam(String name, Object value) {
            params.put(name, value);
            return this;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * @return the body of a 200 answer, or null on any failure
         */
        public String execute() {
            HttpURLConnection conn = null;
            try {
                // Added at send time, so they follow the caller's parameters. A null appId or
                // deviceId is left out by the null check below. A second execute call re-puts them
                // at their first positions.
                addParam("appId", appId);
                addParam("deviceId", deviceId);
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (param.getValue() != null) {
                        // Values go through String.valueOf and URL encoding, but names are not
                        // encoded. For example, {a=1, b=null, appId=x y} gives a=1&appId=x+y.
                        body.append(body.length() == 0 ? "" : "&").append(param.getKey()).append('=')
                                .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                }
                conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setHostnameVerifier(new TrustAllHostnameVerifier(null));
                }
                // Allows ten seconds each to connect and to read.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                // Any status but 200, including other 2xx codes, gives null.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Logger.warn("request failed: %d", conn.getResponseCode());
                    return null;
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until the end of the stream, where read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    read.write(buffer, 0, n);
                }
                in.close();
                return read.toString("UTF-8");
            } catch (Exception e) {
                Logger.error("request", e);
                return null;
            } finally {
                // disconnect runs on every path, including after an exception.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
