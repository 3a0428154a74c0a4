// Stand-in for the Linphone SDK (which no registry here serves), with only the members this app calls.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A call of a {@link Core}. Each state change is told to the core's listeners at once. An ended
 * call goes End (Error if it failed) then Released, leaving the core's list and a {@link CallLog}.
 * The last section plays the remote party, for tests and the start; there is no media.
 */
public class Call {
    /** Call states. */
    public enum State {
        /**
         * Only some SDK states exist here; the SDK also has states such as Idle, PausedByRemote
         * and Referred, which this stub never reaches.
         */
        IncomingReceived, IncomingEarlyMedia, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Error, End, Released
    }

    /** How a call ended, as kept in its {@link CallLog}. */
    public enum Status {
        Success, Aborted, Missed, Declined
    }

    /** Call direction. */
    public enum Dir {
        Outgoing, Incoming
    }

    private final Core core;
    private final Address remote;
    private final CallLog log;
    private final Map<String, String> toHeaders = new HashMap<>();
    private final StringBuilder dtmfs = new StringBuilder();
    private State state;
    private Reason reason = Reason.None;
    private String referTo;

    Call(Core core, Dir dir, Address remote, Map<String, String> toHeaders) {
        this.core = core;
        this.remote = remote;
        this.log = new CallLog(dir);
        if (toHeaders != null) {
            this.toHeaders.putAll(toHeaders);
        }
    }

    public CallLog getCallLog() {
        return log;
    }

    public Address getRemoteAddress() {
        return remote;
    }

    public String getRemoteAddressAsString() {
        return remote.asString();
    }

    public State getState() {
        return state;
    }

    public Reason getReason() {
        return reason;
    }

    public ErrorInfo getErrorInfo() {
        return new ErrorInfo(reason);
    }

    /** A header of the incoming INVITE's To line (e.g. P-Served-Queue); null when absent. */
    public String getToHeader(String name) {
        return toHeaders.get(name);
    }

    /** The address this call was transferred to, or null. */
    public String getReferTo() {
        return referTo;
    }

    /** Answers a ringing incoming call: Connected, StreamsRunning. Returns 0, or -1 if not ringing. */
    public int accept() {
        if (state != State.IncomingReceived && state != State.IncomingEarlyMedia) {
            return -1;
        }
        connect();
        return 0;
    }

    /** Refuses a ringing incoming call with a reason: End, Released; log status Declined. */
    public int decline(Reason reason) {
        if (state != State.IncomingReceived && state != State.IncomingEarlyMedia) {
            return -1;
        }
        this.reason = reason;
        end(Status.Declined, "Call declined");
        return 0;
    }

    /** Hangs up: End, Released. An unanswered call is logged Aborted (outgoing) or Declined (incoming). */
    public int terminate() {
        if (isOver()) {
            return -1;
        }
        end(log.getDir() == Dir.Outgoing ? Status.Aborted : Status.Declined, "Call terminated");
        return 0;
    }

    /** Holds a running call: Pausing, Paused. */
    public int pause() {
        if (state != State.StreamsRunning && state != State.Connected) {
            return -1;
        }
        setState(State.Pausing, "Pausing call");
        setState(State.Paused, "Call paused");
        return 0;
    }

    /** Takes a held call back (holding the current one first): Resuming, StreamsRunning. */
    public int resume() {
        if (state != State.Paused) {
            return -1;
        }
        Call current = core.getCurrentCall();
        if (current != null) {
            current.pause();
        }
        setState(State.Resuming, "Resuming call");
        setState(State.StreamsRunning, "Streams running");
        return 0;
    }

    /** Blind transfer of an answered call to a number or SIP address; the call then ends. */
    public int transfer(String to) {
        Address target = core.resolve(to);
        if (target == null || log.getStatus() != Status.Success || isOver()) {
            return -1;
        }
        referTo = target.asStringUriOnly();
        end(Status.Success, "Call transferred");
        return 0;
    }

    /** Sends a DTMF digit (0-9, *, #, A-D) on a running call; -1 otherwise. */
    public int sendDtmf(char digit) {
        if (state != State.StreamsRunning || "0123456789*#ABCD".indexOf(digit) < 0) {
            return -1;
        }
        dtmfs.append(digit);
        return 0;
    }

    // ---- Remote party (stand-in only: what the other end does) ----

    /** The other end answers an outgoing call: Connected, StreamsRunning. */
    public int remoteAnswer() {
        if (!isOutgoingUnanswered()) {
            return -1;
        }
        connect();
        return 0;
    }

    /** The other end refuses an outgoing call (Declined, Busy, NotFound...): Error, Released. */
    public int remoteDecline(Reason reason) {
        if (!isOutgoingUnanswered()) {
            return -1;
        }
        this.reason = reason;
        log.setStatus(reason == Reason.Declined ? Status.Declined : Status.Aborted);
        core.release(this, State.Error, "Call failed: " + reason);
        return 0;
    }

    /** The other end hangs up: refuses an unanswered outgoing call, cancels a ringing one (Missed), or ends. */
    public int remoteHangUp() {
        if (isOutgoingUnanswered()) {
            return remoteDecline(Reason.Declined);
        }
        if (isOver()) {
            return -1;
        }
        end(Status.Missed, "Call ended by remote");
        return 0;
    }

    /** The DTMF digits the other end has received so far. */
    public String getRemoteDtmfs() {
        return dtmfs.toString();
    }

    // ---- Internals ----

    void setState(State newState, String message) {
        state = newState;
        // Listeners hear each state before the calling method returns, whereas the SDK reports
        // most changes later, from its Core.iterate() runs, after network answers arrive.
        core.notifyCall(this, newState, message);
    }

    private void connect() {
        log.setStatus(Status.Success);
        setState(State.Connected, "Connected");
        setState(State.StreamsRunning, "Streams running");
    }

    /** Ends the call, logging the given status unless it was answered. */
    private void end(Status ifUnanswered, String message) {
        if (log.getStatus() != Status.Success) {
            log.setStatus(ifUnanswered);
        }
        core.release(this, State.End, message);
    }

    private boolean isOutgoingUnanswered() {
        return state == State.OutgoingInit || state == State.OutgoingProgress || state == State.OutgoingRinging
                || state == State.OutgoingEarlyMedia;
    }

    private boolean isOver() {
        return state == State.End || state == State.Error || state == State.Released;
    }

    @Override
    public String toString() {
        return "Call[" + log.getDir() + " " + remote.asStringUriOnly() + ", " + state + ", " + log.getCallId() + "]";
    }
}
