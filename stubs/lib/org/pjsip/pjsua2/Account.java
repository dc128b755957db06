// Stand-in for pjsua2's Account (PJSIP SIP stack, not served): a SIP account of the in-process stack.
// create()/modify() take a copy of the settings and register with the registrar they name, answering
// through onRegState:
//   - no registrar URI: no REGISTER is sent (as pjsua), so no callback; an account that was
//     registered is unregistered (200, expiration 0);
//   - registrar and credentials: 200 OK, expiration = the registration timeout;
//   - registrar without credentials: 401 Unauthorized (the registrar's challenge goes unanswered);
//   - SimulatedPeer.setRegistrarAnswer(code) makes the registrar answer that code instead (e.g.
//     408 Request Timeout for one that can't be reached); a failure keeps the requested expiration.
// Incoming calls and SIP MESSAGEs come from SimulatedPeer through onIncomingCall / onInstantMessage.
package org.pjsip.pjsua2;

public class Account {

    private int id = -1;
    private AccountConfig config;
    private boolean registered;

    public Account() {
    }

    public void create(AccountConfig cfg) {
        create(cfg, false);
    }

    public void create(AccountConfig cfg, boolean makeDefault) {
        config = cfg.copy();
        id = Sip.addAccount(this);
        Sip.log(4, "pjsua_acc.c", "Account " + config.getIdUri() + " added with id " + id);
        register();
    }

    public void modify(AccountConfig cfg) {
        if (id < 0) {
            throw new IllegalStateException("PJ_EINVAL: the account has not been created");
        }
        config = cfg.copy();
        Sip.log(4, "pjsua_acc.c", "Account " + id + " modified: " + config.getIdUri());
        register();
    }

    public int getId() {
        return id;
    }

    public void delete() {
        if (id >= 0) {
            Sip.removeAccount(this);
            Sip.log(4, "pjsua_acc.c", "Account " + id + " deleted");
        }
        forget();
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }

    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
    }

    public void onRegState(OnRegStateParam prm) {
    }

    void forget() {
        id = -1;
        registered = false;
    }

    String idUri() {
        return config == null ? "" : config.getIdUri();
    }

    boolean isRegistered() {
        return registered;
    }

    private void register() {
        String registrar = config.getRegConfig().getRegistrarUri();
        if (registrar.isEmpty()) {
            if (registered) {
                registered = false;
                Sip.log(4, "pjsua_acc.c", "Account " + id + " unregistered");
                onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK,
                        pjsip_status_code.PJSIP_SC_OK.reason(), 0));
            }
            return;
        }
        long timeout = config.getRegConfig().getTimeoutSec();
        pjsip_status_code code = Sip.registrarAnswer(config);
        registered = code.swigValue() / 100 == 2;
        Sip.log(4, "pjsua_acc.c", "REGISTER of " + config.getIdUri() + " to " + registrar + ": "
                + code.swigValue() + " " + code.reason());
        onRegState(new OnRegStateParam(code, code.reason(), timeout));
    }
}
