// Stand-in for pjsua2's AccountNatConfig (PJSIP SIP stack, not served): an account's NAT settings;
// the in-process SIP network has no NAT, so ICE is only kept.
package org.pjsip.pjsua2;

public class AccountNatConfig {

    boolean iceEnabled;

    public void setIceEnabled(boolean enabled) {
        iceEnabled = enabled;
    }
}
