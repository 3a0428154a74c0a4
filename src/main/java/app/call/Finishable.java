package app.call;

/**
 * No-argument single-method callback; a lambda or method reference fits.
 */
public interface Finishable {
    void onFinished();
}
