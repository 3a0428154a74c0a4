// Stand-in for mobile-ffmpeg (which no registry here serves), with only the members this app calls.
package com.arthenica.mobileffmpeg;

/** Told the outcome of an asynchronous FFmpeg run. */
public interface ExecuteCallback {
    /** returnCode: 0 success, 255 cancelled, anything else failure. */
    void apply(long executionId, int returnCode);
}
