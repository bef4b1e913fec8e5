/*
 * Calls GcmIntentService.onHandleWork directly with hand-built push intents and checks what the
 * service leaves behind: notifications in the shadow NotificationManager and tracking events
 * stored in SharedPreferences. No activity is created, so the game is neither running nor in the
 * foreground. message and storedEvents are package-level helpers that PushToRunningGameTest also
 * uses.
 */
package com.ea.eadp.pushnotification.forwarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages with the game in the background and not running. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private GcmIntentService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // create runs the service's onCreate, so onHandleWork can be called without the job
        // scheduler.
        service = Robolectric.buildService(GcmIntentService.class).create().get();
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Takes extras as key and value pairs: message("alert", "Hi", "pushId", "p1") sets two extras.
     * The count must be even.
     */
    static Intent message(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    static String storedEvents(Context context) {
        // Reads the same preferences file and key as AndroidPushService. The default "[]" makes no
        // backlog compare equal to an empty one.
        return context.getSharedPreferences("PushTrackingEvents", Context.MODE_PRIVATE).getString("events", "[]");
    }

    @Test
    public void aBackgroundMessageIsPostedAsANotificationThatForwardsIt() {
        // The collapse_key becomes the notification tag with id 0, as the lookup by "base" and 0
        // shows.
        service.onHandleWork(message("alert", "Your base is ready", "pushId", "p1", "pnType", "offer", "collapse_key", "base"));

        assertEquals(1, notifications.size());
        Notification notification = notifications.getNotification("base", 0);
        assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your base is ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Your base is ready", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        PendingIntent tap = notification.contentIntent;
        // Tapping the notification sends a broadcast to PushBroadcastForwarder carrying the
        // message's extras; it does not start an activity directly.
        assertTrue(shadowOf(tap).isBroadcast());
        Intent forwarded = shadowOf(tap).getSavedIntent();
        assertEquals(PushBroadcastForwarder.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("p1", forwarded.getStringExtra("pushId"));
        assertEquals("base", forwarded.getStringExtra("collapse_key"));
    }

    @Test
    public void withoutACollapseKeyTheNotificationIdIsThePushIdsHash() {
        // do_not_collapse counts as having no collapse key: the tag is null and the id is the
        // pushId's hashCode.
        service.onHandleWork(message("alert", "Hello", "pushId", "p2", "collapse_key", "do_not_collapse"));

        assertEquals(1, notifications.size());
        assertEquals("Hello", notifications.getNotification(null, "p2".hashCode()).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anIntentWithoutExtrasOrASendErrorPostsNothing() {
        service.onHandleWork(new Intent("com.google.android.c2dm.intent.RECEIVE"));
        // A message with no extras and one with message_type send_error are both ignored, and
        // neither stores a tracking event.
        service.onHandleWork(message("message_type", "send_error", "alert", "Hello", "pushId", "p3"));

        assertEquals(0, notifications.size());
        assertEquals("[]", storedEvents(service));
    }

    @Test
    public void theReceivedEventIsStoredWhileTheGameIsNotRunningUnlessEnsEventsDisablesIt() {
        // ensEvents 1 suppresses the stored NOTIFICATION_RECEIVED event, while 2 keeps it. The
        // expected string fixes the field order as pushId, pnType, eventType.
        service.onHandleWork(message("alert", "Hello", "pushId", "p4", "ensEvents", "1"));
        assertEquals("[]", storedEvents(service));

        service.onHandleWork(message("alert", "Hello", "pushId", "p5", "pnType", "offer", "ensEvents", "2"));
        assertEquals("[{\"pushId\":\"p5\",\"pnType\":\"offer\",\"eventType\":\"NOTIFICATION_RECEIVED\"}]", storedEvents(service));
    }
}
