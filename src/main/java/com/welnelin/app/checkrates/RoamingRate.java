package com.welnelin.app.checkrates;

/**
 * Roaming rates of one country (JSONReader.parseRoamingRates, or a roaming-rates table row): the
 * carrier's normal rate, the app's rate and the percentage saved, all as text.
 */
public class RoamingRate {
    private final String countryName;
    private final String callType;
    private final String normalRates;
    private final String ajuraRates;
    private final String costSaved;
    private final String countryIso;

    public RoamingRate(String countryName, String callType, String normalRates, String ajuraRates,
                       String costSaved, String countryIso) {
        this.countryName = countryName;
        this.callType = callType;
        this.normalRates = normalRates;
        this.ajuraRates = ajuraRates;
        this.costSaved = costSaved;
        this.countryIso = countryIso;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCallType() {
        return callType;
    }

    public String getNormalRates() {
        return normalRates;
    }

    public String getAjuraRates() {
        return ajuraRates;
    }

    public String getCostSaved() {
        return costSaved;
    }

    public String getCountryIso() {
        return countryIso;
    }
}
