package jp.elbeza.cap;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.elbeza.cap.internal.CapClient;
import jp.elbeza.cap.internal.CapClientConnector;
import jp.elbeza.cap.internal.CapDevice;
import jp.elbeza.cap.internal.CapServerTime;
import jp.elbeza.cap.internal.network.CapHttpUtil;
import jp.elbeza.cap.internal.network.CapRequestQueue;
import jp.elbeza.cap.internal.network.CapRequestScheduledExecutor;
import jp.elbeza.sensil.AppTestSupport;
import jp.elbeza.sensil.ui.AppActivity;
import stubs.cap.CapServerStandIn;
import stubs.nativegame.NativeGame;

/**
 * Runs CapSDK against the CAP server stand-in the way the native game does.
 */
public final class CapTestSupport {
    public static final int APPID = 2024;
    public static final String SECURE_KEY = "k3y-0f-app-2024!";

    private CapTestSupport() {
    }

    /** The native game's config: sandbox, the app's id and key, C++ module. */
    public static String config() {
        return "{\"appid\":" + APPID + ",\"securekey\":\"" + SECURE_KEY + "\",\"lang\":\"ja\",\"sandbox\":true,\"debug\":false,\"cppmodule\":true}";
    }

    public static CapServerStandIn server() throws Exception {
        CapServerStandIn server = new CapServerStandIn(APPID, SECURE_KEY);
        CapConfig.sCapServerSandboxHost = server.host();
        return server;
    }

    /**
     * A new process: the SDK's singletons are dropped (the preferences stay), then the app starts.
     */
    public static ActivityController<AppActivity> startApp() throws Exception {
        waitForScheduler();
        for (Class<?> type : new Class<?>[]{CapClient.class, CapDevice.class, CapClientConnector.class, CapHttpUtil.class,
                CapRequestQueue.class, CapRequestScheduledExecutor.class, CapServerTime.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field lastForeground = CapClient.class.getDeclaredField("sLastForegroundCalledTimeMSec");
        lastForeground.setAccessible(true);
        lastForeground.set(null, 0L);
        return AppTestSupport.startApp();
    }

    /**
     * CapSDK.initialize(json) as the native game calls it, until native hears the result and the
     * install request it sends is done; returns what native heard.
     */
    public static boolean initialize() throws Exception {
        return initialize(config());
    }

    public static boolean initialize(String config) throws Exception {
        int before = NativeGame.callsOf("nativeInitializeOnIntialized").size();
        CapSDK.initialize(config);
        AppTestSupport.idleUntil(() -> NativeGame.callsOf("nativeInitializeOnIntialized").size() > before);
        waitForRequests();
        return Boolean.parseBoolean(NativeGame.callsOf("nativeInitializeOnIntialized").get(before));
    }

    /**
     * CapSDK.performAction, then waits until no request is in flight: a request made while another
     * is in flight waits in the queue for the scheduler's next run.
     */
    public static void performAction(String action, String actionType, int count) throws Exception {
        CapSDK.performAction(action, actionType, count);
        waitForRequests();
    }

    private static void waitForRequests() throws Exception {
        AppTestSupport.idleUntil(() -> !CapRequestQueue.getInstance().isActiveRunning());
    }

    /** Waits until the request scheduler's background loop has ended. */
    public static void waitForScheduler() throws Exception {
        AppTestSupport.idleUntil(() -> !CapRequestScheduledExecutor.getInstance().isRunning());
    }

    /** A listener that keeps what it hears. */
    public static class Listener implements CapSDKListener, CapSDKContentViewListener {
        public final List<Boolean> initialized = Collections.synchronizedList(new ArrayList<Boolean>());
        public final List<String> dismissed = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onInitialized(boolean success) {
            initialized.add(success);
        }

        @Override
        public void onLogged(String message) {
        }

        @Override
        public void onContentViewDismissed(String contentId, int responseCode) {
            dismissed.add(contentId + " " + responseCode);
        }
    }
}
