package com.welnelin.app.checkrates;

/**
 * One outgoing rate row of the country-rate list (JSONReader.parseCallRates), stored as is in the
 * check-rates table. All values are kept as the server's text.
 */
public class CallRate {
    private final String destinationName;
    private final String callType;
    private final String ratePerMin;
    private final String numberPrefix;
    private final String rateStatus;
    private final String countryIso;

    public CallRate(String destinationName, String callType, String ratePerMin, String numberPrefix,
                    String rateStatus, String countryIso) {
        this.destinationName = destinationName;
        this.callType = callType;
        this.ratePerMin = ratePerMin;
        this.numberPrefix = numberPrefix;
        this.rateStatus = rateStatus;
        this.countryIso = countryIso;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getCallType() {
        return callType;
    }

    public String getRatePerMin() {
        return ratePerMin;
    }

    public String getNumberPrefix() {
        return numberPrefix;
    }

    public String getRateStatus() {
        return rateStatus;
    }

    public String getCountryIso() {
        return countryIso;
    }
}
