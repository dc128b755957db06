/*
 * Carries one purchasable package, with its day count and price both as strings, and lets lists of
 * packages travel in a fragment argument Bundle as Parcelables.
 */
package com.welnelin.app.ajuranumber;

import android.os.Parcel;
import android.os.Parcelable;

public class AjuraGlobalNumberPackage implements Parcelable {

    private String days, price;

    public AjuraGlobalNumberPackage(String days, String price) {
        this.days = days;
        this.price = price;
    }

    public String getDays() {
        return days;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Reads days and then price, the same order writeToParcel writes them; changing one order
     * without the other swaps the two fields.
     */
    private AjuraGlobalNumberPackage(Parcel in) {
        days = in.readString();
        price = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(days);
        dest.writeString(price);
    }

    public static final Parcelable.Creator<AjuraGlobalNumberPackage> CREATOR = new Creator<AjuraGlobalNumberPackage>() {
        @Override
        public AjuraGlobalNumberPackage createFromParcel(Parcel source) {
            return new AjuraGlobalNumberPackage(source);
        }

        @Override
        public AjuraGlobalNumberPackage[] newArray(int size) {
            return new AjuraGlobalNumberPackage[size];
        }
    };
}
