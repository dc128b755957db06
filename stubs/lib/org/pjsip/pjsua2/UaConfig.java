// Stand-in for pjsua2's UaConfig (PJSIP SIP stack, not served): the user agent's name and how many
// calls it handles at once (pjsua's default, 4).
package org.pjsip.pjsua2;

public class UaConfig {

    String userAgent = "pjsua2 stand-in";
    long maxCalls = 4;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setMaxCalls(long maxCalls) {
        this.maxCalls = maxCalls;
    }
}
