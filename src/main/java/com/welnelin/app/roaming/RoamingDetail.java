package com.welnelin.app.roaming;

/**
 * The subscriber's roaming state from the subscription reply (roamingbo / deviceroamingbo): the
 * roaming DID, the destination country ISO, the number calls are forwarded to in the traveling
 * country ("0" when none), the call priority, the USSD code and whether forwarding succeeded (1).
 */
public class RoamingDetail {

    private final String didNumber;
    private final String destCountry;
    private final String destCountryNumber;
    private final int priority;
    private final String ussd;
    private final int forwardSuccess;

    public RoamingDetail(String didNumber, String destCountry, String destCountryNumber, int priority,
                         String ussd, int forwardSuccess) {
        this.didNumber = didNumber;
        this.destCountry = destCountry;
        this.destCountryNumber = destCountryNumber;
        this.priority = priority;
        this.ussd = ussd;
        this.forwardSuccess = forwardSuccess;
    }

    public String getDidNumber() {
        return didNumber;
    }

    public String getRoamingNumber() {
        return didNumber;
    }

    public String getTravelingDidNumber() {
        return didNumber;
    }

    /**
     * The call priority (0 or 1).
     */
    public int getRoamingStatus() {
        return priority;
    }

    public int getCallForwardingStatus() {
        return forwardSuccess;
    }

    public String getForwardingNumber() {
        return destCountryNumber;
    }

    public String getTravelingCountryNumber() {
        return destCountryNumber;
    }

    public String getForwardingCountryCode() {
        return destCountry;
    }
}
