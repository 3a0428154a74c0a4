// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

import java.util.UUID;

/** Record of a call: its id, direction and how it ended. */
public class CallLog {
    /**
     * A random UUID here, not the SIP dialog's Call-ID the SDK gives.
     */
    private final String callId = UUID.randomUUID().toString();
    private final Call.Dir dir;
    private Call.Status status = Call.Status.Aborted;

    CallLog(Call.Dir dir) {
        this.dir = dir;
    }

    public String getCallId() {
        return callId;
    }

    public Call.Dir getDir() {
        return dir;
    }

    /** Aborted until the call is answered (Success), or how it ended unanswered. */
    public Call.Status getStatus() {
        return status;
    }

    void setStatus(Call.Status status) {
        this.status = status;
    }
}
