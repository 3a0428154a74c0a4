package app.call;

import app.calls.CallRecord;

/**
 * Single-method callback receiving a CallRecord; usable as a lambda.
 */
public interface ResultListener {
    void onResult(CallRecord record);
}
