// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** Outcome of remote provisioning, reported through {@link CoreListener}. */
public enum ConfiguringState {
    /**
     * The SDK also has Skipped.
     */
    Successful, Failed
}
