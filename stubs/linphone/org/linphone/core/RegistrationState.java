// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** State of an account's SIP registration, reported through {@link CoreListener}. */
public enum RegistrationState {
    None, Progress, Ok, Cleared, Failed
}
