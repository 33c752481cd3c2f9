/*
 * Serializable holder for a sign-in result: a token from one of two sign-in systems, the account
 * id in that system, and the user's name, photo, profile URL and email. Every field starts null
 * and the setters do no checking, so a reader must handle any missing value.
 */
package ru.jalsatix.otdam.model;

import java.io.Serializable;

public class AuthDTO implements Serializable {

    /**
     * authSystem tells which of these two issued token and authId.
     */
    public enum AuthSystem {
        GOOGLE, VK
    }

    private String token;
    private AuthSystem authSystem;
    private String authId;
    private String userName;
    private String userPhoto;
    private String userUrl;
    private String email;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public AuthSystem getAuthSystem() {
        return authSystem;
    }

    public void setAuthSystem(AuthSystem authSystem) {
        this.authSystem = authSystem;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
