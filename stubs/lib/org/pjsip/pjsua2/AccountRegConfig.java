// Stand-in for pjsua2's AccountRegConfig (PJSIP SIP stack, not served): the registrar an account
// registers with and the registration interval (pjsua's default, 300 s).
package org.pjsip.pjsua2;

public class AccountRegConfig {

    String registrarUri = "";
    long timeoutSec = 300;

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setRegistrarUri(String uri) {
        registrarUri = uri == null ? "" : uri;
    }

    public long getTimeoutSec() {
        return timeoutSec;
    }
}
