package jp.elbeza.cap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.cap.internal.misc.CapFileUtil;
import jp.elbeza.cap.internal.network.CapServerResponse;
import jp.elbeza.sensil.AppTestSupport;
import jp.elbeza.sensil.ui.AppActivity;
import stubs.cap.CapServerStandIn;
import stubs.nativegame.NativeGame;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CapSDKTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private CapServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = CapTestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server only after the scheduler's background loop has ended, so its last run
        // does not send to a stopped server.
        CapTestSupport.waitForScheduler();
        server.stop();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Map<String, Object> call : server.callsTo("action")) {
            actions.add(call.get("user") + ":" + call.get("action"));
        }
        return actions;
    }

    /** Lets the requests in flight finish. */
    private static void settle() throws Exception {
        // Runs the main looper for 100 ms, then sleeps in real time so background requests can
        // finish, then idles again to run the callbacks they posted; this is used where a test
        // expects nothing to be sent, because there is no call count to wait for.
        AppTestSupport.idleFor(100);
        Thread.sleep(300);
        AppTestSupport.idle();
        CapTestSupport.waitForScheduler();
    }

    @Test
    public void initializeSendsTheInstallOnceAndTheUuidOfTheUser() throws Exception {
        CapTestSupport.startApp();
        assertTrue(CapTestSupport.initialize());
        CapSDK.setUserId("player-1");
        // setUserId sends the uuid call asynchronously, so the test polls for it instead of
        // asserting right away.
        AppTestSupport.idleUntil(() -> server.callsTo("uuid").size() == 1);

        assertTrue(CapSDK.isInitialized());
        Map<String, Object> install = server.callsTo("install").get(0);
        Map<String, Object> uuid = server.callsTo("uuid").get(0);
        assertEquals(CapTestSupport.APPID, install.get("appid"));
        assertEquals("player-1", uuid.get("user"));
        // The install call and the uuid call must carry the same device uuid, and it must have the
        // 36-character hex-and-hyphen form of a UUID.
        assertEquals(install.get("uuid"), uuid.get("uuid"));
        assertTrue(String.valueOf(uuid.get("uuid")).matches("[0-9a-f-]{36}"));

        // a new process: the install is remembered, the stored user is sent again
        CapTestSupport.startApp();
        assertTrue(CapTestSupport.initialize());
        // In the new process, initialize sends the stored user again (the second uuid call)
        // without any setUserId; the explicit sendUserAndDeviceInfo makes the third call, and
        // install is still sent only once.
        AppTestSupport.idleUntil(() -> server.callsTo("uuid").size() == 2);
        CapSDK.sendUserAndDeviceInfo();
        AppTestSupport.idleUntil(() -> server.callsTo("uuid").size() == 3);
        assertEquals("player-1", server.callsTo("uuid").get(2).get("user"));
        assertEquals(1, server.callsTo("install").size());
    }

    @Test
    public void firstStartAfterAReinstallDropsTheRestoredInstallAndUser() throws Exception {
        AppActivity app = CapTestSupport.startApp().get();
        CapTestSupport.initialize();
        CapSDK.setUserId("player-1");
        AppTestSupport.idleUntil(() -> server.callsTo("uuid").size() == 1);

        // reinstalled: the preferences come back from a backup, the app's files do not
        CapFileUtil.removeDir(new File(app.getFilesDir(), ".capsdk"));
        CapTestSupport.startApp();
        CapTestSupport.initialize();
        AppTestSupport.idleUntil(() -> server.callsTo("install").size() == 2);
        settle();
        assertEquals(1, server.callsTo("uuid").size());
        assertEquals("", CapSharedDataStore.loadUser());
    }

    @Test
    public void listenerHearsAFailedInitializeAndTheRetryOnForeground() throws Exception {
        // Failing servertime makes the first initialize report false; after pause().resume()
        // brings the app back to the foreground, the SDK retries, and both the listener and the
        // native side hear false and then true.
        server.failing.add("servertime");
        ActivityController<AppActivity> app = CapTestSupport.startApp();
        CapTestSupport.Listener listener = new CapTestSupport.Listener();
        CapSDK.initialize(app.get(), CapConfig.build(CapTestSupport.config()), listener);
        AppTestSupport.idleUntil(() -> listener.initialized.size() == 1);
        assertEquals(Arrays.asList(false), listener.initialized);
        assertFalse(CapSDK.isInitialized());

        server.failing.clear();
        app.pause().resume();
        AppTestSupport.idleUntil(() -> listener.initialized.size() == 2);

        assertEquals(Arrays.asList(false, true), listener.initialized);
        assertEquals(Arrays.asList("false", "true"), NativeGame.callsOf("nativeInitializeOnIntialized"));
        AppTestSupport.idleUntil(() -> server.callsTo("install").size() == 1);
    }

    @Test
    public void newUserClearsTheOldUsersCaches() throws Exception {
        CapTestSupport.startApp();
        CapTestSupport.initialize();
        CapSDK.setUserId("alice");
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY, 2);
        CapSDK.setUserId("bob");
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY, 2);
        settle();
        assertEquals(new ArrayList<String>(), actions());

        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY, 2);
        AppTestSupport.idleUntil(() -> server.callsTo("action").size() == 1);
        assertEquals(Arrays.asList("bob:login"), actions());
        assertEquals(Arrays.asList("alice", "bob"), Arrays.asList(server.callsTo("uuid").get(0).get("user"), server.callsTo("uuid").get(1).get("user")));
    }

    @Test
    public void dailyActionSendsWhenTheCountIsReachedOncePerIntervalAndTaskOnce() throws Exception {
        CapTestSupport.startApp();
        CapTestSupport.initialize();
        CapSDK.setUserId("player-1");
        // Trace of the loop: the task action with count 1 is sent on its first call and never
        // again, and the daily action with count 3 is sent on its third call. The fourth round
        // sends nothing, so tutorial comes before stage-clear.
        for (int i = 0; i < 4; i++) {
            CapTestSupport.performAction("stage-clear", CapSDK.QUEST_ACTION_TYPE_DAILY, 3);
            CapTestSupport.performAction("tutorial", CapSDK.QUEST_ACTION_TYPE_TASK, 1);
        }
        settle();
        assertEquals(Arrays.asList("player-1:tutorial", "player-1:stage-clear"), actions());

        // a day later, in a new process
        server.clockOffsetMSec = DAY;
        CapTestSupport.startApp();
        CapTestSupport.initialize();
        for (int i = 0; i < 3; i++) {
            CapTestSupport.performAction("stage-clear", CapSDK.QUEST_ACTION_TYPE_DAILY, 3);
            CapTestSupport.performAction("tutorial", CapSDK.QUEST_ACTION_TYPE_TASK, 1);
        }
        settle();
        assertEquals(Arrays.asList("player-1:tutorial", "player-1:stage-clear", "player-1:stage-clear"), actions());
    }

    @Test
    public void failedActionIsStoredAndSentAfterARestart() throws Exception {
        // With both servertime and action failing, initialize reports false and the action is kept
        // in the stored waiting queue; after a restart with the server answering, initialize sends
        // the queued action.
        server.failing.addAll(Arrays.asList("servertime", "action"));
        CapTestSupport.startApp();
        assertFalse(CapTestSupport.initialize());
        CapSDK.setUserId("player-1");
        CapSDK.performAction("tutorial", CapSDK.QUEST_ACTION_TYPE_TASK);
        settle();
        assertEquals(1, CapSharedDataStore.loadRequestWaitingQueues().size());

        server.failing.clear();
        CapTestSupport.startApp();
        assertTrue(CapTestSupport.initialize());
        AppTestSupport.idleUntil(() -> server.callsTo("action").size() == 1);
        assertEquals(Arrays.asList("player-1:tutorial"), actions());
    }

    @Test
    public void expiredQueuedActionIsDropped() throws Exception {
        server.failing.addAll(Arrays.asList("servertime", "action"));
        CapTestSupport.startApp();
        CapTestSupport.initialize();
        CapSDK.setUserId("player-1");
        CapSDK.performAction("login", CapSDK.QUEST_ACTION_TYPE_DAILY, 1);
        settle();
        assertEquals(1, CapSharedDataStore.loadRequestWaitingQueues().size());

        server.failing.clear();
        server.clockOffsetMSec = 2 * DAY;
        CapTestSupport.startApp();
        assertTrue(CapTestSupport.initialize());
        settle();
        assertEquals(new ArrayList<String>(), actions());
    }

    @Test
    public void retryEcodesRequeueTheActionOtherEcodesDoNot() throws Exception {
        CapTestSupport.startApp();
        CapTestSupport.initialize();
        CapSDK.setUserId("player-1");

        server.retryEcode = 6811;
        server.retryEcodeAnswers = 1;
        CapSDK.performAction("gacha", CapSDK.QUEST_ACTION_TYPE_TASK);
        AppTestSupport.idleUntil(() -> server.callsTo("action").size() == 2);
        settle();
        assertEquals(Arrays.asList("player-1:gacha", "player-1:gacha"), actions());

        server.retryEcode = 6810;
        server.retryEcodeAnswers = 1;
        CapSDK.performAction("friend", CapSDK.QUEST_ACTION_TYPE_TASK);
        settle();
        assertEquals(Arrays.asList("player-1:gacha", "player-1:gacha", "player-1:friend"), actions());
    }

    @Test
    public void maintenanceMakesTheCallsRefuse() throws Exception {
        server.maintenance = true;
        CapTestSupport.startApp();
        assertTrue(CapTestSupport.initialize());
        CapSDK.setUserId("player-1");
        CapSDK.sendUserAndDeviceInfo();
        CapSDK.performAction("tutorial", CapSDK.QUEST_ACTION_TYPE_TASK);
        settle();

        assertFalse(CapSDK.canOpenContentView());
        assertEquals(new ArrayList<>(), server.calls);
    }

    @Test
    public void configBuildAndToJsonRoundTrip() {
        // A content-view URL set after build must survive toJson and a second build, along with
        // every field of the test config.
        CapConfig config = CapConfig.build(CapTestSupport.config()).setContentViewUrl("https://example.com/wall");
        CapConfig copy = CapConfig.build(config.toJson());

        assertEquals(CapTestSupport.APPID, copy.getAppid());
        assertEquals(CapTestSupport.SECURE_KEY, copy.getSecureKey());
        assertEquals("ja", copy.getLang());
        assertEquals("https://example.com/wall", copy.getContentViewUrl());
        assertTrue(copy.isSandbox());
        assertTrue(copy.isCppModule());
        assertFalse(copy.isDebug());
        // Pins the OTP secret that the rebuilt config produces for these arguments.
        assertEquals("k3y-0f-app-2024!42abc", copy.getOTPSecret("abcdef", 42));
    }

    @Test
    public void errorTypeIsLookedUpByItsCode() {
        // fromInteger maps the code -2 to ServerFail.
        assertEquals(CapServerResponse.ERROR_TYPE.ServerFail, CapServerResponse.ERROR_TYPE.fromInteger(-2));
    }
}
