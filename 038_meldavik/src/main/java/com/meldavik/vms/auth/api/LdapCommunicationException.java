package com.meldavik.vms.auth.api;

/**
 * The LDAP server could not be reached, as opposed to refusing the credentials.
 */
public class LdapCommunicationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LdapCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
