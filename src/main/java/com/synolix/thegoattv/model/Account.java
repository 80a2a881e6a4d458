/*
 * Immutable holder for one stored account row, filled by the account database. Its getters return
 * the stored values unchanged, so callers decrypt the credential fields themselves.
 */
package com.synolix.thegoattv.model;

/** A stored account; every field but id and profile is kept encrypted. */
public class Account {
    /**
     * id comes from the database key, and profile is the unique lookup name.
     */
    private final String id, profile, portal, serverUrl, username, password;

    public Account(String id, String profile, String portal, String serverUrl, String username, String password) {
        this.id = id;
        this.profile = profile;
        this.portal = portal;
        this.serverUrl = serverUrl;
        this.username = username;
        this.password = password;
    }

    public String getId() { return id; }
    public String getProfile() { return profile; }
    public String getPortal() { return portal; }
    public String getServerUrl() { return serverUrl; }
    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
