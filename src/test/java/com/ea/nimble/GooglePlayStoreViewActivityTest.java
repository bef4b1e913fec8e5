/*
 * Tests the static store-link call while a game activity runs. A product id starts a VIEW intent
 * for its market: link from that activity, and an empty id returns false and starts nothing. Once
 * Robolectric checks that activities resolve, the call opens the store's https page, which a
 * browser handles. The test also checks the store screen's title.
 */
package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ea.gp.candcwarzones.ScorpionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The store link, asked for by the native side while the game runs. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreViewActivityTest {
    @Test
    public void showProductOpensTheStorePageOrItsWebPageAndTheScreenHasItsConfiguredTitle() {
        // Holds the game's background launch work so it never runs here.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ScorpionActivity game = Robolectric.buildActivity(ScorpionActivity.class).setup().get();

        assertTrue(GooglePlayStoreViewActivity.showProduct("com.example.product"));
        // The intent is recorded on the game activity, so the link is started from the running
        // game.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.example.product", started.getDataString());

        // An empty id returns false.
        assertFalse(GooglePlayStoreViewActivity.showProduct(""));
        // An empty id starts nothing.
        assertNull(shadowOf(game).getNextStartedActivity());

        // Without a store app, the store's web page opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The fallback page for the same product id.
        String page = "https://play.google.com/store/apps/details?id=com.example.product";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // A browser is registered only for the web-page intent. With checkActivities on, the
        // market: intent no longer resolves and the web page is chosen.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        assertTrue(GooglePlayStoreViewActivity.showProduct("com.example.product"));
        assertEquals(page, shadowOf(game).getNextStartedActivity().getDataString());

        // Built as an activity on its own, apart from showProduct.
        GooglePlayStoreViewActivity store = Robolectric.buildActivity(GooglePlayStoreViewActivity.class).setup().get();
        assertEquals("Store", store.getTitle().toString());
    }
}
