/*
 * Holds one global number record and lets it travel between Android components as a Parcelable.
 * The number and the renewal date are fixed at construction, while the forward number, its country
 * ISO and the priority can be changed through setters. writeToParcel writes the five fields in a
 * set order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order.
 */
package com.welnelin.app.ajuranumber;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One global ("Ajura") number of the subscriber: the number itself (a DID), the number it
 * forwards to, the forward number's country ISO, the renewal date and the call priority.
 */
public class AjuraNumberModel implements Parcelable {

    private final String ajuraNumber;
    private String forwardNumber;
    private String countryIso;
    private final String renewalDate;
    private int priority;

    public AjuraNumberModel(String ajuraNumber, String forwardNumber, String countryIso,
                            String renewalDate, int priority) {
        this.ajuraNumber = ajuraNumber;
        this.forwardNumber = forwardNumber;
        this.countryIso = countryIso;
        this.renewalDate = renewalDate;
        this.priority = priority;
    }

    /**
     * Reads the strings and the int in exactly the order writeToParcel writes them; changing one
     * side without the other shifts later fields, e.g. writing countryIso before forwardNumber
     * would put the ISO code into forwardNumber here.
     */
    protected AjuraNumberModel(Parcel in) {
        ajuraNumber = in.readString();
        forwardNumber = in.readString();
        countryIso = in.readString();
        renewalDate = in.readString();
        priority = in.readInt();
    }

    public String getAjuraNumber() {
        return ajuraNumber;
    }

    /**
     * The global number is the DID.
     */
    public String getDid() {
        return ajuraNumber;
    }

    public String getForwardNumber() {
        return forwardNumber;
    }

    public void setForwardNumber(String forwardNumber) {
        this.forwardNumber = forwardNumber;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public String getRenewalDate() {
        return renewalDate;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ajuraNumber);
        dest.writeString(forwardNumber);
        dest.writeString(countryIso);
        dest.writeString(renewalDate);
        dest.writeInt(priority);
    }

    /**
     * The Parcelable framework finds this public static field by name to rebuild instances;
     * newArray builds the typed arrays used when lists of these models are unparcelled.
     */
    public static final Creator<AjuraNumberModel> CREATOR = new Creator<AjuraNumberModel>() {
        @Override
        public AjuraNumberModel createFromParcel(Parcel in) {
            return new AjuraNumberModel(in);
        }

        @Override
        public AjuraNumberModel[] newArray(int size) {
            return new AjuraNumberModel[size];
        }
    };
}
