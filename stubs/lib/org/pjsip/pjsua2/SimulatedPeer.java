// Part of the stand-in for pjsua2 (PJSIP SIP stack, not served): the far side of the in-process SIP
// network, for the start and for tests. Not a pjsua2 class. It delivers incoming calls and SIP
// MESSAGEs to the app's accounts, acts as the far end of calls (ring, answer, reject, hang up, hold,
// DTMF), sets how the registrar answers, and shows what the app sent. Everything is deterministic and
// synchronous: the app's callbacks run on the caller's thread before these methods return (the app
// posts to its own handlers where it needs to).
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public final class SimulatedPeer {

    /** A SIP MESSAGE the app sent. */
    public static final class SentMessage {
        private final String from;
        private final String to;
        private final String contentType;
        private final String body;

        SentMessage(String from, String to, String contentType, String body) {
            this.from = from;
            this.to = to;
            this.contentType = contentType;
            this.body = body;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        public String getContentType() {
            return contentType;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "MESSAGE " + from + " -> " + to + " (" + contentType + "): " + body;
        }
    }

    private SimulatedPeer() {
    }

    // ---- towards the app

    /** An INVITE from fromUri (e.g. "<sip:100@sip.example>") reaches the account; returns the call id. */
    public static int deliverIncomingCall(Account account, String fromUri) {
        if (account.getId() < 0) {
            throw new IllegalStateException("the account has not been created");
        }
        CallSession s = Sip.newSession(account, null, pjsip_role_e.PJSIP_ROLE_UAS, fromUri);
        synchronized (Sip.LOCK) {
            s.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        }
        Sip.log(4, "pjsua_call.c", "Incoming call " + s.id + " from " + fromUri + " to account " + account.getId());
        account.onIncomingCall(new OnIncomingCallParam(s.id));
        return s.id;
    }

    /** As above, to the account created last. */
    public static int deliverIncomingCall(String fromUri) {
        return deliverIncomingCall(Sip.newestAccount(), fromUri);
    }

    /** A SIP MESSAGE reaches the account (onInstantMessage); the contact is the sender's URI. */
    public static void deliverInstantMessage(Account account, String fromUri, String toUri, String contentType,
                                             String body) {
        Sip.log(4, "pjsua_im.c", "MESSAGE from " + fromUri + " to account " + account.getId());
        account.onInstantMessage(new OnInstantMessageParam(fromUri, toUri, fromUri, contentType, body));
    }

    /** As above, to the account created last, addressed to its own URI. */
    public static void deliverInstantMessage(String fromUri, String contentType, String body) {
        Account account = Sip.newestAccount();
        deliverInstantMessage(account, fromUri, account.idUri(), contentType, body);
    }

    // ---- the far end of a call

    /** The id of the call the app placed last, -1 if none. */
    public static int lastOutgoingCall() {
        return Sip.newestSession(pjsip_role_e.PJSIP_ROLE_UAC);
    }

    /** The far end of an outgoing call rings (180): EARLY. Needed only after setAutoRing(false). */
    public static void ringOutgoing(int callId) {
        CallSession s = outgoing(callId);
        Sip.changeState(s, pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING.swigValue());
    }

    /** The far end of an outgoing call answers (200, ACK): CONNECTING, CONFIRMED, audio active. */
    public static void answerOutgoing(int callId) {
        Sip.establish(outgoing(callId), pjsip_status_code.PJSIP_SC_OK.swigValue());
    }

    /** The far end refuses an outgoing call not yet answered, e.g. PJSIP_SC_BUSY_HERE: DISCONNECTED. */
    public static void rejectOutgoing(int callId, pjsip_status_code code) {
        CallSession s = outgoing(callId);
        if (!s.before(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)) {
            throw new IllegalStateException("call " + callId + " has been answered already");
        }
        Sip.changeState(s, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code.swigValue());
    }

    /**
     * The far end ends the call: BYE once answered; before that, an incoming call is cancelled (487)
     * and an outgoing one declined (603). DISCONNECTED.
     */
    public static void hangupRemote(int callId) {
        CallSession s = Sip.session(callId);
        int code;
        if (!s.before(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)) {
            code = pjsip_status_code.PJSIP_SC_OK.swigValue();
        } else if (s.role == pjsip_role_e.PJSIP_ROLE_UAS) {
            code = pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.swigValue();
        } else {
            code = pjsip_status_code.PJSIP_SC_DECLINE.swigValue();
        }
        Sip.changeState(s, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
    }

    /** The far end puts a confirmed call on hold (REMOTE_HOLD) or takes it off (ACTIVE). */
    public static void holdRemote(int callId, boolean hold) {
        CallSession s = Sip.session(callId);
        if (s.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new IllegalStateException("call " + callId + " is not confirmed");
        }
        Sip.setMedia(s, hold ? pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD
                : pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
    }

    /** The far end sends a DTMF digit (onDtmfDigit). */
    public static void sendDtmfRemote(int callId, String digit) {
        CallSession s = Sip.session(callId);
        Call call;
        synchronized (Sip.LOCK) {
            call = s.terminated ? null : s.call;
        }
        if (call != null) {
            call.onDtmfDigit(new OnDtmfDigitParam(digit));
        }
    }

    // ---- what the network saw

    public static pjsip_inv_state callState(int callId) {
        CallSession s = Sip.session(callId);
        synchronized (Sip.LOCK) {
            return s.state;
        }
    }

    /** The last SIP status code of the call (e.g. 180, 200, 486, 603; 487 for a cancelled INVITE). */
    public static int lastStatusCode(int callId) {
        CallSession s = Sip.session(callId);
        synchronized (Sip.LOCK) {
            return s.lastStatusCode;
        }
    }

    /** The far end's URI: the dialled URI of an outgoing call, the caller's of an incoming one. */
    public static String remoteUri(int callId) {
        return Sip.session(callId).remoteUri;
    }

    /** The audio status of the call, null before it has audio. */
    public static pjsua_call_media_status mediaStatus(int callId) {
        CallSession s = Sip.session(callId);
        synchronized (Sip.LOCK) {
            return s.media;
        }
    }

    /** The DTMF digits the app dialled on the call. */
    public static String dtmfReceived(int callId) {
        CallSession s = Sip.session(callId);
        synchronized (Sip.LOCK) {
            return s.dtmfSent.toString();
        }
    }

    /** Whether the microphone feeds the call and the call feeds the speaker (Endpoint's devices). */
    public static boolean isAudioConnected(int callId) {
        CallSession s = Sip.session(callId);
        Endpoint endpoint = Endpoint.current();
        if (endpoint == null) {
            return false;
        }
        AudDevManager devices = endpoint.audDevManager();
        return devices.getCaptureDevMedia().transmitsTo(s.port) && s.port.transmitsTo(devices.getPlaybackDevMedia());
    }

    /** The SIP MESSAGEs the app sent, oldest first. */
    public static List<SentMessage> lastSentMessages() {
        return Sip.sentMessages();
    }

    /** The id URIs of the accounts registered now. */
    public static List<String> registeredUris() {
        List<String> uris = new ArrayList<>();
        for (Account account : Sip.accounts()) {
            if (account.isRegistered()) {
                uris.add(account.idUri());
            }
        }
        return uris;
    }

    /** The caller id set through SettingsTunnel.setCallerId, null if none. */
    public static String callerId() {
        return Sip.callerId();
    }

    // ---- how the network behaves

    /** Whether the far end of an outgoing call rings as soon as it gets the INVITE (default true). */
    public static void setAutoRing(boolean ring) {
        Sip.setAutoRing(ring);
    }

    /** The registrar answers every REGISTER with this code; null (the default) for its normal answers. */
    public static void setRegistrarAnswer(pjsip_status_code code) {
        Sip.setRegistrarAnswer(code);
    }

    /** Ends every call and account without callbacks and forgets calls, messages and settings. */
    public static void reset() {
        Sip.reset();
    }

    private static CallSession outgoing(int callId) {
        CallSession s = Sip.session(callId);
        if (s.role != pjsip_role_e.PJSIP_ROLE_UAC) {
            throw new IllegalArgumentException("call " + callId + " is not an outgoing call");
        }
        return s;
    }
}
