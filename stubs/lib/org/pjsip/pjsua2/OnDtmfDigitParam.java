// Stand-in for pjsua2's OnDtmfDigitParam (PJSIP SIP stack, not served): a DTMF digit the far end sent.
package org.pjsip.pjsua2;

public class OnDtmfDigitParam {

    private final String digit;

    OnDtmfDigitParam(String digit) {
        this.digit = digit;
    }

    public String getDigit() {
        return digit;
    }
}
