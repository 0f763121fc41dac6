/*
 * Plain user record with uid, name, token and an auth flag; QLPlatform fills it from the login
 * response data through fastjson, and the real-name dialog sets auth to true after a successful
 * check.
 */
package com.obmemex.sdklibrary.entity.userData;

public class UserData {
    private String uid;
    private String userName;
    private String token;
    private boolean auth;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }
}
