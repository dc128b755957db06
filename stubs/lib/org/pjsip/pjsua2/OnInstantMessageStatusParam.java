// Stand-in for pjsua2's OnInstantMessageStatusParam (PJSIP SIP stack, not served): the far end's
// answer to a SIP MESSAGE the account sent.
package org.pjsip.pjsua2;

public class OnInstantMessageStatusParam {

    private final String toUri;
    private final String msgBody;
    private final pjsip_status_code code;
    private final String reason;

    OnInstantMessageStatusParam(String toUri, String msgBody, pjsip_status_code code, String reason) {
        this.toUri = toUri;
        this.msgBody = msgBody;
        this.code = code;
        this.reason = reason;
    }

    public String getToUri() {
        return toUri;
    }

    public String getMsgBody() {
        return msgBody;
    }

    public pjsip_status_code getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
