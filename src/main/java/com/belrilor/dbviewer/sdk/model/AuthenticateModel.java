package com.belrilor.dbviewer.sdk.model;

/**
 * One row of t_authenticate: a book id with its user name and password.
 */
public class AuthenticateModel {
    private String mId;
    private String mUsername;
    private String mPassword;

    /**
     * Leaves every field null; used when no row matches.
     */
    public AuthenticateModel() {
    }

    public AuthenticateModel(String id, String username, String password) {
        this.mId = id;
        this.mUsername = username;
        this.mPassword = password;
    }

    public String getmId() {
        return mId;
    }

    public String getmUsername() {
        return mUsername;
    }

    public String getmPassword() {
        return mPassword;
    }
}
