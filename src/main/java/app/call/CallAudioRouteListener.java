/*
 * Single-method callback that receives an integer status value.
 */
package app.call;

public interface CallAudioRouteListener {
    void onStatus(int status);
}
