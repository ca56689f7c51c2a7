// Stand-in for the native game library: JNIInterface's native methods, recorded in NativeGame.
package stubs.nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.elbeza.sensil.jni.JNIInterface;

/**
 * Robolectric shadow for JNIInterface: each native method only logs its name and arguments through
 * NativeGame, running no native code, and nativeProcessUrlScheme always returns false whatever
 * path it gets.
 */
@Implements(JNIInterface.class)
public class ShadowJNIInterface {
    @Implementation
    protected static void nativeSetDeviceToken(String token) {
        NativeGame.record("nativeSetDeviceToken", token);
    }

    @Implementation
    protected static void nativeAppWillEnterForeground() {
        NativeGame.record("nativeAppWillEnterForeground");
    }

    @Implementation
    protected static void nativeAppDidEnterBackground() {
        NativeGame.record("nativeAppDidEnterBackground");
    }

    @Implementation
    protected static void nativeCallWebStatusHandler(int status) {
        NativeGame.record("nativeCallWebStatusHandler", status);
    }

    @Implementation
    protected static void nativeCallWithURLString(String url) {
        NativeGame.record("nativeCallWithURLString", url);
    }

    @Implementation
    protected static boolean nativeProcessUrlScheme(String path) {
        NativeGame.record("nativeProcessUrlScheme", path);
        return false;
    }

    @Implementation
    protected static void nativeSetSystemInformation(String sysinfo) {
        NativeGame.record("nativeSetSystemInformation", sysinfo);
    }

    @Implementation
    protected static void nativeCallLoginToTwitter(String token, String tokenSecret) {
        NativeGame.record("nativeCallLoginToTwitter", token, tokenSecret);
    }

    @Implementation
    protected static void nativeCallLogoutToTwitter() {
        NativeGame.record("nativeCallLogoutToTwitter");
    }

    @Implementation
    protected static void natvieShowLoading(int type) {
        NativeGame.record("natvieShowLoading", type);
    }

    @Implementation
    protected static void natvieCallSharePhotoToTweet(int flag) {
        NativeGame.record("natvieCallSharePhotoToTweet", flag);
    }

    @Implementation
    protected static void nativeCallTextField(String text) {
        NativeGame.record("nativeCallTextField", text);
    }
}
