/*
 * Follows one process through three phases of push handling: a message before the game launches, a
 * message while ScorpionActivity is resumed, and a message after the tracking server stops. It
 * checks the job the receiver enqueues, the notifications posted, the POSTs the TrackingServer
 * sees, the stored backlog and the AppResume attributes from the forwarded intent. Like
 * ApplicationLifecycleTest it is a single method, because the lifecycle and the
 * PushLifecycleCallbacks flag are process-wide.
 */
package com.ea.eadp.pushnotification.forwarding;

import static com.ea.eadp.pushnotification.forwarding.GcmIntentServiceTest.message;
import static com.ea.eadp.pushnotification.forwarding.GcmIntentServiceTest.storedEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.ea.eadp.pushnotification.server.TrackingServer;
import com.ea.gp.candcwarzones.ScorpionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/** One game process: messages before the launch, to the running game, and with the tracking server gone. */
@RunWith(RobolectricTestRunner.class)
public class PushToRunningGameTest {
    @Test
    public void messagesAreTrackedAndForwardedToTheRunningGame() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        Application app = RuntimeEnvironment.getApplication();
        TrackingServer server = new TrackingServer();
        // Puts the server's URL into the manifest meta-data under the key AndroidPushService
        // reads, so tracking POSTs reach this server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.ea.nimble.pushtng.tracking.url", server.getUrl());

        // The push host's broadcast reaches the receiver, which enqueues the work for the service.
        Intent beforeLaunch = message("alert", "Hello", "pushId", "p1", "pnType", "offer");
        // setPackage addresses the broadcast to this app so its receiver gets it, and idling the
        // main looper delivers it.
        app.sendBroadcast(new Intent(beforeLaunch).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // The receiver only schedules work and does not run the service, so the test creates the
        // service and calls onHandleWork itself.
        assertEquals(GcmIntentService.class.getName(), jobs.get(0).getService().getClassName());

        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        service.onHandleWork(beforeLaunch);
        // With the game not running, the received event is only stored, so the server has no
        // requests yet.
        assertTrue(server.getRequests().isEmpty());

        // setup resumes the activity, which sets PushLifecycleCallbacks.inForeground through the
        // observer that ScorpionActivity registers.
        ActivityController<ScorpionActivity> game = Robolectric.buildActivity(ScorpionActivity.class).setup();
        service.onHandleWork(message("alert", "Your base is ready", "pushId", "p2", "pnType", "news"));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the message from before the launch was posted.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // The foreground send drains the backlog first: p1 comes out of storage, then p2's
        // NOTIFICATION_RECEIVED is sent, and nothing is left stored.
        assertEquals(2, server.getRequests().size());
        JSONObject stored = new JSONObject(server.getRequests().get(0));
        JSONObject received = new JSONObject(server.getRequests().get(1));
        assertEquals("p1", stored.getString("pushId"));
        assertEquals("p2", received.getString("pushId"));
        assertEquals("news", received.getString("pnType"));
        assertEquals("NOTIFICATION_RECEIVED", received.getString("eventType"));
        assertEquals("[]", storedEvents(app));

        // The forwarder brings the message to the running game.
        Intent started = shadowOf(app).getNextStartedActivity();
        // In the foreground the message is forwarded instead of posted, and the forwarder starts
        // the app's launch activity with the message extras and PushNotification set.
        assertEquals(ScorpionActivity.class.getName(), started.getComponent().getClassName());
        game.newIntent(started);
        assertEquals("pn", ApplicationLifecycle.getEventAttribute("AppResume.mode"));
        assertEquals("p2", ApplicationLifecycle.getEventAttribute("AppResume.pushId"));
        assertEquals("news", ApplicationLifecycle.getEventAttribute("AppResume.pnType"));

        // With the server stopped the POST fails, so the new event stays in the backlog.
        server.stop();
        service.onHandleWork(message("alert", "Hello", "pushId", "p3"));
        assertEquals("p3", new org.json.JSONArray(storedEvents(app)).getJSONObject(0).getString("pushId"));
    }
}
