// Stand-in for pjsua2's SendInstantMessageParam (PJSIP SIP stack, not served): the body of a SIP
// MESSAGE, sent as text/plain.
package org.pjsip.pjsua2;

public class SendInstantMessageParam {

    private String contentType = "text/plain";
    private String content = "";

    public SendInstantMessageParam() {
    }

    public void setContent(String content) {
        this.content = content;
    }

    String getContent() {
        return content;
    }

    String getContentType() {
        return contentType;
    }
}
