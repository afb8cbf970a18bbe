package com.meldavik.vms.auth.api;

/**
 * Something a caller presents to {@link Authentication#authenticate}: a user and password, an auth
 * token, a digest or Negotiate tickets. Each kind is its own class, told apart by its type.
 */
public interface SerenityCredentials {
}
