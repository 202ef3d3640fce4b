/*
 * Sends one POST per call to a path resolved against a checked origin and returns the status and
 * the decoded body. It uses HttpURLConnection with redirects off, a 10-second connect timeout, a
 * configurable read timeout and a 1 MiB cap on the body read. Any IOException becomes UNAVAILABLE,
 * and json parses the body as an object. A static initializer sets sun.net.http.retryPost to
 * false, so the JDK client does not resend a failed POST on its own.
 */
package net.dalledor.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/** BUYER ASSIST API のHTTPS JSON通信。リダイレクトは追跡せず、本文長を制限する。 */
final class HttpsTransport {
    /**
     * Origin used when the matching system property is unset.
     */
    static final String DEFAULT_BASE = "https://portal.example";
    static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    private final int readTimeout;
    final URI base;

    static{System.setProperty("sun.net.http.retryPost","false");}

    HttpsTransport(URI base, Duration readTimeout, boolean loopbackHttpForTests) {
        validateBase(base, loopbackHttpForTests);
        // The timeout must fit in a positive int, because setReadTimeout takes int milliseconds
        // and treats 0 as waiting forever; Duration.ofSeconds(30) becomes 30000.
        long milliseconds = readTimeout.toMillis();
        if (milliseconds <= 0 || milliseconds > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("読み取り期限が不正です。");
        }
        this.base = base;
        this.readTimeout = (int) milliseconds;
    }

    static void validateBase(URI base, boolean loopbackHttpForTests) {
        if (base == null) {
            throw new IllegalArgumentException("接続先がありません。");
        }
        boolean testOrigin = loopbackHttpForTests && "http".equals(base.getScheme())
                && ("127.0.0.1".equals(base.getHost())
                        || "localhost".equals(base.getHost()));
        // The base must be a bare origin: a host; no user info, query or fragment; an empty or "/"
        // path; and a port that is either absent (-1) or 1 to 65535. Resolving an absolute path
        // then keeps the origin.
        if ((!"https".equals(base.getScheme()) && !testOrigin)
                || base.getHost() == null || base.getUserInfo() != null
                || base.getQuery() != null || base.getFragment() != null
                || (!base.getPath().isEmpty() && !"/".equals(base.getPath()))
                || base.getPort() == 0 || base.getPort() > 65535) {
            throw new IllegalArgumentException(
                    "API・サイトの接続先は HTTPS のオリジンを指定してください。");
        }
    }

    Response post(String path, String contentType, String body,
            Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) base.resolve(path).toURL().openConnection();
            // A 3xx reply comes back with its own status and body instead of being followed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Caller headers are set after the defaults and replace a default of the same
                // name.
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setDoOutput(true);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above read the error stream, so error JSON bodies are still
            // returned; a missing stream yields an empty body.
            InputStream in = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return new Response(status, "");
            }
            try (InputStream source = in; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = source.read(buffer)) != -1) {
                    // The cap is checked before each write: after 1,044,480 bytes, a further
                    // 8192-byte read would reach 1,052,672 and is rejected.
                    if (output.size() + count > MAX_RESPONSE_BYTES) {
                        throw Json.invalid();
                    }
                    output.write(buffer, 0, count);
                }
                return new Response(status, new String(
                        output.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException exception) {
            // Connect failures, timeouts and other I/O errors all map to UNAVAILABLE with no
            // requestId.
            throw new ApiException(ApiException.Result.UNAVAILABLE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static org.json.JSONObject json(Response response) {
        try {
            // Any parse failure, including an empty body or a top-level array, is rethrown as
            // Json.invalid().
            return new org.json.JSONObject(response.body());
        } catch (RuntimeException invalid) {
            throw Json.invalid();
        }
    }

    static final class Response {
        private final int status;
        private final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        int statusCode() {
            return status;
        }

        String body() {
            return body;
        }
    }
}
