package com.welnelin.app.outcallpackages;

/**
 * One outgoing-call package as listed by the server (JSONReader.parseOutcallPackages). The five
 * constructor fields are always present; the others are set only when the reply carries them.
 * Equality is identity: the screen keys each package's description lines by the object itself.
 */
public class OutcallPackageModel {
    private final long packId;
    private final String packName;
    private final String countryIso;
    /**
     * Validity in days.
     */
    private final int validity;
    private final float buyingPrice;

    private long activationDate;
    private long expirationDate;
    private boolean autoRenewal;
    private String exceptionText;
    private int availableTalktime;
    private boolean displayAutorenewable;
    private boolean unlimited;
    /**
     * The package lists carry no discount, so this stays null and no discount label is shown.
     */
    private String discount;

    public OutcallPackageModel(long packId, String packName, String countryIso, int validity, float buyingPrice) {
        this.packId = packId;
        this.packName = packName;
        this.countryIso = countryIso;
        this.validity = validity;
        this.buyingPrice = buyingPrice;
    }

    public long getId() {
        return packId;
    }

    public String getName() {
        return packName;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public int getValidity() {
        return validity;
    }

    public float getPrice() {
        return buyingPrice;
    }

    /**
     * A popular package runs for a number of days from the purchase, so it is the one with a
     * validity: its description names the days, and the purchase dialog shows its start and expiry
     * dates.
     */
    public boolean isPopular() {
        return validity > 0;
    }

    public String getDiscount() {
        return discount;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public boolean isAutoRenewal() {
        return autoRenewal;
    }

    public String getExceptionText() {
        return exceptionText;
    }

    /**
     * Minutes of talk time left on the package.
     */
    public int getAvailableTalktime() {
        return availableTalktime;
    }

    public boolean isDisplayAutorenewable() {
        return displayAutorenewable;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public void setActivationDate(long activationDate) {
        this.activationDate = activationDate;
    }

    public void setExpirationDate(long expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setAutoRenewal(boolean autoRenewal) {
        this.autoRenewal = autoRenewal;
    }

    public void setExceptionText(String exceptionText) {
        this.exceptionText = exceptionText;
    }

    public void setAvailableTalktime(int availableTalktime) {
        this.availableTalktime = availableTalktime;
    }

    public void setDisplayAutorenewable(boolean displayAutorenewable) {
        this.displayAutorenewable = displayAutorenewable;
    }

    public void setUnlimited(boolean unlimited) {
        this.unlimited = unlimited;
    }
}
