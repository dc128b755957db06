// Stand-in for pjsua2's OnIncomingCallParam (PJSIP SIP stack, not served): the id of an incoming call,
// which new Call(account, callId) takes over.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {

    private final int callId;

    OnIncomingCallParam(int callId) {
        this.callId = callId;
    }

    public int getCallId() {
        return callId;
    }
}
