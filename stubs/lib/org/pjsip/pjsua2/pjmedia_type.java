// Stand-in for pjsua2's pjmedia_type (PJSIP SIP stack, not served), pjsip's values; the stand-in's
// calls carry audio only.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_NONE(0),
    PJMEDIA_TYPE_AUDIO(1);

    private final int value;

    pjmedia_type(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
