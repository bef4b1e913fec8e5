/*
 * Drives one ScorpionActivity under Robolectric through launch, new intent, background,
 * foreground, recreation and finish. At each step it checks three things: the native hooks the
 * shadow records, the event attributes the lifecycle derives from intents, and the events an
 * observer proxy receives. The shadow's list is static and the lifecycle is a process-wide
 * singleton, so the whole sequence is one test method and the order of its steps matters.
 */
package com.ea.eadp.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.ea.gp.candcwarzones.ScorpionActivity;
import com.ea.nimble.ApplicationEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** One game process, from its launch to its quit: the lifecycle is process-wide. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowApplicationLifecycleImpl.class)
public class ApplicationLifecycleTest {
    @Test
    public void reportsTheGamesLifeAndRecordsItsIntents() {
        // AsyncTasks are queued and not run, so background work that the launch starts does not
        // run during the test.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        List<String> observed = new ArrayList<>();
        // A dynamic proxy records the name of each interface method called, so no class
        // implementing all nine methods is needed. The handler returns null either way, which
        // suits the void methods.
        ApplicationLifecycle.registerActivityEventObserver((ApplicationLifecycle.ActivityEventObserver) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ApplicationLifecycle.ActivityEventObserver.class},
                (proxy, method, args) -> observed.add(method.getName()) ? null : null));
        List<String> reported = ShadowApplicationLifecycleImpl.reported;
        // Before any activity exists there is no current activity, so the game does not count as
        // running.
        assertFalse(ApplicationEnvironment.isMainApplicationRunning());

        Intent launchIntent = new Intent(Intent.ACTION_MAIN).setData(Uri.parse("ea://socialsharing/item"))
                .putExtra("PushNotification", "true").putExtra("pushId", "p1").putExtra("pnType", "offer");
        // setup runs create, start, postCreate, resume and visible, so exactly one launch is
        // reported and the observer sees created, started and resumed.
        ActivityController<ScorpionActivity> game = Robolectric.buildActivity(ScorpionActivity.class, launchIntent).setup();
        assertEquals(List.of("launch"), reported);
        assertTrue(ApplicationEnvironment.isMainApplicationRunning());
        // The launch intent's data URI, PushNotification flag and extras come back as AppLaunch
        // attributes, with the flag turned into mode pn.
        assertEquals("ea://socialsharing/item", ApplicationLifecycle.getEventAttribute("AppLaunch.url"));
        assertEquals("pn", ApplicationLifecycle.getEventAttribute("AppLaunch.mode"));
        assertEquals("p1", ApplicationLifecycle.getEventAttribute("AppLaunch.pushId"));
        assertEquals("offer", ApplicationLifecycle.getEventAttribute("AppLaunch.pnType"));
        assertEquals(List.of("onActivityCreated", "onActivityStarted", "onActivityResumed"), observed);

        // A push intent that arrives while the game runs is reported under AppResume rather than
        // AppLaunch.
        game.newIntent(new Intent().putExtra("PushNotification", "true").putExtra("pushId", "p2").putExtra("pnType", "news"));
        assertEquals("pn", ApplicationLifecycle.getEventAttribute("AppResume.mode"));
        assertEquals("p2", ApplicationLifecycle.getEventAttribute("AppResume.pushId"));
        assertEquals("news", ApplicationLifecycle.getEventAttribute("AppResume.pnType"));
        assertTrue(observed.contains("onNewIntent"));

        // Going to the background reports suspend, and coming back reports resume.
        game.pause().stop();
        assertEquals(List.of("launch", "suspend"), reported);
        game.restart().resume();
        assertEquals(List.of("launch", "suspend", "resume"), reported);

        // A configuration-change recreation destroys and rebuilds the activity but reports
        // nothing, so it counts neither as a quit nor as a relaunch.
        game.recreate();
        assertEquals(List.of("launch", "suspend", "resume"), reported);

        // Calling finish before destroy makes it a real exit: quit is reported and there is no
        // longer a current activity.
        game.get().finish();
        game.pause().stop().destroy();
        assertEquals(List.of("launch", "suspend", "resume", "quit"), reported);
        assertFalse(ApplicationEnvironment.isMainApplicationRunning());
        assertTrue(observed.containsAll(List.of("onActivityPaused", "onActivityStopped", "onActivityDestroyed")));
    }
}
