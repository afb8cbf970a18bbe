/*
 * Models a new-user resource as a value object that Jackson reads through the annotated
 * constructor and writes through the annotated getters. change_password, name and password are
 * required, and every other user property is optional. Optional properties are stored as nullable
 * fields and returned wrapped in Optional. The nested Builder works the other way: it holds plain
 * nullable values and unwraps an existing instance's Optionals when it copies one. FieldEnum pairs
 * each JSON property name from Field with a Java type and a getter so callers can read fields
 * generically, and equality, hashing and toString combine the superclass state with the nine user
 * fields.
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

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewUser extends SerenityResource {

    /**
     * Describes each user property for generic access by its JSON name, a declared Java type and a
     * getter used as the accessor, and every constant is marked ReadWriteEnum.R. The accessor
     * yields whatever the getter returns, so for the optional properties it produces an Optional
     * rather than the raw value, and a NewUser without a domain gives Optional.empty() through
     * DOMAIN's accessor.
     */
    public enum FieldEnum implements SerenityField<NewUser> {
        CHANGE_PASSWORD(Field.CHANGE_PASSWORD, Boolean.class, NewUser::isChangePassword, ReadWriteEnum.R),
        DOMAIN(Field.DOMAIN, String.class, NewUser::getDomain, ReadWriteEnum.R),
        EMPLOYEE_ID(Field.EMPLOYEE_ID, String.class, NewUser::getEmployeeId, ReadWriteEnum.R),
        FIRST_NAME(Field.FIRST_NAME, String.class, NewUser::getFirstName, ReadWriteEnum.R),
        LAST_NAME(Field.LAST_NAME, String.class, NewUser::getLastName, ReadWriteEnum.R),
        NAME(Field.NAME, SASLString.class, NewUser::getName, ReadWriteEnum.R),
        NOTE(Field.NOTE, String.class, NewUser::getNote, ReadWriteEnum.R),
        PASSWORD(Field.PASSWORD, SASLString.class, NewUser::getPassword, ReadWriteEnum.R),
        PHONE_NUMBERS(Field.PHONE_NUMBERS, ImmutableList.class, NewUser::getPhoneNumbers, ReadWriteEnum.R),;

        /**
         * JSON property name, taken from the matching Field constant.
         */
        private String name;
        private Class<?> type;
        /**
         * Applied to a NewUser instance to read this property's current value.
         */
        private Function<NewUser, Object> accessor;
        private ReadWriteEnum rw;

        private <T> FieldEnum(String name, Class<T> type, Function<NewUser, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return this.name;
        }

        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<NewUser, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Holds the JSON property names used by the constructor and getter annotations, by FieldEnum
     * and by some toString keys, so editing one of these strings changes the name in all of those
     * places at once.
     */
    public static final class Field {
        public static final String CHANGE_PASSWORD = "change_password";
        public static final String DOMAIN = "domain";
        public static final String EMPLOYEE_ID = "employee_id";

        public static final String FIRST_NAME = "first_name";
        public static final String LAST_NAME = "last_name";
        public static final String NAME = "name";

        public static final String NOTE = "note";
        public static final String PASSWORD = "password";
        public static final String PHONE_NUMBERS = "phone_numbers";
    }

    /**
     * Required; the constructor rejects null, so isChangePassword returns a non-null Boolean on
     * any constructed instance.
     */
    private final Boolean changePassword;
    private final String domain;
    private final String employeeId;
    private final String firstName;
    private final String lastName;
    private final SASLString name;
    private final String note;
    private final SASLString password;
    /**
     * Optional; a null here is reported as Optional.empty() by getPhoneNumbers.
     */
    private final ImmutableList<PhoneNumber> phoneNumbers;

    /**
     * Constructor used for Jackson/Builder construction
     */
    @JsonCreator
    public NewUser(@JsonProperty(value = "_type") ResourceTypeEnum resourceType,
                    @JsonProperty(value = "_last_modified") DateTime lastModified,
                    @JsonProperty(value = "_system_id") String systemId,
                    @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty(value = "_links") ImmutableMap<SerenityRelationEnum, URI> links,
                    @JsonProperty(value = "_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                    @JsonProperty(value = "_limits") ImmutableMap<String, SerenityResource> limits,
                    @JsonProperty(value = "_trash") Boolean trash,
                    @JsonProperty(value = NewUser.Field.CHANGE_PASSWORD) Boolean changePassword,
                    @JsonProperty(value = NewUser.Field.DOMAIN) String domain,
                    @JsonProperty(value = NewUser.Field.EMPLOYEE_ID) String employeeId,
                    @JsonProperty(value = NewUser.Field.FIRST_NAME) String firstName,
                    @JsonProperty(value = NewUser.Field.LAST_NAME) String lastName,
                    @JsonProperty(value = NewUser.Field.NAME) SASLString name,
                    @JsonProperty(value = NewUser.Field.NOTE) String note,
                    @JsonProperty(value = NewUser.Field.PASSWORD) SASLString password,
                    @JsonProperty(value = NewUser.Field.PHONE_NUMBERS) ImmutableList<PhoneNumber> phoneNumbers) {
        // Hands the envelope values read from the underscore-prefixed JSON keys to
        // SerenityResource. Java requires this call first, so the user-field checks below run only
        // after the superclass constructor returns.
        super(resourceType,
                lastModified,
                systemId,
                links,
                embedded,
                limits,
                trash);
        // Each required-field check throws NullPointerException with its message, which aborts
        // both Jackson deserialization and Builder.build. For example, a builder given name and
        // password but no changePassword fails here with "changePassword (Boolean) is a required
        // field". Non-required fields are stored as given, null included.
        Preconditions.checkNotNull(changePassword, "changePassword (Boolean) is a required field");
        this.changePassword = changePassword;
        this.domain = domain;
        this.employeeId = employeeId;
        this.firstName = firstName;
        this.lastName = lastName;
        // The message is built from Field.NAME, giving "name (SASLString) is a required field".
        Preconditions.checkNotNull(name, Field.NAME + " (SASLString) is a required field");
        this.name = name;
        this.note = note;
        Preconditions.checkNotNull(password, Field.PASSWORD + " (SASLString) is a required field");
        this.password = password;
        this.phoneNumbers = phoneNumbers;
    }

    /**
     * Returns the plain Boolean rather than an Optional because the constructor has already
     * rejected null for this field.
     */
    @JsonProperty(value = NewUser.Field.CHANGE_PASSWORD)
    public Boolean isChangePassword() {
        return changePassword;
    }

    /**
     * Wraps the nullable field anew on each call. NON_EMPTY asks Jackson to leave the property out
     * of the output when its value counts as empty, and the other Optional getters below follow
     * the same pattern.
     */
    @JsonProperty(value = NewUser.Field.DOMAIN)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDomain() {
        return Optional.ofNullable(domain);
    }

    @JsonProperty(value = NewUser.Field.EMPLOYEE_ID)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getEmployeeId() {
        return Optional.ofNullable(employeeId);
    }

    @JsonProperty(value = NewUser.Field.FIRST_NAME)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getFirstName() {
        return Optional.ofNullable(firstName);
    }

    @JsonProperty(value = NewUser.Field.LAST_NAME)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getLastName() {
        return Optional.ofNullable(lastName);
    }

    /**
     * Not wrapped in Optional, since name is required and checked non-null at construction.
     */
    @JsonProperty(value = NewUser.Field.NAME)
    public SASLString getName() {
        return name;
    }

    @JsonProperty(value = NewUser.Field.NOTE)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<String> getNote() {
        return Optional.ofNullable(note);
    }

    @JsonProperty(value = NewUser.Field.PASSWORD)
    public SASLString getPassword() {
        return password;
    }

    @JsonProperty(value = NewUser.Field.PHONE_NUMBERS)
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<PhoneNumber>> getPhoneNumbers() {
        return Optional.ofNullable(phoneNumbers);
    }

    /**
     * Mutable accumulator for a NewUser whose setters return the builder for chaining. Nothing is
     * validated until build, where the constructor's required-field checks run. The map-valued
     * envelope fields start as empty HashMaps and are changed in place by the add, remove and
     * clear methods.
     */
    public static class Builder {

        /**
         * Defaults to NEW_USER; the protected resourceType setter lets code in this package or in
         * subclasses choose another value.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_USER;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean changePassword;
        private String domain;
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
         * Copies every field of an existing instance so it can be changed and rebuilt. Optional
         * getters are unwrapped with orElse(null), so an absent value becomes null again and the
         * rebuilt object matches the original on those fields.
         */
        public Builder(NewUser original) {
            this.resourceType = (ResourceTypeEnum) original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // The original's maps are merged into this builder's own HashMaps with putAll, so
            // later add, remove or clear calls change only the builder's copies.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            // Required fields are copied directly because their getters return plain values.
            this.changePassword = original.isChangePassword();
            this.domain = original.getDomain().orElse(null);
            this.employeeId = original.getEmployeeId().orElse(null);
            this.firstName = original.getFirstName().orElse(null);
            this.lastName = original.getLastName().orElse(null);
            this.name = original.getName();
            this.note = original.getNote().orElse(null);
            this.password = original.getPassword();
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

        /**
         * Adds or replaces the link for one relation; calling it twice with the same key keeps the
         * later URI.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            links.put(k, v);
            return this;
        }

        /**
         * Merges every entry of the given map, overwriting links already held for the same
         * relations.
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

        /**
         * Empties the links so build passes an empty map unless links are added again.
         */
        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            embedded.put(k, v);
            return this;
        }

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

        public Builder addLimits(String k, SerenityResource v) {
            limits.put(k, v);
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
         * The trash flag goes to SerenityResource and is not checked here, so null is allowed.
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * Must be set to a non-null value before build, or construction fails.
         */
        public Builder changePassword(Boolean changePassword) {
            this.changePassword = changePassword;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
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

        /**
         * Required at build time along with password and changePassword.
         */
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

        /**
         * Stored as given; the list is not copied here.
         */
        public Builder phoneNumbers(ImmutableList<PhoneNumber> phoneNumbers) {
            this.phoneNumbers = phoneNumbers;
            return this;
        }

        /**
         * This method allows the direct setting of the _link object. This is not a typical one to use and will overwrite
         * any previous settings of the _link by way of singular SerenityLink objects.
         */
        public Builder links(Collection<SerenityLink> links) {
            // A null collection fails here with NullPointerException before anything is cleared,
            // so the builder keeps its existing links in that case.
            Preconditions.checkNotNull(links);
            // Links held so far, including any copied from an original or added earlier, are
            // dropped first, so afterwards only the collection's entries remain.
            this.links.clear();
            // Each link is stored under its relation. If two links share a relation, the later one
            // in iteration order wins.
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Creates a NewUser from the current state and leaves the builder usable, so it can be
         * changed and built again. links and limits are copied into ImmutableMaps, which throw
         * NullPointerException on any null key or value, while embedded is passed as the builder's
         * own HashMap. The constructor then throws NullPointerException if changePassword, name or
         * password was never set.
         */
        public NewUser build() {
            NewUser value = new NewUser(resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    changePassword,
                    domain,
                    employeeId,
                    firstName,
                    lastName,
                    name,
                    note,
                    password,
                    phoneNumbers);
            return value;
        }

    }

    @Override
    public boolean equals(Object other) {
        // The identity shortcut skips the field comparisons when an instance is compared with
        // itself.
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof NewUser)) {
            return false;
        }
        NewUser that = (NewUser) other;
        // Compares the envelope through SerenityResource first, then each user field with
        // Objects.equal, which treats two nulls as equal. The && chain stops at the first
        // mismatch.
        return super.equals(that)
        		&& Objects.equal(this.changePassword, that.changePassword) &&
        		Objects.equal(this.domain, that.domain) &&
        		Objects.equal(this.employeeId, that.employeeId) &&
        		Objects.equal(this.firstName, that.firstName) &&
        		Objects.equal(this.lastName, that.lastName) &&
        		Objects.equal(this.name, that.name) &&
        		Objects.equal(this.note, that.note) &&
        		Objects.equal(this.password, that.password) &&
        		Objects.equal(this.phoneNumbers, that.phoneNumbers);
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the same nine fields that equals compares, so instances
        // that are equal here also hash alike whenever the superclass keeps its own pair
        // consistent.
        return Objects.hashCode(super.hashCode(),
        		this.changePassword,
        		this.domain,
        		this.employeeId,
        		this.firstName,
        		this.lastName,
        		this.name,
        		this.note,
        		this.password,
        		this.phoneNumbers);
    }

    @Override
    public String toString() {
        // Lists the user fields and then the superclass string under the key "super".
        // omitNullValues drops entries whose value is null, so unset optional fields do not
        // appear. Some keys come from Field and others are camelCase literals.
        return MoreObjects.toStringHelper(NewUser.class)

        .add("changePassword", changePassword)
        .add(NewUser.Field.DOMAIN, domain)
        .add("employeeId", employeeId)
        .add("firstName", firstName)
        .add("lastName", lastName)
        .add(NewUser.Field.NAME, name)
        .add(NewUser.Field.NOTE, note)
        .add(NewUser.Field.PASSWORD, password)
        .add("phoneNumbers", phoneNumbers)

                .add("super", super.toString())
                .omitNullValues().toString();
    }

    /**
     * Provide a Builder for creating from scratch
     */
    public static Builder builder() {
        // Starts from empty maps and the NEW_USER resource type.
        return new Builder();
    }

    /**
     * Provide a Builder for copying an existing object and modifying it's state.
     */
    public static Builder builder(NewUser copy) {
        // Same as new Builder(copy), which unwraps the copy's Optional fields back to nullable
        // values.
        return new Builder(copy);
    }
}
