package com.welnelin.app.myprofile;

/**
 * The subscriber's profile as stored in the registration preferences: display name, e-mail,
 * mobile operator and birth date. Any of them may be null.
 */
public class UserProfile {

    private final String name;
    private final String email;
    private final String operator;
    private final String birthDate;

    public UserProfile(String name, String email, String operator, String birthDate) {
        this.name = name;
        this.email = email;
        this.operator = operator;
        this.birthDate = birthDate;
    }

    /**
     * A profile without an operator (operators not shown for the user's country).
     */
    public UserProfile(String name, String email, String birthDate) {
        this(name, email, null, birthDate);
    }

    public String getName() {
        return name;
    }

    public String getUserDisplayName() {
        return name;
    }

    public String getFullName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getUserEmail() {
        return email;
    }

    /**
     * The e-mail offered for the roaming device set-up; it is the profile e-mail.
     */
    public String getAlternateEmail() {
        return email;
    }

    /**
     * The chat SDK takes the visitor's e-mail as its session id.
     */
    public String getSessionId() {
        return email;
    }

    public String getUserOperator() {
        return operator;
    }

    public String getBirthDate() {
        return birthDate;
    }
}
