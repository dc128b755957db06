// Part of the stand-in for pjsua2 (PJSIP SIP stack, not served): the stack's own record of one call
// (pjsua's call slot), which a Call object is bound to. Its fields are guarded by Sip.LOCK.
package org.pjsip.pjsua2;

final class CallSession {

    final int id;
    final Account account;
    final pjsip_role_e role;
    final String remoteUri;
    final String callIdString;
    final AudioMedia port = new AudioMedia();
    final StringBuilder dtmfSent = new StringBuilder();

    Call call;
    volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    int lastStatusCode;
    /** Null until the call has media (it is confirmed). */
    pjsua_call_media_status media;
    /** Set once the DISCONNECTED state has been reported; the call id is then no longer valid. */
    boolean terminated;

    CallSession(int id, Account account, pjsip_role_e role, String remoteUri, String callIdString) {
        this.id = id;
        this.account = account;
        this.role = role;
        this.remoteUri = remoteUri;
        this.callIdString = callIdString;
    }

    /** Call with Sip.LOCK held. */
    CallInfo info() {
        CallMediaInfoVector mediaInfo = new CallMediaInfoVector();
        if (media != null) {
            mediaInfo.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, media));
        }
        return new CallInfo(state, role, remoteUri, callIdString, mediaInfo);
    }

    boolean before(pjsip_inv_state other) {
        return state.swigValue() < other.swigValue();
    }
}
