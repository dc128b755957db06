// Stand-in for pjsua2's Endpoint (PJSIP SIP stack, not served): the stack's library object. The stack
// is pure Java and in-process, so there is no native library, thread registration or sound device:
// libInit takes the log settings, transportCreate only numbers the transports, libDestroy ends every
// call and account (without callbacks), audDevManager gives the (silent) microphone and speaker ports.
package org.pjsip.pjsua2;

public class Endpoint {

    private static Endpoint instance;

    private final AudDevManager audDevManager = new AudDevManager();

    public Endpoint() {
        synchronized (Endpoint.class) {
            instance = this;
        }
    }

    public static synchronized Endpoint instance() {
        if (instance == null) {
            throw new IllegalStateException("PJ_EINVALIDOP: no Endpoint has been created");
        }
        return instance;
    }

    static synchronized Endpoint current() {
        return instance;
    }

    public void libCreate() {
    }

    public void libInit(EpConfig prm) {
        Sip.setLog(prm.getLogConfig());
        Sip.log(4, "pjsua_core.c", "pjsua2 stand-in started, user agent " + prm.getUaConfig().userAgent);
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) {
        return Sip.addTransport(type, cfg.getPort());
    }

    public void libStart() {
    }

    public void libRegisterThread(String name) {
    }

    public boolean libIsThreadRegistered() {
        return true;
    }

    public void libDestroy() {
        Sip.log(4, "pjsua_core.c", "Destroying the stack");
        Sip.destroy();
    }

    public void utilLogWrite(int level, String sender, String msg) {
        Sip.log(level, sender, msg);
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public void delete() {
    }
}
