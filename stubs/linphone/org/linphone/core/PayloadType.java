// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** An audio codec the core may offer in calls. */
public class PayloadType {
    private final String mimeType;
    private final int clockRate;
    private final int channels;
    private boolean enabled;

    PayloadType(String mimeType, int clockRate, int channels, boolean enabled) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
        this.channels = channels;
        this.enabled = enabled;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getClockRate() {
        return clockRate;
    }

    public int getChannels() {
        return channels;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Offers (true) or stops offering (false) this codec; returns 0. */
    public int enable(boolean enable) {
        enabled = enable;
        return 0;
    }
}
