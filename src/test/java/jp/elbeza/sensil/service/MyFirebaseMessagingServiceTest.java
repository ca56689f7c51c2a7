/*
 * Checks that a Firebase data message becomes a notification on the sensil_default channel, titled
 * by the message's title and with the first loc-args entry of its JSON pattern as text. Messages
 * go through AppTestSupport.deliverPush, which starts the service that the manifest resolves for
 * the messaging event. The second test shows that a pattern that is not JSON still posts a
 * notification, with empty text.
 */
package jp.elbeza.sensil.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.elbeza.sensil.AppTestSupport;
import jp.elbeza.sensil.ui.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * The shadow of the app's NotificationManager, which keeps the posted notifications for
     * inspection.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensTheApp() {
        AppTestSupport.startApp();
        AppTestSupport.deliverPush("Event", "{\"loc-args\":[\"Boss raid at 8pm\"]}");
        // The second push replaces the first, so one notification is left; loc-args entries after
        // the first are ignored.
        AppTestSupport.deliverPush("Sale", "{\"loc-args\":[\"50% off today\",\"ignored\"]}");

        assertEquals(1, notifications().size());
        Notification shown = notifications().getNotification(0);
        assertEquals("sensil_default", shown.getChannelId());
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off today", shown.extras.getString(Notification.EXTRA_TEXT));
        // The same text also goes into the expanded big-text style.
        assertEquals("50% off today", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The notification goes away once tapped.
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping opens AppActivity through an activity PendingIntent.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue(shadowOf(shown.contentIntent).isActivityIntent());
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void patternThatIsNotJsonStillPostsANotification() {
        AppTestSupport.startApp();
        AppTestSupport.deliverPush("Event", "Boss raid at 8pm");

        Notification shown = notifications().getNotification(0);
        assertEquals("sensil_default", shown.getChannelId());
        // When the pattern is not JSON the message's title is not shown.
        assertNotEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
