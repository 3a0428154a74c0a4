package app.common;

/**
 * Marks a screen whose list the queue adapter belongs to; the adapter keeps it as its owner.
 */
public interface Refreshable {
}
