// Stand-in for pjsua2's Buddy (PJSIP SIP stack, not served): a peer of an account. sendInstantMessage
// sends a SIP MESSAGE into the simulated network (SimulatedPeer.lastSentMessages) and reports the far
// end's 200 OK through the account's onInstantMessageStatus; subscribePresence reports the changed
// subscription through onBuddyState.
package org.pjsip.pjsua2;

public class Buddy {

    private Account account;
    private String uri;

    public Buddy() {
    }

    public void create(Account acc, BuddyConfig cfg) {
        if (acc == null || acc.getId() < 0) {
            throw new IllegalStateException("PJ_EINVAL: no such account");
        }
        account = acc;
        uri = cfg.getUri();
        if (cfg.getSubscribe()) {
            subscribePresence(true);
        }
    }

    public void subscribePresence(boolean subscribe) {
        if (account == null) {
            throw new IllegalStateException("PJ_EINVAL: the buddy has not been created");
        }
        Sip.log(4, "pjsua_pres.c", (subscribe ? "Subscribing to" : "Unsubscribing from") + " presence of " + uri);
        onBuddyState();
    }

    public void sendInstantMessage(SendInstantMessageParam prm) {
        Account acc = account;
        if (acc == null) {
            throw new IllegalStateException("PJ_EINVAL: the buddy has not been created");
        }
        Sip.messageSent(new SimulatedPeer.SentMessage(acc.idUri(), uri, prm.getContentType(), prm.getContent()));
        acc.onInstantMessageStatus(new OnInstantMessageStatusParam(uri, prm.getContent(),
                pjsip_status_code.PJSIP_SC_OK, pjsip_status_code.PJSIP_SC_OK.reason()));
    }

    public void delete() {
        account = null;
    }

    public void onBuddyState() {
    }
}
