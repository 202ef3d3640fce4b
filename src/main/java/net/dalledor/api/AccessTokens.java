package net.dalledor.api;

/** ApiClient が使うアクセストークンの取得と更新。 */
public interface AccessTokens {
    /** 有効なアクセストークンを返す。必要なら更新する。 */
    String accessToken();

    /** 手元のトークンを捨てて、新しいアクセストークンを取得する。 */
    String refreshAccessToken();
}
