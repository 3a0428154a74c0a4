// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** Progress and outcome of an echo canceller calibration. */
public enum EcCalibratorStatus {
    InProgress, Done, Failed, DoneNoEcho
}
