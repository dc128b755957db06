// Stand-in for pjsua2's AccountConfig (PJSIP SIP stack, not served): an account's SIP identity,
// registrar, credentials, proxies and NAT settings; Account.create/modify take a copy, as pjsua
// does. Saved as the "AccountConfig" container of a ContainerNode.
package org.pjsip.pjsua2;

/**
 * Holds an account's identity, registrar, registration timeout, credentials, proxies and ICE flag.
 * readObject and writeObject save and restore only these fields, while pjsua2's AccountConfig also
 * saves its call, presence, media and other settings.
 */
public class AccountConfig {

    private String idUri = "";
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountNatConfig natConfig = new AccountNatConfig();

    public AccountConfig() {
    }

    public String getIdUri() {
        return idUri;
    }

    public void setIdUri(String uri) {
        idUri = uri == null ? "" : uri;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    public void readObject(ContainerNode node) {
        ContainerNode thisNode = node.readContainer("AccountConfig");
        idUri = thisNode.readString("idUri");

        ContainerNode reg = thisNode.readContainer("regConfig");
        regConfig.registrarUri = reg.readString("registrarUri");
        regConfig.timeoutSec = reg.readInt("timeoutSec");

        ContainerNode sip = thisNode.readContainer("sipConfig");
        ContainerNode creds = sip.readArray("authCreds");
        sipConfig.authCreds.clear();
        while (creds.hasUnread()) {
            ContainerNode cred = creds.readContainer("AuthCredInfo");
            sipConfig.authCreds.add(new AuthCredInfo(cred.readString("scheme"), cred.readString("realm"),
                    cred.readString("username"), (int) cred.readInt("dataType"), cred.readString("data")));
        }
        ContainerNode proxies = sip.readArray("proxies");
        sipConfig.proxies.clear();
        while (proxies.hasUnread()) {
            sipConfig.proxies.add(proxies.readString("proxy"));
        }

        ContainerNode nat = thisNode.readContainer("natConfig");
        natConfig.iceEnabled = nat.readBool("iceEnabled");
    }

    public void writeObject(ContainerNode node) {
        ContainerNode thisNode = node.writeNewContainer("AccountConfig");
        thisNode.writeString("idUri", idUri);

        ContainerNode reg = thisNode.writeNewContainer("regConfig");
        reg.writeString("registrarUri", regConfig.registrarUri);
        reg.writeInt("timeoutSec", regConfig.timeoutSec);

        ContainerNode sip = thisNode.writeNewContainer("sipConfig");
        ContainerNode creds = sip.writeNewArray("authCreds");
        for (AuthCredInfo info : sipConfig.authCreds) {
            ContainerNode cred = creds.writeNewContainer("AuthCredInfo");
            cred.writeString("scheme", info.scheme);
            cred.writeString("realm", info.realm);
            cred.writeString("username", info.username);
            cred.writeInt("dataType", info.dataType);
            cred.writeString("data", info.data);
        }
        ContainerNode proxies = sip.writeNewArray("proxies");
        for (String proxy : sipConfig.proxies) {
            proxies.writeString("proxy", proxy);
        }

        ContainerNode nat = thisNode.writeNewContainer("natConfig");
        nat.writeBool("iceEnabled", natConfig.iceEnabled);
    }

    /**
     * This stub's delete() does nothing. In pjsua2's SWIG binding, delete() frees the native
     * config, and the object must not be used after that.
     */
    public void delete() {
    }

    AccountConfig copy() {
        AccountConfig copy = new AccountConfig();
        copy.idUri = idUri;
        copy.regConfig.registrarUri = regConfig.registrarUri;
        copy.regConfig.timeoutSec = regConfig.timeoutSec;
        copy.sipConfig.authCreds.addAll(sipConfig.authCreds);
        copy.sipConfig.proxies.addAll(sipConfig.proxies);
        copy.natConfig.iceEnabled = natConfig.iceEnabled;
        return copy;
    }
}
