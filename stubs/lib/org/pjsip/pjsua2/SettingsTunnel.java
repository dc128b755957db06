// Stand-in for SettingsTunnel, a vendor addition to pjsua2 (PJSIP SIP stack, not served; not in stock
// pjsua2). setCallerId keeps the caller id presented on calls (SimulatedPeer.callerId). playRBT tells
// whether the ring-back tone should play: 1 while the far end of an outgoing call is ringing (EARLY
// after 180), 0 otherwise.
package org.pjsip.pjsua2;

public final class SettingsTunnel {

    private SettingsTunnel() {
    }

    public static void setCallerId(String callerId) {
        Sip.setCallerId(callerId);
    }

    public static int playRBT() {
        return Sip.farEndRinging() ? 1 : 0;
    }
}
