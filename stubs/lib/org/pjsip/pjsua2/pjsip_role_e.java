// Stand-in for pjsua2's pjsip_role_e (PJSIP SIP stack, not served): UAC places a call, UAS receives
// it; pjsip's values.
package org.pjsip.pjsua2;

public enum pjsip_role_e {
    PJSIP_ROLE_UAC(0),
    PJSIP_ROLE_UAS(1);

    private final int value;

    pjsip_role_e(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
