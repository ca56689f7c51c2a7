package jp.elbeza.cap;

/**
 * Told when a content view closes, with one of the CapSDK.CONTENTVIEW_RESPONSECODE_* codes.
 */
public interface CapSDKContentViewListener {
    void onContentViewDismissed(String contentId, int responseCode);
}
