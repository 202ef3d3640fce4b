/*
 * Obtains and caches access tokens through the OAuth 2.0 device authorization flow. accessToken
 * returns the cached token until its early expiry; after that, refreshAccessToken redeems the
 * stored refresh token. When no refresh token is stored, or the server answers invalid_grant,
 * authorize issues up to 16 device codes, each shown through the Prompt and polled by
 * authorizeCode, with waitFor pacing the polls. accept checks a token reply, saves the new refresh
 * token and sets accessToken and expiresAt, state guarded by the two synchronized public methods.
 * Prompt cancellation is checked around each network call and wait, and it surfaces as CANCELLED.
 */
package net.dalledor.api;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

/**
 * 初回認証、資格情報の永続保存、refreshToken の厳格ローテーションを担当する。
 * アクセストークンは永続化せず、期限間近だけ自動更新するプロセス内キャッシュ。
 */
public final class DeviceAuthorization implements AccessTokens {
    private static final Logger LOG = Logger.getLogger("net.dalledor.api");
    /**
     * Upper bound on device codes per authorize call; if every one of them expires unused,
     * authorization fails with EXPIRED_TOKEN.
     */
    private static final int MAX_CODE_ISSUES = 16;

    /**
     * show receives the prefilled and plain verification URIs, the user code, the code's expiry in
     * nanoseconds on the injected clock, and whether the code is reissued. cancelled is polled
     * throughout, and close runs when authorize finishes.
     */
    public interface Prompt {
        void show(URI completeUri, URI fallbackUri, String userCode,
                long expiresAtNanos, boolean reissued);
        boolean cancelled();
        void close();
    }

    interface Sleeper {
        void sleep(long milliseconds) throws InterruptedException;
    }

    private final HttpsTransport transport;
    private final String clientId;
    private final String deviceName;
    private final TokenStore store;
    private final Prompt prompt;
    private final Sleeper sleeper;
    /**
     * Time source in nanoseconds; expiresAt and each code deadline are values on this same scale.
     */
    private final LongSupplier clock;
    /**
     * Held only in memory; null means no usable token, so the next accessToken call refreshes.
     */
    private String accessToken;
    private long expiresAt;

    public DeviceAuthorization(String clientId, String deviceName,
            TokenStore store, Prompt prompt) {
        this(URI.create(System.getProperty(
                "dalledor.site.base", HttpsTransport.DEFAULT_BASE)), clientId,
                deviceName, store, prompt, Thread::sleep, System::nanoTime,
                Duration.ofSeconds(30), false);
    }

    DeviceAuthorization(URI base, String clientId, String deviceName,
            TokenStore store, Prompt prompt, Sleeper sleeper, LongSupplier clock,
            Duration readTimeout, boolean allowLoopbackHttp) {
        this.transport = new HttpsTransport(base, readTimeout, allowLoopbackHttp);
        this.clientId = clientId;
        this.deviceName = deviceName;
        this.store = store;
        this.prompt = prompt;
        this.sleeper = sleeper;
        this.clock = clock;
    }

    @Override
    public synchronized String accessToken() {
        // Serves the cached token while the clock is before expiresAt, which accept sets 30
        // seconds before the server's stated expiry.
        if (accessToken != null && clock.getAsLong() < expiresAt) {
            return accessToken;
        }
        return refreshAccessToken();
    }

    @Override
    public synchronized String refreshAccessToken() {
        // 以後の通信がどこで失敗しても、
        // メモリ上の旧トークンを次の通信へ持ち越さない。
        accessToken = null;
        // With no stored refresh token, the method goes straight to a new device authorization.
        String refreshToken = store.load();
        if (refreshToken != null) {
            HttpsTransport.Response response = post("/device/token", fields(
                    "grant_type", "refresh_token", "refresh_token",
                    refreshToken, "client_id", clientId));
            org.json.JSONObject body = HttpsTransport.json(response);
            if (response.statusCode() == 200 && !body.has("error")) {
                return accept(body);
            }
            // Only invalid_grant discards the stored token; other errors, such as a 503, throw
            // through oauthFailure and leave the store untouched.
            if ("invalid_grant".equals(body.optString("error"))) {
                // 保存済み資格情報を捨て、端末承認を最初からやり直す。
                store.clear();
            } else {
                throw oauthFailure(body, response.statusCode());
            }
        }
        return authorize();
    }

    private String authorize() {
        try {
            // あらゆる出口で承認UIを閉じる。
            for (int attempt = 0; attempt < MAX_CODE_ISSUES; attempt++) {
                checkCancelled();
                // Only the first code is presented as new; later ones are flagged as reissued to
                // the prompt and logged.
                String newToken = authorizeCode(attempt != 0);
                if (newToken != null) {
                    return newToken;
                }
            }
            throw new ApiException(ApiException.Result.EXPIRED_TOKEN);
        } catch (ApiException e) {
            // Once the user has cancelled, any failure raised in the meantime, such as UNAVAILABLE
            // from a request in flight, is reported as CANCELLED.
            if (prompt.cancelled()
                    && e.result() != ApiException.Result.CANCELLED) {
                throw new ApiException(ApiException.Result.CANCELLED);
            }
            throw e;
        } finally {
            prompt.close();
        }
    }

    /**
     * 1件の検証コードに対する承認待機。コードの期限に達した場合は null を返し、
     * 外側の呼出しが新しいコードを発行する。
     */
    private String authorizeCode(boolean reissued) {
        HttpsTransport.Response response = post("/device/code", fields(
                "client_id", clientId, "device_name", deviceName));
        // Cancellation is rechecked after each network call, because the request can block until
        // its timeouts.
        checkCancelled();
        org.json.JSONObject body = HttpsTransport.json(response);
        if (response.statusCode() != 200 || body.has("error")) {
            throw oauthFailure(body, response.statusCode());
        }
        String deviceCode = Json.string(body, "device_code");
        String userCode = Json.string(body, "user_code");
        if (Json.blank(deviceCode) || Json.blank(userCode)) {
            throw Json.invalid();
        }
        // expires_in must be a nonzero integer; interval is optional and defaults to 5 seconds, so
        // interval 3 gives 3000 ms between polls.
        int expiresIn = positiveInt(body, "expires_in");
        long intervalMilliseconds = 1000L * (body.has("interval")
                ? positiveInt(body, "interval")
                : 5);
        URI fallback;
        URI complete;
        try {
            fallback = URI.create(Json.string(body, "verification_uri"));
            complete = body.has("verification_uri_complete")
                    ? URI.create(Json.string(body, "verification_uri_complete"))
                    : fallback;
            if (!"https".equals(complete.getScheme()) || !sameOrigin(complete, transport.base)
                    || !sameOrigin(fallback, transport.base)
                    || complete.getUserInfo() != null || fallback.getUserInfo() != null) {
                throw Json.invalid();
            }
        } catch (IllegalArgumentException invalid) {
            throw Json.invalid();
        }
        // expires_in 600 adds 600,000,000,000 ns to the current clock reading.
        long codeExpiresAt = clock.getAsLong()
                + Duration.ofSeconds(expiresIn).toNanos();
        prompt.show(complete, fallback, userCode, codeExpiresAt, reissued);
        if (reissued) {
            // 再通知は本文を含めず監査できるように、非秘密の種別だけを残す。
            LOG.info("bapi device_authorization event=code_reissued");
        }
        // Polls until waitFor reports that this code's deadline has passed; the method then
        // returns null so that authorize issues a fresh code.
        while (waitFor(intervalMilliseconds, codeExpiresAt)) {
            HttpsTransport.Response tokenResponse = post("/device/token", fields(
                    "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                    "device_code", deviceCode, "client_id", clientId));
            checkCancelled();
            if (clock.getAsLong() >= codeExpiresAt) {
                // 送信中にこのコードの期限に達した。応答は受理せず、新しいコードへ進む。
                return null;
            }
            org.json.JSONObject tokenBody = HttpsTransport.json(tokenResponse);
            // Rechecks cancellation before accept, so nothing is stored once the user has already
            // cancelled.
            if (tokenResponse.statusCode() == 200 && !tokenBody.has("error")) {
                checkCancelled();
                String newToken = accept(tokenBody);
                if (prompt.cancelled()) {
                    // 受理直後にキャンセルされた場合は、保存した資格情報を残さない。
                    store.clear();
                    accessToken = null;
                    throw new ApiException(ApiException.Result.CANCELLED);
                }
                return newToken;
            }
            String error = tokenBody.optString("error");
            // authorization_pending keeps the interval. Each slow_down adds 5 seconds, so 5000 ms
            // becomes 10000 and then 15000. Either code with a status other than 400 falls through
            // to oauthFailure.
            if (tokenResponse.statusCode() == 400
                    && "authorization_pending".equals(error)) {
                continue;
            }
            if (tokenResponse.statusCode() == 400 && "slow_down".equals(error)) {
                intervalMilliseconds += 5000L;
                continue;
            }
            if ("expired_token".equals(error)) {
                // 期限切れのコードは使わず、新しいコードで再開する。
                return null;
            }
            throw oauthFailure(tokenBody, tokenResponse.statusCode());
        }
        return null;
    }

    private void checkCancelled() {
        if (prompt.cancelled()) {
            throw new ApiException(ApiException.Result.CANCELLED);
        }
    }

    /** 指定時間だけ待つが、キャンセルと期限をポーリング間隔より速く検知する。 */
    private boolean waitFor(long milliseconds, long expiresAtNanos) {
        long remaining = milliseconds;
        while (remaining > 0) {
            checkCancelled();
            if (clock.getAsLong() >= expiresAtNanos) {
                return false;
            }
            // Sleeps in slices of at most 250 ms and checks cancellation and the deadline before
            // each slice, so a 5000 ms interval takes 20 slices and a cancel is seen within one
            // slice.
            long next = Math.min(remaining, 250L);
            try {
                sleeper.sleep(next);
                remaining -= next;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new ApiException(ApiException.Result.CANCELLED);
            }
        }
        checkCancelled();
        // After the full interval, returns true only if the deadline is still ahead, so no poll is
        // sent for an expired code.
        return clock.getAsLong() < expiresAtNanos;
    }

    private String accept(org.json.JSONObject body) {
        String newAccessToken = Json.string(body, "access_token");
        String newRefreshToken = Json.string(body, "refresh_token");
        if (Json.blank(newAccessToken) || Json.blank(newRefreshToken)) {
            throw Json.invalid();
        }
        // Both tokens must be non-blank and expires_in nonzero before anything is stored, so a
        // partial reply leaves the store unchanged.
        int expiresIn = positiveInt(body, "expires_in");
        // 受け取った refreshToken で保存済みのものを置き換える。
        store.save(newRefreshToken);
        accessToken = newAccessToken;
        // Ends 30 seconds early, with a floor of one second, so accessToken refreshes before the
        // server's deadline: expires_in 3600 gives 3570 s, and expires_in 20 gives 1 s.
        expiresAt = clock.getAsLong() + Duration.ofSeconds(
                Math.max(1, expiresIn - 30)).toNanos();
        return accessToken;
    }

    private static int positiveInt(org.json.JSONObject body, String name) {
        // Reads the field through Json.integer and rejects zero.
        int value = Json.integer(body, name);
        if (value == 0) {
            throw Json.invalid();
        }
        return value;
    }

    /**
     * Form-encodes the fields in insertion order as UTF-8 key=value pairs joined by '&', so
     * client_id "a b" is sent as client_id=a+b; no extra headers are added.
     */
    private HttpsTransport.Response post(String path, Map<String, String> fields) {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(field.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException impossible) {
            throw new AssertionError(impossible);
        }
        return transport.post(path, "application/x-www-form-urlencoded",
                body.toString(), Collections.emptyMap());
    }

    /**
     * Pairs consecutive arguments into an ordered map; callers pass an even count that alternates
     * name and value.
     */
    private static Map<String, String> fields(String... values) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i += 2) {
            fields.put(values[i], values[i + 1]);
        }
        return fields;
    }

    /**
     * Requires HTTPS, a host equal to the expected one ignoring case, and the same port value,
     * where -1 means no port was given.
     */
    private static boolean sameOrigin(URI actual, URI expected) {
        return "https".equals(actual.getScheme()) && actual.getHost() != null
                && actual.getHost().equalsIgnoreCase(expected.getHost())
                && actual.getPort() == expected.getPort();
    }

    /**
     * Maps OAuth error codes to Result values. An unknown or missing code falls back on the
     * status: 429 gives RATE_LIMITED, 502 gives UNAVAILABLE and 400 gives PROTOCOL_ERROR.
     */
    private static ApiException oauthFailure(org.json.JSONObject body, int status) {
        ApiException.Result result;
        switch (body.optString("error")) {
        case "slow_down":
            result = ApiException.Result.RATE_LIMITED;
            break;
        case "access_denied":
            result = ApiException.Result.ACCESS_DENIED;
            break;
        case "expired_token":
            result = ApiException.Result.EXPIRED_TOKEN;
            break;
        case "invalid_client":
        case "invalid_grant":
            result = ApiException.Result.UNAUTHENTICATED;
            break;
        default:
            result = status == 429 ? ApiException.Result.RATE_LIMITED
                    : status >= 500 ? ApiException.Result.UNAVAILABLE
                    : ApiException.Result.PROTOCOL_ERROR;
            break;
        }
        String detail = body.optString("error_description").trim();
        // Only for rate limiting does the server's error_description become the message, and only
        // when it is non-empty and at most 200 characters after trimming; it carries no requestId.
        if (result == ApiException.Result.RATE_LIMITED && !detail.isEmpty()
                && detail.length() <= 200) {
            return new ApiException(result, "", detail);
        }
        return new ApiException(result);
    }
}
