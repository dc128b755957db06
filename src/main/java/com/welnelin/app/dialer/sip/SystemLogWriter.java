/*
 * Sends the message text of each pjsua2 log entry to standard output.
 */
package com.welnelin.app.dialer.sip;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

class SystemLogWriter extends LogWriter {
    @Override
    public void write(LogEntry entry) {
        System.out.println(entry.getMsg());
    }
}
