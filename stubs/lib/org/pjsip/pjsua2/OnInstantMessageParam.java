// Stand-in for pjsua2's OnInstantMessageParam (PJSIP SIP stack, not served): a SIP MESSAGE that
// reached an account.
package org.pjsip.pjsua2;

/**
 * pjsua2's class also carries the received request as rdata; this stub has no getter for it.
 */
public class OnInstantMessageParam {

    private final String fromUri;
    private final String toUri;
    private final String contactUri;
    private final String contentType;
    private final String msgBody;

    OnInstantMessageParam(String fromUri, String toUri, String contactUri, String contentType, String msgBody) {
        this.fromUri = fromUri;
        this.toUri = toUri;
        this.contactUri = contactUri;
        this.contentType = contentType;
        this.msgBody = msgBody;
    }

    public String getFromUri() {
        return fromUri;
    }

    public String getToUri() {
        return toUri;
    }

    public String getContactUri() {
        return contactUri;
    }

    public String getContentType() {
        return contentType;
    }

    public String getMsgBody() {
        return msgBody;
    }
}
