package jp.elbeza.cap.internal.network;

/**
 * Outcome of one HTTP request: onSuccess for status 200 with the body, onFail otherwise.
 */
public interface CapHttpResponseListener {
    void onSuccess(int statusCode, String response);

    void onFail(int statusCode);
}
