// Stand-in for pjsua2's TransportConfig (PJSIP SIP stack, not served): the local port of a transport
// (pjsip's 5060 by default).
package org.pjsip.pjsua2;

public class TransportConfig {

    long port = 5060;

    public void setPort(long port) {
        this.port = port;
    }

    public long getPort() {
        return port;
    }

    public void delete() {
    }
}
