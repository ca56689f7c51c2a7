package jp.elbeza.cap;

/**
 * Receives the result of CapSDK.initialize and, while set, every SDK log line.
 */
public interface CapSDKListener {
    void onInitialized(boolean success);

    void onLogged(String message);
}
