package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.ea.gp.candcwarzones.ScorpionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The ad screen, opened by the native side while the game runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HtmlAdActivityTest.ShadowHtmlAdActivity.class)
public class HtmlAdActivityTest {
    /** Records the screen's calls to the native side. */
    @Implements(HtmlAdActivity.class)
    public static class ShadowHtmlAdActivity extends ShadowActivity {
        /**
         * A blocking queue, so the test can wait with a timeout for reports that may come from
         * another thread.
         */
        static final LinkedBlockingQueue<String> reported = new LinkedBlockingQueue<>();

        @Implementation
        protected static void onAdClicked() {
            reported.add("onAdClicked");
        }

        @Implementation
        protected static void onDismiss() {
            // Records whether dismissal was reported on the main thread. The test expects false.
            reported.add("onDismiss:" + (Thread.currentThread() == android.os.Looper.getMainLooper().getThread()));
        }
    }

    /**
     * A touch at (10, 10) with no meta state, using the same down and event time.
     */
    private static MotionEvent touch(int action) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
    }

    @Test
    public void showAdUrlOpensTheAdWhichReportsClicksAndItsDismissal() throws Exception {
        // Holds the game's background launch work so it never runs here.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ScorpionActivity game = Robolectric.buildActivity(ScorpionActivity.class).setup().get();

        HtmlAdActivity.showAdURL("https://ads.localhost/offer");
        // Robolectric only records the start. The next line builds the ad activity from that exact
        // intent so its extras carry the URL.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(HtmlAdActivity.class.getName(), started.getComponent().getClassName());
        HtmlAdActivity ad = Robolectric.buildActivity(HtmlAdActivity.class, started).setup().get();
        // The ad screen's title.
        assertEquals("Game", ad.getTitle().toString());

        ViewGroup layout = (ViewGroup) ad.findViewById(android.R.id.content);
        // The WebView is the first child of the first child of the content view.
        WebView web = (WebView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        assertEquals("https://ads.localhost/offer", shadowOf(web).getLastLoadedUrl());
        // The close button is found by view id 666.
        Button close = (Button) ad.findViewById(666);
        assertEquals("X", close.getText().toString());

        // A down followed by a move on the WebView counts as one ad click.
        web.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        web.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE));
        // Waits up to 5 s, since the click report need not arrive synchronously.
        assertEquals("onAdClicked", ShadowHtmlAdActivity.reported.poll(5, TimeUnit.SECONDS));
        // No second report arrives within 200 ms for the same gesture.
        assertNull(ShadowHtmlAdActivity.reported.poll(200, TimeUnit.MILLISECONDS));

        assertFalse(ad.isFinishing());
        // Pressing the close button finishes the screen.
        close.performClick();
        assertTrue(ad.isFinishing());
        // Dismissal is reported off the main thread, so the poll waits for it.
        assertEquals("onDismiss:false", ShadowHtmlAdActivity.reported.poll(5, TimeUnit.SECONDS));
    }
}
