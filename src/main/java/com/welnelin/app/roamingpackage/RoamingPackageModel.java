/*
 * Describes one roaming package by id, name, validity, price, SMS count and type, plus a mutable
 * selection flag and start and end times. It is Parcelable, so lists of it can travel in Bundles
 * between fragments. The parcel constructor reads fields in exactly the order writeToParcel writes
 * them, so adding or reordering a field must change both.
 */
package com.welnelin.app.roamingpackage;

import android.os.Parcel;
import android.os.Parcelable;

public class RoamingPackageModel implements Parcelable {
    /**
     * Used when a Bundle rebuilds instances, for example through getParcelableArrayList.
     */
    public static final Creator<RoamingPackageModel> CREATOR = new Creator<RoamingPackageModel>() {
        @Override
        public RoamingPackageModel createFromParcel(Parcel in) {
            return new RoamingPackageModel(in);
        }

        @Override
        public RoamingPackageModel[] newArray(int size) {
            return new RoamingPackageModel[size];
        }
    };
    private final long packId;
    private final String packName;
    /**
     * Has no getter, but is still written to and read from the parcel.
     */
    private final int validity;
    private final float price;
    private final int smsCount;
    private final int type;
    /**
     * Not set by the public constructor, so these stay false and 0 until their setters are called.
     */
    private boolean selected;
    private long startTime;
    private long endTime;

    public RoamingPackageModel(long packId, String packName, int validity, float price, int smsCount, int type) {
        this.packId = packId;
        this.packName = packName;
        this.validity = validity;
        this.price = price;
        this.smsCount = smsCount;
        this.type = type;
    }

    private RoamingPackageModel(Parcel in) {
        packId = in.readLong();
        packName = in.readString();
        validity = in.readInt();
        price = in.readFloat();
        smsCount = in.readInt();
        type = in.readInt();
        // The boolean is carried as an int: 1 for true, anything else reads as false.
        selected = in.readInt() == 1;
        startTime = in.readLong();
        endTime = in.readLong();
    }

    public long getPackId() {
        return packId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPackName() {
        return packName;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public float getPrice() {
        return price;
    }

    public int getSmsCount() {
        return smsCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(packId);
        dest.writeString(packName);
        dest.writeInt(validity);
        dest.writeFloat(price);
        dest.writeInt(smsCount);
        dest.writeInt(type);
        // Same field order as the parcel constructor: the six final fields, then selected as 1 or
        // 0, then the two times.
        dest.writeInt(selected ? 1 : 0);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }
}
