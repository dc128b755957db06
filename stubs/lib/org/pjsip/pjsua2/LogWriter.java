// Stand-in for pjsua2's LogWriter (PJSIP SIP stack, not served): override write() to receive the
// stack's log lines (set it with LogConfig.setWriter before Endpoint.libInit).
package org.pjsip.pjsua2;

public class LogWriter {

    public void write(LogEntry entry) {
    }
}
