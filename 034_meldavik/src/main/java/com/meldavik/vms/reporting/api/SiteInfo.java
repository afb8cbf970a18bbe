/*
 * Holds the host, port, display name, credentials and SSL flag used to connect to one site, all as
 * public mutable fields. The constructor always sets useSsl to true.
 */
package com.meldavik.vms.reporting.api;

/**
 * Data for the Site information
 */
public class SiteInfo {

    public String host;
    public int port;
    public String friendlyName;
    public String username;
    public String password;
    public boolean useSsl;

    public SiteInfo(String host, int port, String friendlyName, String username, String password) {
        this.host = host;
        this.port = port;
        this.friendlyName = friendlyName;
        this.username = username;
        this.password = password;
        this.useSsl = true;
    }
}
