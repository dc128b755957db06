/*
 * Holds the subscriber's account and profile data and moves it between components as a Parcelable.
 * The constructors set the credentials, server, balance and country, and the setters fill in
 * display name, e-mail, birth date and balance later. writeToParcel and the Parcel constructor
 * write and read all eight fields in one fixed order, and CREATOR is how Android rebuilds the
 * object.
 */
package com.welnelin.app.myprofile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The registered subscriber: SIP credentials, the SIP server as "host:port", profile fields and
 * balance. Stored by AppSharedPreferences.saveUser and rebuilt by getUser; passed to
 * RegisterService as the "USER" extra.
 */
public class User implements Parcelable {

    private String userId;
    private String password;
    private String server;
    private float balance;
    private String countryIso;
    private String userDisplayName;
    private String userEmail;
    private String birthDate;

    public User(String userId, String password, String server, float balance, String countryIso) {
        this.userId = userId;
        this.password = password;
        this.server = server;
        this.balance = balance;
        this.countryIso = countryIso;
    }

    public User(String userId, String password, String server) {
        // Balance starts at 0 and the country ISO at null; the profile fields stay null until
        // their setters run.
        this(userId, password, server, 0f, null);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other shifts every later value.
     */
    protected User(Parcel in) {
        userId = in.readString();
        password = in.readString();
        server = in.readString();
        balance = in.readFloat();
        countryIso = in.readString();
        userDisplayName = in.readString();
        userEmail = in.readString();
        birthDate = in.readString();
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The SIP server as stored, "host:port".
     */
    public String getServer() {
        return server;
    }

    /**
     * The SIP domain used in sip: URIs; it is the stored server, "host:port".
     */
    public String getDomain() {
        // Reads the same field as getServer and getSipDomain, so a port in the stored value also
        // appears in the domain.
        return server;
    }

    public String getSipDomain() {
        return server;
    }

    public float getBalance() {
        return balance;
    }

    public void setCreditBalance(float balance) {
        this.balance = balance;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public String getDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(password);
        dest.writeString(server);
        dest.writeFloat(balance);
        dest.writeString(countryIso);
        dest.writeString(userDisplayName);
        dest.writeString(userEmail);
        dest.writeString(birthDate);
    }

    /**
     * Android looks up this static field by name to rebuild a User; newArray only sizes the array,
     * and its slots start null.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
