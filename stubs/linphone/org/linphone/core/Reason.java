// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

/** Why a call was refused or ended. */
public enum Reason {
    None, Declined, NotFound, NotAcceptable, Busy
}
