// Stand-in for pjsua2's AccountSipConfig (PJSIP SIP stack, not served): an account's credentials and
// outbound proxies.
package org.pjsip.pjsua2;

public class AccountSipConfig {

    final AuthCredInfoVector authCreds = new AuthCredInfoVector();
    final StringVector proxies = new StringVector();

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }

    public StringVector getProxies() {
        return proxies;
    }
}
