/*
 * Contract for a bit flag: its mask and whether it starts enabled.
 */
package app.json;

public interface FeatureFlag {

    int getMask();

    boolean enabledByDefault();

}
