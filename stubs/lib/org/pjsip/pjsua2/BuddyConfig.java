// Stand-in for pjsua2's BuddyConfig (PJSIP SIP stack, not served): a buddy's SIP URI and whether to
// subscribe to its presence. Saved as the "BuddyConfig" container of a ContainerNode.
package org.pjsip.pjsua2;

public class BuddyConfig {

    private String uri = "";
    private boolean subscribe;

    public BuddyConfig() {
    }

    public void setUri(String uri) {
        this.uri = uri == null ? "" : uri;
    }

    String getUri() {
        return uri;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public boolean getSubscribe() {
        return subscribe;
    }

    public void readObject(ContainerNode node) {
        ContainerNode thisNode = node.readContainer("BuddyConfig");
        uri = thisNode.readString("uri");
        subscribe = thisNode.readBool("subscribe");
    }

    public void writeObject(ContainerNode node) {
        ContainerNode thisNode = node.writeNewContainer("BuddyConfig");
        thisNode.writeString("uri", uri);
        thisNode.writeBool("subscribe", subscribe);
    }
}
