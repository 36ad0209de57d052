/*
 * Stand-in for the PLM SDK (com.jalvono.ecp.api), which can't be had here.
 */
package com.jalvono.ecp.api;

public class PlmUserData {

    private String mIFSUrl;

    private String mUserName;

    private String mPassword;

    PlmUserData(String ifsUrl, String userName, String password) {
        mIFSUrl = ifsUrl;
        mUserName = userName;
        mPassword = password;
    }

    public String getIFSUrl() {
        return mIFSUrl;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }
}
