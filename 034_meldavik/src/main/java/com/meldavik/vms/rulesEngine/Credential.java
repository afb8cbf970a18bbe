package com.meldavik.vms.rulesEngine;

/**
 * A user name and cleartext password that rule scripts act with.
 */
public class Credential {

    private final String username;
    private final String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public String toString() {
        return "Credential [username=" + username + "]";
    }
}
