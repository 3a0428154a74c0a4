package app.call;

import app.calls.Contact;

/**
 * Receives a Contact; one abstract method, so lambdas work.
 */
public interface EventListener {
    void onEvent(Contact contact);
}
