// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.mediastream.video.capture.hwconf;

/** Device-specific workarounds. */
public final class Hacks {
    private Hacks() {
    }

    /** Whether the device needs the Galaxy S audio-mode workaround; no device here does. */
    public static boolean needGalaxySAudioHack() {
        // Fixed in this stub, whereas the SDK decides from the device model.
        return false;
    }
}
