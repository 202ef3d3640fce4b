/*
 * Runs remote operations for one of two tools. Each public check builds a JSON input naming only
 * the product, and execute posts it with a bearer token from the injected AccessTokens plus the
 * tool name and version headers. execute then checks the reply envelope (a canonical UUID
 * requestId, a result string and a data member) and either returns data or throws an ApiException
 * carrying that requestId. A 401 for an expired or unauthenticated token causes one
 * refreshAccessToken call and one resend.
 */
package net.dalledor.api;

import java.net.URI;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * UI 非依存のユースケース公開面。ツール固有設定とアクセストークンを
 * 注入し、実行結果、監査用requestId、列挙済みエラーだけを公開する。
 */
public final class ApiClient {
    private static final Logger LOG = Logger.getLogger("net.dalledor.api");
    private final HttpsTransport transport;
    private final AccessTokens tokens;
    private final String tool;
    private final String version;

    /**
     * Takes the origin from the API base system property when it is set, otherwise the transport
     * default; uses a 30-second read timeout and refuses plain HTTP.
     */
    public ApiClient(String tool, String version, DeviceAuthorization authorization) {
        this(URI.create(System.getProperty(
                "dalledor.api.base", HttpsTransport.DEFAULT_BASE)),
                tool, version, authorization, Duration.ofSeconds(30), false);
    }

    ApiClient(URI base, String tool, String version, AccessTokens tokens,
            Duration readTimeout, boolean allowLoopbackHttp) {
        // Only the two known tool names pass, and the version must be 1 to 24 letters, digits,
        // dots or hyphens; for example "2.1-beta" passes, while a null version or one with a space
        // is rejected.
        if (!("ImgMaker".equals(tool) || "ImgEffectTool".equals(tool)) || version == null
                || !version.matches("[A-Za-z0-9.\\-]{1,24}")) {
            throw new IllegalArgumentException("製品名・版が不正です。");
        }
        this.transport = new HttpsTransport(base, readTimeout, allowLoopbackHttp);
        this.tokens = tokens;
        this.tool = tool;
        this.version = version;
    }

    public boolean checkImageLicense(String product) {
        // In practice this returns only true, because execute throws LICENCE_INACTIVE when
        // data.allowed is false.
        return Json.bool(execute("licenses.image.check", input(product)), "allowed");
    }

    public boolean recordStart(String product) {
        return Json.bool(execute("telemetry.start",
                input(product).put("version", version)), "recorded");
    }

    private org.json.JSONObject input(String product) {
        // Each tool may ask only about its own product: one tool name requires "maker" and the
        // other "effect". A mismatch fails before any network call, so the exception has no
        // requestId.
        String expected = "ImgMaker".equals(tool) ? "maker" : "effect";
        if (!expected.equals(product)) {
            throw new ApiException(ApiException.Result.INVALID_ARGUMENT);
        }
        return new org.json.JSONObject().put("product", product);
    }

    private org.json.JSONObject execute(String operation, org.json.JSONObject input) {
        // The token is fetched once and kept across both attempts; only the retry branch replaces
        // it.
        String token = tokens.accessToken();
        for (int attempt = 0; attempt < 2; attempt++) {
            // Accepts only printable ASCII without spaces (0x21 to 0x7E), so nothing else is
            // placed into the Authorization header.
            if (token == null || !token.matches("[!-~]+")) {
                throw Json.invalid();
            }
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("X-BAPI-Tool", tool);
            headers.put("X-BAPI-Tool-Version", version);
            HttpsTransport.Response response = transport.post("/v1/ops/" + operation,
                    "application/json", input.toString(), headers);
            org.json.JSONObject body = HttpsTransport.json(response);
            String requestId = Json.string(body, "requestId");
            try {
                // UUID.fromString also accepts short forms, so the round trip demands the
                // canonical form: "1-1-1-1-1" parses but prints as
                // "00000001-0001-0001-0001-000000000001" and is rejected.
                if (!UUID.fromString(requestId).toString().equalsIgnoreCase(requestId)) {
                    throw Json.invalid();
                }
            } catch (IllegalArgumentException invalid) {
                throw Json.invalid();
            }
            try {
                String result = Json.string(body, "result");
                if (!body.has("data")) {
                    throw Json.invalid();
                }
                if (response.statusCode() == 200 && "ok".equals(result)
                        && body.opt("data") instanceof org.json.JSONObject) {
                    org.json.JSONObject data = body.getJSONObject("data");
                    // The flag is read under "allowed" for the license check and under "recorded"
                    // for every other operation; the caller reads the same key again from the
                    // returned object.
                    boolean flag = Json.bool(data, "licenses.image.check"
                            .equals(operation) ? "allowed" : "recorded");
                    if ("licenses.image.check".equals(operation) && !flag) {
                        throw new ApiException(
                                ApiException.Result.LICENCE_INACTIVE, requestId);
                    }
                    LOG.info("bapi operation=" + operation
                            + " result=ok requestId=" + requestId);
                    return data;
                }
                // An unknown result string, including "ok" arriving with a non-200 status, parses
                // to PROTOCOL_ERROR, whose expected status of -1 never matches, so the reply is
                // treated as invalid.
                ApiException.Result error = ApiException.Result.parse(result);
                // An error is believed only when its HTTP status agrees with its result code and
                // data is JSON null; for example, rate_limited must come with status 429.
                if (response.statusCode() != expectedStatus(error) || !body.isNull("data")) {
                    throw Json.invalid();
                }
                LOG.warning("bapi operation=" + operation + " result="
                        + error + " requestId=" + requestId);
                // Only the first pass retries, only for a 401, and never for telemetry.start, so
                // this path does not send a start record twice.
                if (attempt == 0 && response.statusCode() == 401
                        && !"telemetry.start".equals(operation)
                        && (error == ApiException.Result.TOKEN_EXPIRED
                                || error == ApiException.Result.UNAUTHENTICATED)) {
                    token = tokens.refreshAccessToken();
                    continue;
                }
                throw new ApiException(error, requestId);
            } catch (ApiException e) {
                // requestId を持たない例外には、この応答の requestId を補って返す。
                throw e.requestId().isEmpty()
                        ? new ApiException(e.result(), requestId) : e;
            }
        }
        // Reached only if the loop ends without returning or throwing; every second pass already
        // does one of those.
        throw Json.invalid();
    }

    /**
     * Gives the HTTP status the server must pair with each error result. Results with no entry
     * here (ACCESS_DENIED, CANCELLED, EXPIRED_TOKEN, PROTOCOL_ERROR) get -1, so a reply naming
     * them always fails the status check in execute.
     */
    private static int expectedStatus(ApiException.Result result) {
        switch (result) {
        case INVALID_ARGUMENT:
            return 400;
        case UNAUTHENTICATED:
        case TOKEN_EXPIRED:
            return 401;
        case FORBIDDEN:
        case LICENCE_INACTIVE:
            return 403;
        case NOT_FOUND:
            return 404;
        case CONFLICT:
        case REBIND_REQUIRED:
        case IDEMPOTENCY_CONFLICT:
            return 409;
        case RATE_LIMITED:
            return 429;
        case INTERNAL_ERROR:
            return 500;
        case UNAVAILABLE:
            return 503;
        default:
            return -1;
        }
    }
}
