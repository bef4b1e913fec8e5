package com.ea.nimble;

public class Utility {

    /**
     * Runs the runnable on a new thread, off the main thread.
     */
    public static void runOnWorkerThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
