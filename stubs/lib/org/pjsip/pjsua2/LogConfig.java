// Stand-in for pjsua2's LogConfig (PJSIP SIP stack, not served): the stack's log level (lines up to
// it reach the writer; pjsua's defaults: level 5, console level 4) and the LogWriter.
package org.pjsip.pjsua2;

public class LogConfig {

    long level = 5;
    long consoleLevel = 4;
    LogWriter writer;

    public void setLevel(long level) {
        this.level = level;
    }

    public void setConsoleLevel(long level) {
        consoleLevel = level;
    }

    public void setWriter(LogWriter writer) {
        this.writer = writer;
    }
}
