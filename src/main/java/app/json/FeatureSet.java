/*
 * Set of enabled FeatureFlag masks packed into a single int.
 */
package app.json;

public final class FeatureSet<F extends FeatureFlag>
{

    protected int bits;

    protected FeatureSet(int mask) { bits = mask; }

    /**
     * Starts from the flags enabled by default; for example, enabled masks 1 and 4 give bits 5.
     * More than 31 entries throws, and an empty array gives 0.
     */
    public static <F extends FeatureFlag> FeatureSet<F> fromFeatures(F[] features)
    {
        if (features.length > 31) {
            String desc = features[0].getClass().getName();
            throw new IllegalArgumentException(String.format(
                    "Can not use type `%s` with JacksonFeatureSet: too many entries (%d > 31)",
                    desc, features.length));
        }
        int flags = 0;
        for (F f : features) {
            if (f.enabledByDefault()) {
                flags |= f.getMask();
            }
        }

        return new FeatureSet<F>(flags);
    }

    public FeatureSet<F> withFeature(F f) {
        int newFlags = bits | f.getMask();
        // Returns this unchanged when the bit is already set, otherwise a new set.
        return (newFlags == bits) ? this : new FeatureSet<F>(newFlags);
    }

}
