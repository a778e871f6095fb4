/*
 * Holds one process-wide single-thread executor, created when the class loads. Tasks run one at a
 * time in submission order, and nothing here shuts it down.
 */
package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor sampling runs on: one worker thread, so sampling runs never overlap.
 */
public class ExecutorHolder {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static ExecutorService getExecutor() {
        return EXECUTOR;
    }
}
