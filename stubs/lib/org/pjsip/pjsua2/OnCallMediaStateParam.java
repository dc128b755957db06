// Stand-in for pjsua2's OnCallMediaStateParam (PJSIP SIP stack, not served): passed to
// Call.onCallMediaState; the media are read with Call.getInfo().getMedia().
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
    OnCallMediaStateParam() {
    }
}
