/*
 * Holds the data a request supplies to create a user account, as an immutable value that Jackson
 * reads from and writes to JSON, and that code can assemble through the nested Builder. The JSON
 * keys live in Field and are shared by the constructor, the getters, FieldEnum, toString and
 * validate, so renaming a key there changes every use at once. Construction only rejects a missing
 * changePassword, name or password. Length limits are checked separately by validate, which
 * nothing here calls, so callers must run it after building or deserializing. Optional values are
 * stored as nulls and handed out wrapped in Optional.
 */
package com.meldavik.vms.serenity.types;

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
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewUser extends SerenityResource {
    /**
     * JSON key strings kept as compile-time constants so they can be used as annotation values as
     * well as labels in validate and toString.
     */
    public static final class Field {
        public static final String ALLOW_RUN_AS = "allow_run_as";
        public static final String CHANGE_PASSWORD = "change_password";
        public static final String DOMAIN = "domain";
        public static final String EMAIL = "email";
        public static final String EMPLOYEE_ID = "employee_id";
        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String NAME = "name";
        public static final String NOTE = "note";
        public static final String PASSWORD = "password";
        public static final String PHONE_NUMBERS = "phone_numbers";
    }

    /**
     * Describes each JSON field to generic code through SerenityField: its key, its declared Java
     * type, its getter and its access mode, and every entry here is ReadWriteEnum.R. The accessors
     * are the public getters, so applying an optional one yields an Optional:
     * EMAIL.getAccessor().apply(user) gives Optional<EmailAddress>, while CHANGE_PASSWORD, NAME
     * and PASSWORD yield the bare value. getType reports the inner type, Boolean or String, never
     * Optional.
     */
    public enum FieldEnum implements SerenityField<NewUser> {
        ALLOW_RUN_AS(Field.ALLOW_RUN_AS, Boolean.class, NewUser::isAllowRunAs, ReadWriteEnum.R),
        CHANGE_PASSWORD(Field.CHANGE_PASSWORD, Boolean.class, NewUser::isChangePassword, ReadWriteEnum.R),
        DOMAIN(Field.DOMAIN, String.class, NewUser::getDomain, ReadWriteEnum.R),
        EMAIL(Field.EMAIL, EmailAddress.class, NewUser::getEmail, ReadWriteEnum.R),
        EMPLOYEE_ID(Field.EMPLOYEE_ID, String.class, NewUser::getEmployeeId, ReadWriteEnum.R),
        FIRST_NAME(Field.FIRST_NAME, String.class, NewUser::getFirstName, ReadWriteEnum.R),
        LAST_NAME(Field.LAST_NAME, String.class, NewUser::getLastName, ReadWriteEnum.R),
        NAME(Field.NAME, SASLString.class, NewUser::getName, ReadWriteEnum.R),
        NOTE(Field.NOTE, String.class, NewUser::getNote, ReadWriteEnum.R),
        PASSWORD(Field.PASSWORD, SASLString.class, NewUser::getPassword, ReadWriteEnum.R),
        /**
         * The raw ImmutableList class is recorded, so the PhoneNumber element type cannot be
         * learned from getType.
         */
        PHONE_NUMBERS(Field.PHONE_NUMBERS, ImmutableList.class, NewUser::getPhoneNumbers, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewUser, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewUser, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }

        @Override
        public Function<NewUser, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * Any of these may be null except changePassword, name and password, which the constructor
     * refuses as null; phoneNumbers holds the list reference that was passed in.
     */
    private final Boolean allowRunAs;
    private final Boolean changePassword;
    private final String domain;
    private final EmailAddress email;
    private final String employeeId;
    private final String firstName;
    private final String lastName;
    private final SASLString name;
    private final String note;
    private final SASLString password;
    private final ImmutableList<PhoneNumber> phoneNumbers;

    @JsonCreator
    public NewUser(@JsonProperty("_type")
            ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_tenant_id") String tenantId,
            @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class)
            ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash, @JsonProperty(Field.ALLOW_RUN_AS) Boolean allowRunAs,
            @JsonProperty(Field.CHANGE_PASSWORD) Boolean changePassword,
            @JsonProperty(Field.DOMAIN) String domain, @JsonProperty(Field.EMAIL) EmailAddress email,
            @JsonProperty(Field.EMPLOYEE_ID) String employeeId,
            @JsonProperty(Field.FIRST_NAME) String firstName,
            @JsonProperty(Field.LAST_NAME) String lastName, @JsonProperty(Field.NAME) SASLString name,
            @JsonProperty(Field.NOTE) String note, @JsonProperty(Field.PASSWORD) SASLString password,
            @JsonProperty(Field.PHONE_NUMBERS) ImmutableList<PhoneNumber> phoneNumbers) {
        // Java requires the super call first, so the required-field checks below run only after
        // the superclass has accepted its arguments.
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.allowRunAs = allowRunAs;
        // A null here throws NullPointerException with this message, so neither a JSON body
        // without change_password nor a build() with it unset yields an object.
        Preconditions.checkNotNull(changePassword, "changePassword (Boolean) is a required field");
        this.changePassword = changePassword;
        this.domain = domain;
        this.email = email;
        this.employeeId = employeeId;
        this.firstName = firstName;
        this.lastName = lastName;
        // Only null is rejected, so an empty name passes construction and is caught only by the
        // lower bound in validate.
        Preconditions.checkNotNull(name, "name (SASLString) is a required field");
        this.name = name;
        this.note = note;
        Preconditions.checkNotNull(password, "password (SASLString) is a required field");
        this.password = password;
        this.phoneNumbers = phoneNumbers;
    }

    @JsonProperty(Field.ALLOW_RUN_AS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isAllowRunAs() {
        return Optional.ofNullable(this.allowRunAs);
    }

    /**
     * Required, so it is returned bare and has no NON_EMPTY rule; after construction it is never
     * null and is always written.
     */
    @JsonProperty(Field.CHANGE_PASSWORD)
    public Boolean isChangePassword() {
        return this.changePassword;
    }

    @JsonProperty(Field.DOMAIN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDomain() {
        return Optional.ofNullable(this.domain);
    }

    @JsonProperty(Field.EMAIL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<EmailAddress> getEmail() {
        return Optional.ofNullable(this.email);
    }

    @JsonProperty(Field.EMPLOYEE_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getEmployeeId() {
        return Optional.ofNullable(this.employeeId);
    }

    @JsonProperty(Field.FIRST_NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getFirstName() {
        return Optional.ofNullable(this.firstName);
    }

    @JsonProperty(Field.LAST_NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getLastName() {
        return Optional.ofNullable(this.lastName);
    }

    /**
     * Never null, because the constructor checks it; it is returned without an Optional wrapper
     * and is always written.
     */
    @JsonProperty(Field.NAME)
    public SASLString getName() {
        return this.name;
    }

    @JsonProperty(Field.NOTE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getNote() {
        return Optional.ofNullable(this.note);
    }

    @JsonProperty(Field.PASSWORD)
    public SASLString getPassword() {
        return this.password;
    }

    /**
     * An absent list gives Optional.empty, while a list that was given but holds no numbers gives
     * an Optional containing that empty list.
     */
    @JsonProperty(Field.PHONE_NUMBERS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<PhoneNumber>> getPhoneNumbers() {
        return Optional.ofNullable(this.phoneNumbers);
    }

    /**
     * Mutable collector of values for NewUser. resourceType defaults to NEW_USER, and the three
     * maps start empty rather than null, so add, remove and clear calls work before anything is
     * set. build() can be called more than once, and each call makes a new NewUser from the
     * builder's current state.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_USER;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean allowRunAs;
        private Boolean changePassword;
        private String domain;
        private EmailAddress email;
        private String employeeId;
        private String firstName;
        private String lastName;
        private SASLString name;
        private String note;
        private SASLString password;
        private ImmutableList<PhoneNumber> phoneNumbers;

        public Builder() {
        }

        /**
         * Unwraps each optional getter with orElse(null) back into the null the constructor
         * expects, and reads the required getters directly, so build() right away produces an
         * object equal to the original. Its maps are merged into this builder's fresh empty maps.
         */
        public Builder(NewUser original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.allowRunAs = original.isAllowRunAs().orElse(null);
            this.changePassword = original.isChangePassword();
            this.domain = original.getDomain().orElse(null);
            this.email = original.getEmail().orElse(null);
            this.employeeId = original.getEmployeeId().orElse(null);
            this.firstName = original.getFirstName().orElse(null);
            this.lastName = original.getLastName().orElse(null);
            this.name = original.getName();
            this.note = original.getNote().orElse(null);
            this.password = original.getPassword();
            this.phoneNumbers = original.getPhoneNumbers().orElse(null);
        }

        /**
         * Protected, so only this package or subclasses can replace the NEW_USER default.
         */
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

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * put replaces any link already stored for the same relation. HashMap accepts a null key
         * or value here, but ImmutableMap.copyOf in build() then throws NullPointerException.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Merges into the existing links, overwriting entries whose relation matches; use
         * links(Collection) to replace them all instead.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged.
         */
        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        /**
         * Merges like addLinks; unlike links and limits, this map reaches the built object without
         * an ImmutableMap copy.
         */
        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        /**
         * Keyed by plain strings; the null rule for links applies here too, because build() copies
         * this map with ImmutableMap.copyOf.
         */
        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        /**
         * Stored as given; null means the trash flag is left unset for the superclass.
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder allowRunAs(Boolean allowRunAs) {
            this.allowRunAs = allowRunAs;
            return this;
        }

        public Builder changePassword(Boolean changePassword) {
            this.changePassword = changePassword;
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

        public Builder password(SASLString password) {
            this.password = password;
            return this;
        }

        public Builder phoneNumbers(ImmutableList<PhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
            return this;
        }

        /**
         * Replaces every stored link, unlike the addLinks methods, which merge. A null collection
         * is rejected at once, before the old links are cleared. When two links share a relation
         * the later one wins: for the links (self, a) and (self, b), self maps to b.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * ImmutableMap.copyOf snapshots links and limits, so later builder calls do not change an
         * object already built; embedded is passed as the builder's own map. If changePassword,
         * name or password is unset, the constructor throws NullPointerException.
         */
        public NewUser build() {
            return new NewUser(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, allowRunAs, changePassword, domain, email, employeeId,
                    firstName, lastName, name, note, password, phoneNumbers);
        }
    }

    /**
     * The instanceof test admits subclasses of NewUser. Superclass state is compared first, then
     * each field with the null-safe Objects.equal, so two absent values count as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof NewUser)) {
            return false;
        } else {
            NewUser that = (NewUser)other;
            return super.equals(that) && Objects.equal(this.allowRunAs, that.allowRunAs)
                    && Objects.equal(this.changePassword, that.changePassword)
                    && Objects.equal(this.domain, that.domain) && Objects.equal(this.email, that.email)
                    && Objects.equal(this.employeeId, that.employeeId)
                    && Objects.equal(this.firstName, that.firstName)
                    && Objects.equal(this.lastName, that.lastName) && Objects.equal(this.name, that.name)
                    && Objects.equal(this.note, that.note) && Objects.equal(this.password, that.password)
                    && Objects.equal(this.phoneNumbers, that.phoneNumbers);
        }
    }

    /**
     * Hashes the superclass hash and the same fields that equals compares, in a fixed order, so
     * equal objects get equal hashes; a field added to equals must be added here too.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                new Object[] { super.hashCode(), this.allowRunAs, this.changePassword, this.domain, this.email,
                        this.employeeId, this.firstName, this.lastName, this.name, this.note, this.password,
                        this.phoneNumbers });
    }

    /**
     * omitNullValues drops optional fields that were never set, so only given values and the
     * required ones appear. No password entry is added here, and the superclass text comes last.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(NewUser.class)
                .add("allowRunAs", this.allowRunAs)
                .add("changePassword", this.changePassword)
                .add(Field.DOMAIN, this.domain)
                .add(Field.EMAIL, this.email)
                .add("employeeId", this.employeeId)
                .add("firstName", this.firstName)
                .add("lastName", this.lastName)
                .add(Field.NAME, this.name)
                .add(Field.NOTE, this.note)
                .add("phoneNumbers", this.phoneNumbers)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Starts an empty builder, with the resource type already NEW_USER.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder seeded from an existing object, for making a changed copy of an immutable
     * value.
     */
    public static Builder builder(NewUser copy) {
        return new Builder(copy);
    }

    /* **********************************************************************
     * Validation methods
     */

    public void validate() {
        // Each check gets the field's JSON key and SerenityPreconditions.BadRequest. The free-text
        // fields domain, employeeId, firstName and lastName pass bounds 0 and 64, while note
        // passes 0 and 1024.
        SerenityPreconditions.checkLength(this.domain, 0, 64, Field.DOMAIN, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.employeeId, 0, 64, Field.EMPLOYEE_ID, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.firstName, 0, 64, Field.FIRST_NAME, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.lastName, 0, 64, Field.LAST_NAME, SerenityPreconditions.BadRequest);
        // The lower bound of 1 sets name apart from the optional text fields above, which pass 0,
        // and matches its status as a required field.
        SerenityPreconditions.checkLength(this.name, 1, 64, Field.NAME, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(this.note, 0, 1024, Field.NOTE, SerenityPreconditions.BadRequest);
        // Only a lower bound of 7 is passed for password, through the overload without a maximum.
        SerenityPreconditions.checkLength(this.password, 7, Field.PASSWORD, SerenityPreconditions.BadRequest);
        // The bounds 0 and 16 are passed for the phone list as a whole rather than for each number
        // in it.
        SerenityPreconditions.checkLength(this.phoneNumbers, 0, 16, Field.PHONE_NUMBERS, SerenityPreconditions.BadRequest);
    }
}
