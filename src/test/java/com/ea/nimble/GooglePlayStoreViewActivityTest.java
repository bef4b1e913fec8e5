package com.ea.nimble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ea.gp.candcwarzones.ScorpionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The store link, asked for by the native side while the game runs. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreViewActivityTest {
    @Test
    public void showProductOpensTheStorePageAndTheScreenHasItsConfiguredTitle() {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ScorpionActivity game = Robolectric.buildActivity(ScorpionActivity.class).setup().get();

        assertTrue(GooglePlayStoreViewActivity.showProduct("com.example.product"));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.example.product", started.getDataString());

        assertFalse(GooglePlayStoreViewActivity.showProduct(""));
        assertNull(shadowOf(game).getNextStartedActivity());

        GooglePlayStoreViewActivity store = Robolectric.buildActivity(GooglePlayStoreViewActivity.class).setup().get();
        assertEquals("Store", store.getTitle().toString());
    }
}
