/*
 * Callback that carries the outcome of a finished answer or decline swipe.
 */
package app.call;

/**
 * Told by CallSwipeButton when a swipe completes: true to answer, false to decline.
 */
public interface SwipeStateListener {
    void onStateChanged(boolean answered);
}
