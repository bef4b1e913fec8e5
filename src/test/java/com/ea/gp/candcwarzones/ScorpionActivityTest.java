/*
 * Exercises the game activity's launch under Robolectric. Each test registers a free-space figure
 * for external storage and builds the activity. It then drains the paused AsyncTask executor and
 * the main looper, so the background unpack and its result run when the test chooses. The tests
 * cover four cases: enough space unpacks the bootstrap files, stores the version and finishes the
 * launch sequence; too little space shows a dialog whose dismissal finishes the activity; a failed
 * unpack finishes it; and a result that arrives while the activity is paused takes effect only on
 * resume.
 */
package com.ea.gp.candcwarzones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScorpionActivityTest {
    /**
     * 5 * 1024 * 1024 / 4096 = 1280 blocks, which is 5 MiB at Robolectric's 4096-byte StatFs
     * blocks. The tests show that 1280 blocks is enough and 1279 is not.
     */
    private static final int MINIMUM_BLOCKS = 5 * 1024 * 1024 / 4096;

    /**
     * Holds every AsyncTask background job until runAll, so no unpacking happens during setup.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final File appFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.ea.gp.candcwarzones");

    @Before
    public void setUp() {
        // This must come before launch, or the task started during creation would go to the
        // default executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    private ActivityController<ScorpionActivity> launch(int freeBlocks) {
        // Free, available and total block counts are all set to the same figure.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks, freeBlocks, freeBlocks);
        // setup() drives the activity through create, start and resume before the test looks at
        // it.
        return Robolectric.buildActivity(ScorpionActivity.class).setup();
    }

    private void runBackgroundAndMain() {
        // The background work runs first so the task can post its result. Only then does idling
        // the main looper deliver it. In the reverse order the result would stay queued.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchUnpacksTheBootstrapDataAndFinishesTheSequence() {
        ScorpionActivity activity = launch(MINIMUM_BLOCKS).get();
        runBackgroundAndMain();

        assertTrue(new File(appFolder, "published_bootstrap/bootstrap.txt").isFile());
        assertTrue(new File(appFolder, ".nomedia").isFile());
        assertEquals("1.11.0", activity.getSharedPreferences("GamePrefsFile", Context.MODE_PRIVATE)
                .getString("BootstrapVersion", null));
        assertTrue(GameStart.launchSequenceFinished());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tooLittleSpaceShowsADialogWhoseDismissalFinishes() {
        ScorpionActivity activity = launch(MINIMUM_BLOCKS - 1).get();
        runBackgroundAndMain();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.dismiss();
        // The dismissal listener is delivered through the main looper, so finishing is only
        // visible after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(GameStart.launchSequenceFinished());
    }

    @Test
    public void unpackFailureFinishes() throws Exception {
        // The parent must exist for createNewFile to succeed.
        appFolder.getParentFile().mkdirs();
        appFolder.createNewFile();  // a file where the app folder goes: nothing can be unpacked
        ScorpionActivity activity = launch(MINIMUM_BLOCKS).get();
        runBackgroundAndMain();

        assertTrue(activity.isFinishing());
        assertFalse(GameStart.launchSequenceFinished());
    }

    @Test
    public void aTaskCompletedWhilePausedStartsTheNextStepOnResume() {
        // The activity is paused before the task runs, so the task's completion lands while it is
        // not resumed.
        ActivityController<ScorpionActivity> controller = launch(MINIMUM_BLOCKS).pause();
        runBackgroundAndMain();
        assertFalse(GameStart.launchSequenceFinished());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameStart.launchSequenceFinished());
    }
}
