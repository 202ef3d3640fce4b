/*
 * Carries one Result code and, when known, the server's requestId out of the API layer. The
 * message is a fixed localized text chosen per code, with the requestId appended.
 */
package net.dalledor.api;

import java.util.Locale;

/** BUYER ASSIST API 利用時の安全な列挙済み例外。 */
public class ApiException extends RuntimeException {
    private static final long serialVersionUID = 1;
    public enum Result {
        NOT_FOUND, FORBIDDEN, LICENCE_INACTIVE, CONFLICT, REBIND_REQUIRED,
        IDEMPOTENCY_CONFLICT, INVALID_ARGUMENT, UNAVAILABLE, INTERNAL_ERROR,
        RATE_LIMITED, TOKEN_EXPIRED, UNAUTHENTICATED, ACCESS_DENIED,
        CANCELLED, EXPIRED_TOKEN, PROTOCOL_ERROR;

        /**
         * Upper-cases with Locale.ROOT so server codes such as "token_expired" map to
         * TOKEN_EXPIRED under any default locale. Unknown names and a server-sent "cancelled"
         * become PROTOCOL_ERROR, so parse never yields CANCELLED.
         */
        static Result parse(String value) {
            try {
                Result result = Result.valueOf(value.toUpperCase(
                        Locale.ROOT));
                return result == CANCELLED ? PROTOCOL_ERROR : result;
            } catch (IllegalArgumentException invalid) {
                return PROTOCOL_ERROR;
            }
        }
    }

    private final Result result;
    private final String requestId;

    public ApiException(Result result) {
        this(result, "");
    }

    public ApiException(Result result, String requestId) {
        this(result, requestId, message(result));
    }

    /**
     * An empty requestId leaves the message unchanged; otherwise the id is appended in
     * parentheses. This form also lets package code supply its own message text.
     */
    ApiException(Result result, String requestId, String safeMessage) {
        super(safeMessage + (requestId.isEmpty()
                ? "" : " (受付番号: " + requestId + ")"));
        this.result = result;
        this.requestId = requestId;
    }

    public Result result() { return result; }
    public String requestId() { return requestId; }

    /**
     * INTERNAL_ERROR and PROTOCOL_ERROR fall to the default message asking the user to retry
     * later.
     */
    private static String message(Result result) {
        switch (result) {
        case LICENCE_INACTIVE:
            return "ライセンスが無効です。契約状況を確認してください。";
        case NOT_FOUND:
            return "対象の登録情報が見つかりません。";
        case FORBIDDEN:
            return "この操作を利用する権限がありません。";
        case IDEMPOTENCY_CONFLICT:
        case CONFLICT:
            return "登録情報が競合しています。サポートに連絡してください。";
        case REBIND_REQUIRED:
            return "BUYMA の会員IDが登録と異なります。サポートに連絡してください。";
        case INVALID_ARGUMENT:
            return "入力内容が API の受付条件に合いません。設定を確認してください。";
        case RATE_LIMITED:
            return "アクセスが集中しています。時間をおいて再度お試しください。";
        case UNAUTHENTICATED:
        case TOKEN_EXPIRED:
            return "端末が未承認です。BUYER ASSIST で端末承認を行ってください。";
        case ACCESS_DENIED:
            return "端末承認が拒否またはキャンセルされました。";
        case CANCELLED:
            return "承認をやめました。ツールを使うには、もう一度起動してください。";
        case EXPIRED_TOKEN:
            return "端末承認の有効期限が切れました。もう一度開始してください。";
        case UNAVAILABLE:
            return "通信障害で確認できませんでした。接続状況を確認して再度お試しください。";
        default:
            return "API の応答を確認できませんでした。時間をおいて再度お試しください。";
        }
    }
}
