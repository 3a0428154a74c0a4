// Stand-in for mobile-ffmpeg (which no registry here serves), with only the members this app calls.
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs FFmpeg commands. There is no FFmpeg here: a run copies the {@code -i} input file unchanged to
 * the output file (the last argument) and reports success, or reports failure when the input is
 * missing or unreadable. Runs happen at once, on the caller's thread.
 */
public final class FFmpeg {
    private static final int RETURN_CODE_SUCCESS = 0;
    private static final int RETURN_CODE_FAILURE = 1;
    private static final AtomicLong EXECUTION_IDS = new AtomicLong(3000);

    private FFmpeg() {
    }

    /** Runs the command and calls back with its execution id and return code; returns the id. */
    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long executionId = EXECUTION_IDS.incrementAndGet();
        // The callback runs before the id is returned, so callers never hold the id first, unlike
        // mobile-ffmpeg, where the callback comes later from a background thread.
        callback.apply(executionId, run(arguments));
        return executionId;
    }

    private static int run(String[] arguments) {
        String input = null;
        for (int i = 0; i + 1 < arguments.length; i++) {
            if ("-i".equals(arguments[i])) {
                input = arguments[i + 1];
            }
        }
        String output = arguments.length == 0 ? null : arguments[arguments.length - 1];
        if (input == null || output == null || output.equals(input) || !new File(input).isFile()) {
            return RETURN_CODE_FAILURE;
        }
        try {
            Files.copy(new File(input).toPath(), new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return RETURN_CODE_SUCCESS;
        } catch (IOException e) {
            return RETURN_CODE_FAILURE;
        }
    }
}
