// Stand-in for pjsua2's CallOpParam (PJSIP SIP stack, not served): the status code (answer, hangup)
// and call settings of a call operation. Status code 0 means "the stack picks".
package org.pjsip.pjsua2;

public class CallOpParam {

    private final CallSetting opt;
    private int statusCode;

    public CallOpParam() {
        this(false);
    }

    public CallOpParam(boolean useDefaultCallSetting) {
        opt = new CallSetting(useDefaultCallSetting);
    }

    public void setStatusCode(pjsip_status_code code) {
        statusCode = code.swigValue();
    }

    int getStatusCode() {
        return statusCode;
    }

    public CallSetting getOpt() {
        return opt;
    }

    public void delete() {
    }
}
