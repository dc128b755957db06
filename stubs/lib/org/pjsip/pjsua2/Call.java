// Stand-in for pjsua2's Call (PJSIP SIP stack, not served): a call of the in-process stack.
//   - makeCall: CALLING, then EARLY (180) when the far end rings (at once unless
//     SimulatedPeer.setAutoRing(false)); SimulatedPeer.answerOutgoing / rejectOutgoing /
//     hangupRemote act for the far end.
//   - new Call(account, id) takes over an incoming call that SimulatedPeer delivered (state
//     INCOMING); answer(1xx) -> EARLY, answer(200) -> CONNECTING, CONFIRMED and audio,
//     answer(>= 300) -> DISCONNECTED.
//   - hangup: DISCONNECTED (an unanswered incoming call is refused with the given code, 603 by
//     default; an unanswered outgoing one is cancelled, 487).
//   - setHold / reinvite (flag 1 = unhold) report the audio through onCallMediaState; dialDtmf sends
//     digits to the far end (SimulatedPeer.dtmfReceived). These need a confirmed call.
// Operations on a call that doesn't exist (or has ended) throw IllegalStateException, where pjsua2
// throws its Error.
package org.pjsip.pjsua2;

public class Call {

    private final Account account;
    private int id;
    private CallSession session;

    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        if (callId >= 0) {
            session = Sip.bind(callId, this);
        }
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        if (session != null) {
            throw new IllegalStateException("PJ_EINVALIDOP: the call is already in use");
        }
        if (account == null || account.getId() < 0) {
            throw new IllegalStateException("PJ_EINVAL: no such account");
        }
        session = Sip.newSession(account, this, pjsip_role_e.PJSIP_ROLE_UAC, dstUri);
        id = session.id;
        Sip.log(4, "pjsua_call.c", "Making call " + id + " with account " + account.getId() + " to " + dstUri);
        Sip.changeState(session, pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0);
        if (Sip.autoRing()) {
            Sip.changeState(session, pjsip_inv_state.PJSIP_INV_STATE_EARLY,
                    pjsip_status_code.PJSIP_SC_RINGING.swigValue());
        }
    }

    public void answer(CallOpParam prm) {
        CallSession s = live();
        if (s.role != pjsip_role_e.PJSIP_ROLE_UAS || !s.before(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)) {
            throw new IllegalStateException("PJSIP_ESESSIONSTATE: call " + id + " can't be answered");
        }
        int code = prm.getStatusCode() == 0 ? pjsip_status_code.PJSIP_SC_OK.swigValue() : prm.getStatusCode();
        if (code < 200) {
            Sip.changeState(s, pjsip_inv_state.PJSIP_INV_STATE_EARLY, code);
        } else if (code < 300) {
            Sip.establish(s, code);
        } else {
            Sip.changeState(s, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
        }
    }

    public void hangup(CallOpParam prm) {
        CallSession s = live();
        int code;
        if (!s.before(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING)) {
            code = pjsip_status_code.PJSIP_SC_OK.swigValue(); // BYE
        } else if (s.role == pjsip_role_e.PJSIP_ROLE_UAS) {
            code = prm.getStatusCode() == 0 ? pjsip_status_code.PJSIP_SC_DECLINE.swigValue() : prm.getStatusCode();
        } else {
            code = pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.swigValue(); // CANCEL
        }
        Sip.changeState(s, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code);
    }

    public void setHold(CallOpParam prm) {
        Sip.setMedia(confirmed(), pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD);
    }

    public void reinvite(CallOpParam prm) {
        CallSession s = confirmed();
        pjsua_call_media_status status;
        synchronized (Sip.LOCK) {
            status = s.media;
        }
        if ((prm.getOpt().flag & CallSetting.PJSUA_CALL_UNHOLD) != 0
                && status == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD) {
            status = pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
        }
        Sip.setMedia(s, status);
    }

    public void dialDtmf(String digits) {
        CallSession s = confirmed();
        synchronized (Sip.LOCK) {
            s.dtmfSent.append(digits);
        }
        Sip.log(4, "pjsua_aud.c", "Call " + id + " dialing DTMF " + digits);
    }

    public CallInfo getInfo() {
        CallSession s = live();
        synchronized (Sip.LOCK) {
            return s.info();
        }
    }

    public Media getMedia(long medIdx) {
        CallSession s = session;
        if (s == null || medIdx != 0) {
            return null;
        }
        synchronized (Sip.LOCK) {
            return s.media == null || s.media == pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE ? null : s.port;
        }
    }

    public int getId() {
        return id;
    }

    public void delete() {
        Sip.unbind(session, this);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onDtmfDigit(OnDtmfDigitParam prm) {
    }

    private CallSession live() {
        CallSession s = session;
        if (s == null) {
            throw new IllegalStateException("PJ_EINVAL: no call with id " + id);
        }
        synchronized (Sip.LOCK) {
            if (s.terminated) {
                throw new IllegalStateException("PJSIP_ESESSIONTERMINATED: call " + id + " has ended");
            }
        }
        return s;
    }

    private CallSession confirmed() {
        CallSession s = live();
        synchronized (Sip.LOCK) {
            if (s.state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                throw new IllegalStateException("PJSIP_ESESSIONSTATE: call " + id + " is not confirmed");
            }
        }
        return s;
    }
}
