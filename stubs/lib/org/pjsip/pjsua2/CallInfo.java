// Stand-in for pjsua2's CallInfo (PJSIP SIP stack, not served): a snapshot of a call taken by
// Call.getInfo(): its state, role, far end, SIP Call-ID and media.
package org.pjsip.pjsua2;

public class CallInfo {

    private final pjsip_inv_state state;
    private final pjsip_role_e role;
    private final String remoteUri;
    private final String callIdString;
    private final CallMediaInfoVector media;

    CallInfo(pjsip_inv_state state, pjsip_role_e role, String remoteUri, String callIdString,
             CallMediaInfoVector media) {
        this.state = state;
        this.role = role;
        this.remoteUri = remoteUri;
        this.callIdString = callIdString;
        this.media = media;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
