// Stand-in for pjsua2's EpConfig (PJSIP SIP stack, not served): what Endpoint.libInit takes, the log
// and user agent settings.
package org.pjsip.pjsua2;

public class EpConfig {

    private final LogConfig logConfig = new LogConfig();
    private final UaConfig uaConfig = new UaConfig();

    public LogConfig getLogConfig() {
        return logConfig;
    }

    public UaConfig getUaConfig() {
        return uaConfig;
    }

    public void delete() {
    }
}
