/*
 * Holds one balance transfer so it can travel between fragments as a Parcelable. The recipient
 * number and amount are fixed at construction; remark, status, transaction id, timestamp and error
 * code are set afterwards.
 */
package com.welnelin.app.balancetransfer;

import android.os.Parcel;
import android.os.Parcelable;

public class BalanceTransferModel implements Parcelable {
    /**
     * number and amount are final and have no setters, so only the other fields change after
     * construction.
     */
    private final String number;
    private final float amount;

    private String transactionId;
    private long timestamp;
    private String remark;
    private int status;
    /**
     * errorCode is not written to a Parcel, so an instance rebuilt from one has errorCode 0.
     */
    private int errorCode;

    public BalanceTransferModel(String number, float amount) {
        this.number = number;
        this.amount = amount;
    }

    /**
     * Reads the fields in the exact order that writeToParcel writes them. Changing the order in
     * one without the other shifts every later value.
     */
    public BalanceTransferModel(Parcel in) {
        number = in.readString();
        amount = in.readFloat();
        remark = in.readString();
        status = in.readInt();
        transactionId = in.readString();
        timestamp = in.readLong();
    }

    public String getNumber() {
        return number;
    }

    public float getAmount() {
        return amount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeFloat(amount);
        dest.writeString(remark);
        dest.writeInt(status);
        dest.writeString(transactionId);
        dest.writeLong(timestamp);
    }

    /**
     * Bundle and Parcel use this to rebuild instances through the Parcel constructor.
     */
    public static final Creator<BalanceTransferModel> CREATOR = new Creator<BalanceTransferModel>() {
        @Override
        public BalanceTransferModel createFromParcel(Parcel in) {
            return new BalanceTransferModel(in);
        }

        @Override
        public BalanceTransferModel[] newArray(int size) {
            return new BalanceTransferModel[size];
        }
    };
}
