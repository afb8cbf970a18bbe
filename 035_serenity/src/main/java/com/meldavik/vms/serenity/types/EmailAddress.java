package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

/**
 * An e-mail address: a local part and a domain around a single "@", neither empty and neither
 * holding white space.
 */
public final class EmailAddress {

    private final String address;

    private EmailAddress(String address) {
        int at = address.indexOf('@');
        Preconditions.checkArgument(at > 0 && at == address.lastIndexOf('@') && at < address.length() - 1
                && address.chars().noneMatch(Character::isWhitespace), "Invalid e-mail address [%s]", address);
        this.address = address;
    }

    /**
     * Null for null, so an absent address stays absent.
     *
     * @throws IllegalArgumentException if the text is no e-mail address
     */
    @JsonCreator
    public static EmailAddress of(String address) {
        return address == null ? null : new EmailAddress(address);
    }

    @JsonValue
    @Override
    public String toString() {
        return address;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || (other instanceof EmailAddress && address.equals(((EmailAddress) other).address));
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
