package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A user account. id and name are required; the name is SASL-prepared. The personal fields (first
 * and last name, employee id, note, phone numbers) are the ones a patch may change; the password
 * expiration is present only while password expiry applies to the user.
 */
public class User extends SerenityResource {

    public static final class Field {
        public static final String DOMAIN = "domain";
        public static final String EMAIL = "email";
        public static final String EMPLOYEE_ID = "employee_id";
        public static final String FIRST_NAME = "first_name";
        public static final String ID = "id";
        public static final String LAST_NAME = "last_name";
        public static final String NAME = "name";
        public static final String NOTE = "note";
        public static final String PASSWORD_EXPIRATION = "password_expiration";
        public static final String PHONE_NUMBERS = "phone_numbers";
    }

    public enum FieldEnum implements SerenityField<User> {
        DOMAIN(Field.DOMAIN, String.class, User::getDomain, ReadWriteEnum.R),
        EMAIL(Field.EMAIL, EmailAddress.class, User::getEmail, ReadWriteEnum.R),
        EMPLOYEE_ID(Field.EMPLOYEE_ID, String.class, User::getEmployeeId, ReadWriteEnum.RW),
        FIRST_NAME(Field.FIRST_NAME, String.class, User::getFirstName, ReadWriteEnum.RW),
        ID(Field.ID, String.class, User::getId, ReadWriteEnum.R),
        LAST_NAME(Field.LAST_NAME, String.class, User::getLastName, ReadWriteEnum.RW),
        NAME(Field.NAME, SASLString.class, User::getName, ReadWriteEnum.R),
        NOTE(Field.NOTE, String.class, User::getNote, ReadWriteEnum.RW),
        PASSWORD_EXPIRATION(Field.PASSWORD_EXPIRATION, DateTime.class, User::getPasswordExpiration, ReadWriteEnum.R),
        PHONE_NUMBERS(Field.PHONE_NUMBERS, ImmutableList.class, User::getPhoneNumbers, ReadWriteEnum.RW);

        private final String name;
        private final Class<?> type;
        private final Function<User, Object> accessor;
        private final ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<User, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<User, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update of the fields marked RW above.
     */
    public static class Patch extends SerenityPatch {
        private String employeeId;
        private String firstName;
        private String lastName;
        private String note;
        private ImmutableList<PhoneNumber> phoneNumbers;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, String employeeId, String firstName, String lastName, String note,
                     ImmutableList<PhoneNumber> phoneNumbers) {
            super(patchKeys);
            this.employeeId = employeeId;
            this.firstName = firstName;
            this.lastName = lastName;
            this.note = note;
            this.phoneNumbers = phoneNumbers;
        }

        @JsonProperty(Field.EMPLOYEE_ID)
        public Patch setEmployeeId(String employeeId) {
            addKey(Field.EMPLOYEE_ID);
            this.employeeId = employeeId;
            return this;
        }

        @JsonProperty(Field.FIRST_NAME)
        public Patch setFirstName(String firstName) {
            addKey(Field.FIRST_NAME);
            this.firstName = firstName;
            return this;
        }

        @JsonProperty(Field.LAST_NAME)
        public Patch setLastName(String lastName) {
            addKey(Field.LAST_NAME);
            this.lastName = lastName;
            return this;
        }

        @JsonProperty(Field.NOTE)
        public Patch setNote(String note) {
            addKey(Field.NOTE);
            this.note = note;
            return this;
        }

        @JsonProperty(Field.PHONE_NUMBERS)
        public Patch setPhoneNumbers(ImmutableList<PhoneNumber> phoneNumbers) {
            addKey(Field.PHONE_NUMBERS);
            this.phoneNumbers = phoneNumbers;
            return this;
        }

        public boolean isEmployeeIdSet() {
            return isSet(Field.EMPLOYEE_ID);
        }

        public OptionallySet<String> getEmployeeId() {
            return OptionallySet.of(employeeId, isSet(Field.EMPLOYEE_ID));
        }

        public boolean isFirstNameSet() {
            return isSet(Field.FIRST_NAME);
        }

        public OptionallySet<String> getFirstName() {
            return OptionallySet.of(firstName, isSet(Field.FIRST_NAME));
        }

        public boolean isLastNameSet() {
            return isSet(Field.LAST_NAME);
        }

        public OptionallySet<String> getLastName() {
            return OptionallySet.of(lastName, isSet(Field.LAST_NAME));
        }

        public boolean isNoteSet() {
            return isSet(Field.NOTE);
        }

        public OptionallySet<String> getNote() {
            return OptionallySet.of(note, isSet(Field.NOTE));
        }

        public boolean isPhoneNumbersSet() {
            return isSet(Field.PHONE_NUMBERS);
        }

        public OptionallySet<ImmutableList<PhoneNumber>> getPhoneNumbers() {
            return OptionallySet.of(phoneNumbers, isSet(Field.PHONE_NUMBERS));
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.EMPLOYEE_ID, employeeId);
            out.accept(Field.FIRST_NAME, firstName);
            out.accept(Field.LAST_NAME, lastName);
            out.accept(Field.NOTE, note);
            out.accept(Field.PHONE_NUMBERS, phoneNumbers);
        }

        /**
         * An unknown property is kept as a key so that patch validation can refuse it.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            return super.equals(that)
                    && Objects.equal(employeeId, that.employeeId)
                    && Objects.equal(firstName, that.firstName)
                    && Objects.equal(lastName, that.lastName)
                    && Objects.equal(note, that.note)
                    && Objects.equal(phoneNumbers, that.phoneNumbers);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), employeeId, firstName, lastName, note, phoneNumbers);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("employeeId", employeeId)
                    .add("firstName", firstName)
                    .add("lastName", lastName)
                    .add("note", note)
                    .add("phoneNumbers", phoneNumbers)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }
    }

    private final String domain;
    private final EmailAddress email;
    private final String employeeId;
    private final String firstName;
    private final String id;
    private final String lastName;
    private final SASLString name;
    private final String note;
    private final DateTime passwordExpiration;
    private final ImmutableList<PhoneNumber> phoneNumbers;

    @JsonCreator
    public User(@JsonProperty("_type") ResourceTypeEnum resourceType,
                @JsonProperty("_last_modified") DateTime lastModified,
                @JsonProperty("_system_id") String systemId,
                @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                @JsonProperty("_trash") Boolean trash,
                @JsonProperty(Field.DOMAIN) String domain,
                @JsonProperty(Field.EMAIL) EmailAddress email,
                @JsonProperty(Field.EMPLOYEE_ID) String employeeId,
                @JsonProperty(Field.FIRST_NAME) String firstName,
                @JsonProperty(Field.ID) String id,
                @JsonProperty(Field.LAST_NAME) String lastName,
                @JsonProperty(Field.NAME) SASLString name,
                @JsonProperty(Field.NOTE) String note,
                @JsonProperty(Field.PASSWORD_EXPIRATION) DateTime passwordExpiration,
                @JsonProperty(Field.PHONE_NUMBERS) ImmutableList<PhoneNumber> phoneNumbers) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.domain = domain;
        this.email = email;
        this.employeeId = employeeId;
        this.firstName = firstName;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.lastName = lastName;
        Preconditions.checkNotNull(name, "name (SASLString) is a required field");
        this.name = name;
        this.note = note;
        this.passwordExpiration = passwordExpiration;
        this.phoneNumbers = phoneNumbers;
    }

    /**
     * The directory domain of a directory user; absent for local users.
     */
    @JsonProperty(Field.DOMAIN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDomain() {
        return Optional.ofNullable(domain);
    }

    @JsonProperty(Field.EMAIL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<EmailAddress> getEmail() {
        return Optional.ofNullable(email);
    }

    @JsonProperty(Field.EMPLOYEE_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getEmployeeId() {
        return Optional.ofNullable(employeeId);
    }

    @JsonProperty(Field.FIRST_NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getFirstName() {
        return Optional.ofNullable(firstName);
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.LAST_NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getLastName() {
        return Optional.ofNullable(lastName);
    }

    @JsonProperty(Field.NAME)
    public SASLString getName() {
        return name;
    }

    @JsonProperty(Field.NOTE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getNote() {
        return Optional.ofNullable(note);
    }

    /**
     * When the user's password expires.
     */
    @JsonProperty(Field.PASSWORD_EXPIRATION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DateTime> getPasswordExpiration() {
        return Optional.ofNullable(passwordExpiration);
    }

    @JsonProperty(Field.PHONE_NUMBERS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<PhoneNumber>> getPhoneNumbers() {
        return Optional.ofNullable(phoneNumbers);
    }

    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.USER;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String domain;
        private EmailAddress email;
        private String employeeId;
        private String firstName;
        private String id;
        private String lastName;
        private SASLString name;
        private String note;
        private DateTime passwordExpiration;
        private ImmutableList<PhoneNumber> phoneNumbers;

        public Builder() {
        }

        public Builder(User original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.domain = original.getDomain().orElse(null);
            this.email = original.getEmail().orElse(null);
            this.employeeId = original.getEmployeeId().orElse(null);
            this.firstName = original.getFirstName().orElse(null);
            this.id = original.getId();
            this.lastName = original.getLastName().orElse(null);
            this.name = original.getName();
            this.note = original.getNote().orElse(null);
            this.passwordExpiration = original.getPasswordExpiration().orElse(null);
            this.phoneNumbers = original.getPhoneNumbers().orElse(null);
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder email(EmailAddress email) {
            this.email = email;
            return this;
        }

        public Builder employeeId(String employeeId) {
            this.employeeId = employeeId;
            return this;
        }

        public Builder firstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder lastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder name(SASLString name) {
            this.name = name;
            return this;
        }

        public Builder note(String note) {
            this.note = note;
            return this;
        }

        public Builder passwordExpiration(DateTime passwordExpiration) {
            this.passwordExpiration = passwordExpiration;
            return this;
        }

        public Builder phoneNumbers(ImmutableList<PhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
            return this;
        }

        /**
         * Replaces all links; a repeated rel keeps the later href.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * @throws NullPointerException when id or name is unset
         */
        public User build() {
            return new User(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, domain, email, employeeId, firstName, id, lastName,
                    name, note, passwordExpiration, phoneNumbers);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof User)) {
            return false;
        }
        User that = (User) other;
        return super.equals(that)
                && Objects.equal(domain, that.domain)
                && Objects.equal(email, that.email)
                && Objects.equal(employeeId, that.employeeId)
                && Objects.equal(firstName, that.firstName)
                && Objects.equal(id, that.id)
                && Objects.equal(lastName, that.lastName)
                && Objects.equal(name, that.name)
                && Objects.equal(note, that.note)
                && Objects.equal(passwordExpiration, that.passwordExpiration)
                && Objects.equal(phoneNumbers, that.phoneNumbers);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), domain, email, employeeId, firstName, id, lastName, name, note,
                passwordExpiration, phoneNumbers);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(User.class)
                .add("domain", domain)
                .add("email", email)
                .add("employeeId", employeeId)
                .add("firstName", firstName)
                .add("id", id)
                .add("lastName", lastName)
                .add("name", name)
                .add("note", note)
                .add("passwordExpiration", passwordExpiration)
                .add("phoneNumbers", phoneNumbers)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(User copy) {
        return new Builder(copy);
    }
}
