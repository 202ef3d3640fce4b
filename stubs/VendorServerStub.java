/*
 * Stand-in for the vendor's sign-in and licence server. It is not the vendor's code: a small
 * HTTPS server on this machine, JDK only, written from what net.dalledor.api sends. It keeps its
 * state in memory and, as a licence server stand-in, always refuses the licence.
 *
 *   java stubs/VendorServerStub.java KEYSTORE.p12 PASSWORD [PORT]
 *
 * Prints the port it listens on (on localhost) as its first line; stubs/start runs it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServerStub {
    static final int CODE_SECONDS = 600;
    static final int TOKEN_SECONDS = 3600;
    static final String LETTERS = "BCDFGHJKLMNPQRSTVWXZ";
    static final SecureRandom RANDOM = new SecureRandom();

    /** An issued device code, waiting for its user code to be approved. */
    static final class DeviceCode {
        final String userCode;
        final long expiresAt;
        volatile boolean approved;

        DeviceCode(String userCode, long expiresAt) {
            this.userCode = userCode;
            this.expiresAt = expiresAt;
        }
    }

    static final Map<String, DeviceCode> deviceCodes = new ConcurrentHashMap<>();
    /** Access token to its expiry in milliseconds. */
    static final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
    static String origin;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 2 ? Integer.parseInt(args[2]) : 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        origin = "https://localhost:" + server.getAddress().getPort();
        server.createContext("/device/code", VendorServerStub::deviceCode);
        server.createContext("/device/token", VendorServerStub::deviceToken);
        server.createContext("/device", VendorServerStub::verificationPage);
        server.createContext("/v1/ops/", VendorServerStub::operation);
        server.start();
        System.out.println(server.getAddress().getPort());
        System.out.flush();
    }

    static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String userCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(i == 4 ? "-" : "").append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return code.toString();
    }

    static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static Map<String, String> body(HttpExchange exchange) throws IOException {
        return form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void json(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json);
    }

    /** POST /device/code: a new device code and user code for the approval page. */
    static void deviceCode(HttpExchange exchange) throws IOException {
        // Only device_name is read from the form. RFC 8628 requires client_id in this request, but
        // the stub neither requires nor checks it.
        Map<String, String> fields = body(exchange);
        String deviceCode = random();
        String userCode = userCode();
        deviceCodes.put(deviceCode, new DeviceCode(userCode, System.currentTimeMillis() + CODE_SECONDS * 1000L));
        String page = origin + "/device";
        System.err.println("stub: code " + userCode + " for " + fields.get("device_name") + "; approve at " + page
                + "?user_code=" + userCode);
        json(exchange, 200, "{\"device_code\":\"" + deviceCode + "\",\"user_code\":\"" + userCode
                + "\",\"verification_uri\":\"" + page + "\",\"verification_uri_complete\":\"" + page + "?user_code="
                + userCode + "\",\"expires_in\":" + CODE_SECONDS + ",\"interval\":5}");
    }

    /** GET /device: approves the user code it is given, as a person signing in on the page would. */
    static void verificationPage(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String userCode = query == null ? null : form(query).get("user_code");
        if (userCode == null || userCode.isBlank()) {
            send(exchange, 200, "text/html", "<!DOCTYPE html><meta charset=utf-8><title>端末の承認</title>"
                    + "<form method=get action=/device>承認コード <input name=user_code> <button>承認する</button></form>");
            return;
        }
        String code = userCode.trim().toUpperCase();
        for (DeviceCode waiting : deviceCodes.values()) {
            if (waiting.userCode.equals(code) && waiting.expiresAt > System.currentTimeMillis()) {
                waiting.approved = true;
                System.err.println("stub: approved " + code);
                send(exchange, 200, "text/html", "<!DOCTYPE html><meta charset=utf-8><title>端末の承認</title>"
                        + "<p>このパソコン（コード " + code + "）を承認しました。ツールに戻ってください。</p>");
                return;
            }
        }
        send(exchange, 404, "text/html", "<!DOCTYPE html><meta charset=utf-8><title>端末の承認</title>"
                + "<p>承認コードが見つからないか、有効期限が切れています。</p>");
    }

    /** POST /device/token: the device code grant and the refresh token grant, with rotation. */
    static void deviceToken(HttpExchange exchange) throws IOException {
        Map<String, String> fields = body(exchange);
        String grant = String.valueOf(fields.get("grant_type"));
        if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
            String deviceCode = String.valueOf(fields.get("device_code"));
            DeviceCode waiting = deviceCodes.get(deviceCode);
            if (waiting == null || waiting.expiresAt <= System.currentTimeMillis()) {
                deviceCodes.remove(deviceCode);
                // An unknown code also gets expired_token here. RFC 8628 reserves that error for
                // an expired device code, and RFC 6749 answers an unknown grant with
                // invalid_grant.
                json(exchange, 400, "{\"error\":\"expired_token\"}");
            } else if (!waiting.approved) {
                // Polling faster than the interval of 5 never draws slow_down, which RFC 8628 lets
                // a server return.
                json(exchange, 400, "{\"error\":\"authorization_pending\"}");
            } else {
                deviceCodes.remove(deviceCode);
                tokens(exchange);
            }
        } else if (grant.equals("refresh_token")) {
            if (refreshTokens.remove(String.valueOf(fields.get("refresh_token")))) {
                tokens(exchange);
            } else {
                json(exchange, 400, "{\"error\":\"invalid_grant\"}");
            }
        } else {
            json(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
        }
    }

    static void tokens(HttpExchange exchange) throws IOException {
        String access = random();
        String refresh = random();
        accessTokens.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
        refreshTokens.add(refresh);
        json(exchange, 200, "{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"refresh_token\":\""
                + refresh + "\",\"expires_in\":" + TOKEN_SECONDS + "}");
    }

    /** POST /v1/ops/…: a valid Bearer token, then the licence (always refused) or the start record. */
    static void operation(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String requestId = UUID.randomUUID().toString();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Long expiry = authorization.startsWith("Bearer ") ? accessTokens.get(authorization.substring(7)) : null;
        if (expiry == null || expiry <= System.currentTimeMillis()) {
            json(exchange, 401, "{\"requestId\":\"" + requestId + "\",\"result\":\"UNAUTHENTICATED\",\"data\":null}");
            return;
        }
        String operation = exchange.getRequestURI().getPath().substring("/v1/ops/".length());
        if (operation.equals("licenses.image.check")) {
            System.err.println("stub: licence refused (" + requestId + ")");
            json(exchange, 200, "{\"requestId\":\"" + requestId + "\",\"result\":\"ok\",\"data\":{\"allowed\":false}}");
        } else if (operation.equals("telemetry.start")) {
            json(exchange, 200, "{\"requestId\":\"" + requestId + "\",\"result\":\"ok\",\"data\":{\"recorded\":true}}");
        } else {
            json(exchange, 404, "{\"requestId\":\"" + requestId + "\",\"result\":\"NOT_FOUND\",\"data\":null}");
        }
    }
}
