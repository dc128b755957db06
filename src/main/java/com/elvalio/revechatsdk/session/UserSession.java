/*
 * Shared holder for the current user: a YesNo flag that starts as NO, plus a user id, name and
 * email that stay null until set. Email has a setter but no getter, so it can be stored here but
 * not read back through this enum.
 */
package com.elvalio.revechatsdk.session;

import com.elvalio.revechatsdk.h.YesNo;

public enum UserSession {

    INSTANCE;

    /**
     * Starts as NO, and only setState changes it.
     */
    private YesNo state = YesNo.NO;
    private String userId;
    private String userName;
    private String userEmail;

    public YesNo getState() {
        return state;
    }

    public void setState(YesNo yesNo) {
        state = yesNo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getUserId() {
        return userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
    public String getUserName() {
        return userName;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }
}
