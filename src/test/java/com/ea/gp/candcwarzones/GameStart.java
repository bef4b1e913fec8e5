/*
 * Launches ScorpionActivity under Robolectric and runs the main looper until the activity logs
 * that the launch sequence finished, or until 30 seconds pass. It then lists the files unpacked
 * under external storage's Android/data and fails if the sequence never finished. Completion is
 * detected from the captured log, not from a callback.
 */
package com.ea.gp.candcwarzones;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Starts the game under Robolectric, doing the device's part only: free external storage, the
 * launch of ScorpionActivity, and the main looper running while the bootstrap data unpacks.
 * Run with: mvn -B test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        File storage = Environment.getExternalStorageDirectory();
        // Gives the external storage directory nonzero block counts, so any StatFs query on it
        // sees free space.
        ShadowStatFs.registerStats(storage, 262144, 262144, 262144);

        Robolectric.buildActivity(ScorpionActivity.class).setup();
        long deadline = System.currentTimeMillis() + 30000;
        // Sleeping lets the background unpacking move on between idles, and each idle runs
        // whatever that work posted to the main looper.
        while (!launchSequenceFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Unpacked files:");
        try (Stream<Path> files = Files.walk(new File(storage, "Android/data").toPath())) {
            files.filter(Files::isRegularFile).forEach(System.out::println);
        }
        if (!launchSequenceFinished()) {
            throw new AssertionError("The launch sequence did not finish.");
        }
    }

    static boolean launchSequenceFinished() {
        // Matches the exact message that ScorpionActivity.launchSequenceFinished logs under its
        // TAG.
        return ShadowLog.getLogsForTag("ScorpionActivity").stream()
                .anyMatch(log -> log.msg.equals("Launch sequence finished."));
    }
}
