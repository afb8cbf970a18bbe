package com.meldavik.vms.auth.api;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.serenity.types.PhoneTypeEnum;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * What the directory holds about a user, taken on login to create or update the local copy: the
 * names of the user's roles (groups under the system's entry), names, mail and phone numbers.
 */
public class LdapUserData {

    private final Set<String> roleNames;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final List<Pair<PhoneTypeEnum, String>> phoneNumbers;

    private LdapUserData(Builder builder) {
        this.roleNames = ImmutableSet.copyOf(builder.roleNames);
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.email = builder.email;
        this.phoneNumbers = ImmutableList.copyOf(builder.phoneNumbers);
    }

    public Set<String> getRoleNames() {
        return roleNames;
    }

    public Optional<String> getFirstName() {
        return Optional.ofNullable(firstName);
    }

    public Optional<String> getLastName() {
        return Optional.ofNullable(lastName);
    }

    public Optional<String> getEmail() {
        return Optional.ofNullable(email);
    }

    /**
     * @return the phone numbers with their types, in the order the directory attributes were read
     */
    public List<Pair<PhoneTypeEnum, String>> getPhoneNumbers() {
        return phoneNumbers;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("roleNames", roleNames)
                .add("firstName", firstName)
                .add("lastName", lastName)
                .add("email", email)
                .add("phoneNumbers", phoneNumbers)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Collection<String> roleNames = ImmutableSet.of();
        private String firstName;
        private String lastName;
        private String email;
        private Collection<Pair<PhoneTypeEnum, String>> phoneNumbers = ImmutableList.of();

        public Builder roleNames(Collection<String> roleNames) {
            this.roleNames = roleNames;
            return this;
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder phoneNumbers(Collection<Pair<PhoneTypeEnum, String>> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
            return this;
        }

        public LdapUserData build() {
            return new LdapUserData(this);
        }
    }
}
