package com.welnelin.app.subscription;

/**
 * One country: name, three-letter ISO code (e.g. "GBR"), calling code without "+" (e.g. "44")
 * and whether global numbers can be bought there (didStatus 1).
 */
public class Country {

    private int id;
    private String countryName;
    private String countryIso;
    private String countryCode;
    private int didStatus;

    public Country() {
    }

    public Country(String countryName) {
        this.countryName = countryName;
    }

    /**
     * A row of the country list table.
     */
    public Country(int id, String countryName, String countryIso, String countryCode) {
        this.id = id;
        this.countryName = countryName;
        this.countryIso = countryIso;
        this.countryCode = countryCode;
    }

    /**
     * An entry of the server's country list.
     */
    public Country(String countryName, String countryIso, String countryCode, int didStatus) {
        this.countryName = countryName;
        this.countryIso = countryIso;
        this.countryCode = countryCode;
        this.didStatus = didStatus;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryIso() {
        return countryIso;
    }

    /**
     * The country's code as the flag drawables are keyed: its ISO code.
     */
    public String getCode() {
        return countryIso;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getDidStatus() {
        return didStatus;
    }
}
