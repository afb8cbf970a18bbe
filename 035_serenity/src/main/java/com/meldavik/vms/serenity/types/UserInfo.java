/*
 * Holds a user record read from or written to JSON, along with the shared resource metadata passed
 * to SerenityResource. Jackson creates instances through the annotated constructor, which rejects
 * only a missing name. The other user fields may be null, and the getters return them wrapped in
 * Optional. FieldEnum pairs each JSON field name with its type, an accessor built from those
 * getters and a read-only flag. Builder collects values in mutable fields and maps, then build
 * calls the same constructor, so name must be set before build is called.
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

public class UserInfo extends SerenityResource{
    
    /**
     * All six user fields are final and set only by the constructor; every one of them except name
     * may be null.
     */
    private final String employeeId;
    private final String firstName;
    private final String lastName;
    private final String name;
    private final String note;
    /**
     * Stored as the constructor received it, with no copy made; as an ImmutableList it cannot be
     * changed through this reference.
     */
    private final ImmutableList<PhoneNumber> phoneNumbers;

    /**
     * Getter annotations use these constants, while the constructor repeats the same strings as
     * literals, so renaming a JSON property means changing both places.
     */
    public static final class Field {
    public static final String EMPLOYEE_ID = "employee_id";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String NAME = "name";
    public static final String NOTE = "note";
    public static final String PHONE_NUMBERS = "phone_numbers";
    }

    /**
     * Describes each user field for code that works generically over SerenityField: its JSON name,
     * declared class, an accessor built from the getter, and its access mode, which is R for every
     * entry.
     */
    public enum FieldEnum implements SerenityField<UserInfo> {
    EMPLOYEE_ID(Field.EMPLOYEE_ID, String.class, UserInfo::getEmployeeId, ReadWriteEnum.R),
    FIRST_NAME(Field.FIRST_NAME, String.class, UserInfo::getFirstName, ReadWriteEnum.R),
    LAST_NAME(Field.LAST_NAME, String.class, UserInfo::getLastName, ReadWriteEnum.R),
    NAME(Field.NAME, String.class, UserInfo::getName, ReadWriteEnum.R),
    NOTE(Field.NOTE, String.class, UserInfo::getNote, ReadWriteEnum.R),
    PHONE_NUMBERS(Field.PHONE_NUMBERS, ImmutableList.class, UserInfo::getPhoneNumbers,
        ReadWriteEnum.R);
    
    private String name;
    private Class<?> type;
    /**
     * The accessor returns whatever the getter returns, so for every entry except NAME the value
     * comes back wrapped in Optional rather than as the bare declared type.
     */
    private Function<UserInfo, Object> accessor;
    private ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<UserInfo, Object> accessor, ReadWriteEnum rw) {
        this.name = name;
        this.type = type;
        this.accessor = accessor;
        this.rw = rw;
    }
    
    public String getName() { return name; }

    public Class<?> getType() { return type; } 
    
    @Override
    public Function<UserInfo, Object> getAccessor() { return accessor; }
    
    @Override
    public ReadWriteEnum getReadWrite() { return rw; }
    
    } // FieldEnum
    
    /**
     * Jackson calls this with each JSON property matched by name, and properties absent from the
     * input arrive as null. The seven underscore-prefixed values go to SerenityResource before any
     * user field is assigned.
     */
    @JsonCreator
    public UserInfo (@JsonProperty("_type") ResourceTypeEnum resourceType, 
@JsonProperty("_last_modified") DateTime lastModified, 
@JsonProperty("_system_id") String systemId, 
@JsonDeserialize(using = LinksDeserializer.class)  @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links, 
@JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded, 
@JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits, 
@JsonProperty("_trash") Boolean trash, 
@JsonProperty("employee_id") String employeeId, 
@JsonProperty("first_name") String firstName, 
@JsonProperty("last_name") String lastName, 
@JsonProperty("name") String name, 
@JsonProperty("note") String note, 
@JsonProperty("phone_numbers") ImmutableList<PhoneNumber> phoneNumbers
) {
		super(resourceType, lastModified, systemId, links, embedded, limits, trash);
		this.employeeId = employeeId;
		this.firstName = firstName;
		this.lastName = lastName;
		// Throws NullPointerException with this message when name is null, whether the call comes
		// from Jackson or from Builder.build; no other user field is checked.
		Preconditions.checkNotNull(name, "name (String) is a required field");
		this.name = name;
		this.note = note;
		this.phoneNumbers = phoneNumbers;
	}

    /**
     * Returns Optional.empty when no employee id was given; NON_EMPTY tells Jackson to leave the
     * property out of the output when its value counts as empty.
     */
    @JsonProperty(Field.EMPLOYEE_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getEmployeeId() { return Optional.ofNullable(employeeId); }
    
    @JsonProperty(Field.FIRST_NAME)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getFirstName() { return Optional.ofNullable(firstName); }
    
    @JsonProperty(Field.LAST_NAME)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getLastName() { return Optional.ofNullable(lastName); }
    
    /**
     * Returned bare, with no inclusion rule of its own, because the constructor guarantees it is
     * non-null.
     */
    @JsonProperty(Field.NAME)
    public String getName() { return name; }
    
    @JsonProperty(Field.NOTE)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getNote() { return Optional.ofNullable(note); }
    
    @JsonProperty(Field.PHONE_NUMBERS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<PhoneNumber>> getPhoneNumbers() { return Optional.ofNullable(phoneNumbers); }

    /**
     * Accumulates values for a new UserInfo, and every setter returns the builder for chaining.
     * The same builder can be reused after build, since links and limits are copied into new
     * immutable maps on each call.
     */
    public static class Builder {
    
	    /**
	     * Defaults to USER_INFO; it can be changed only through the protected resourceType setter.
	     */
	    private ResourceTypeEnum resourceType = ResourceTypeEnum.USER_INFO;
	    private DateTime lastModified;
	    private String systemId;
	    /**
	     * These maps are mutable so entries can be added and removed one at a time. Build
	     * snapshots links and limits with ImmutableMap.copyOf, which throws NullPointerException
	     * on a null key or value.
	     */
	    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
		private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
	    private Map<String, SerenityResource> limits = new HashMap<>();
	    private Boolean trash;
		
	    private String employeeId;
	    private String firstName;
	    private String lastName;
	    private String name;
	    private String note;
	    private ImmutableList<PhoneNumber> phoneNumbers;
	
	    // default empty builder
	    public Builder() {}
	
	    // to build off of existing object
	    public Builder(UserInfo original) {
		    // Each map is merged in through the add methods, so the builder owns separate HashMaps
		    // and later edits leave the original untouched.
		    this.resourceType = original.getResourceType();
		    // Absent values turn back into null, so copying keeps unset fields unset.
		    this.lastModified = original.getLastModified().orElse(null);
		    this.systemId = original.getSystemId().orElse(null);
		    addLinks(original.getLinks());
		    addEmbedded(original.getEmbedded());
		    addLimits(original.getLimits());
		    this.trash = original.isTrash().orElse(null);
		    this.employeeId = original.getEmployeeId().orElse(null);
		    this.firstName = original.getFirstName().orElse(null);
		    this.lastName = original.getLastName().orElse(null);
		    // No orElse is needed here, because getName returns the non-null String directly.
		    this.name = original.getName();
		    this.note = original.getNote().orElse(null);
		    this.phoneNumbers = original.getPhoneNumbers().orElse(null);
	}
	
	    protected Builder resourceType(ResourceTypeEnum resourceType) {
	        this.resourceType= resourceType;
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
	     * Replaces any existing link that has the same relation.
	     */
	    public Builder addLinks(final SerenityRelationEnum k, final URI v) {
	        links.put(k, v);
	        return this;
	    }
	    
	    /**
	     * Entries in the argument overwrite existing ones with equal keys; a null map throws
	     * NullPointerException.
	     */
	    public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
	        this.links.putAll(links);
	        return this;
	    }
	    
	    public Builder removeLinks(final SerenityRelationEnum links) {
	        this.links.remove(links);
	        return this;
	    }
	    
	    public Builder clearLinks() {
	        this.links.clear();
	        return this;
	    }
	    
	    public Builder addEmbedded(final SerenityRelationEnum k, final SerenityResource v) {
	        embedded.put(k, v);
	        return this;
	    }
	    
	    public Builder addEmbedded(final Map<SerenityRelationEnum, SerenityResource> embedded) {
	        this.embedded.putAll(embedded);
	        return this;
	    }
	    
	    public Builder removeEmbedded(final SerenityRelationEnum embedded) {
	        this.embedded.remove(embedded);
	        return this;
	    }
	    
	    public Builder clearEmbedded() {
	        this.embedded.clear();
	        return this;
	    }
	    
	    public Builder addLimits(final String k, final SerenityResource v) {
	        limits.put(k, v);
	        return this;
	    }
	    
	    public Builder addLimits(final Map<String, SerenityResource> limits) {
	        this.limits.putAll(limits);
	        return this;
	    }
	    
	    public Builder removeLimits(final String limits) {
	        this.limits.remove(limits);
	        return this;
	    }
	    
	    public Builder clearLimits() {
	        this.limits.clear();
	        return this;
	    }
	    
	    public Builder trash(Boolean trash) {
	        this.trash = trash;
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
	    
	    public Builder name(String name) {
	        this.name = name;
	        return this;
	    }
	    
	    public Builder note(String note) {
	        this.note = note;
	        return this;
	    }
	    
	    public Builder phoneNumbers(ImmutableList<PhoneNumber> phoneNumbers) {
	        this.phoneNumbers = phoneNumbers;
	        return this;
	    }
    	
	    /**
	     * Replaces every link rather than merging: the map is cleared, then each link's rel is
	     * mapped to its href. When two links share a rel, the later one in iteration order wins. A
	     * null collection fails before the clear, so the existing links survive.
	     */
	    public Builder links(Collection<SerenityLink> links) {
	      Preconditions.checkNotNull(links);
	      this.links.clear();
	      links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
	      return this;
	    }
	
	    /**
	     * Throws NullPointerException when name was never set, because the constructor checks it.
	     */
	    public UserInfo build() {
	      return new UserInfo(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, employeeId, firstName, lastName, name, note, phoneNumbers);
	    }

	}
	
	/**
	 * Equal when the superclass considers the two equal and all six user fields match by
	 * Objects.equal, which treats two nulls as equal.
	 */
	@Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UserInfo)) {
            return false;
        }
        UserInfo that = (UserInfo) other;
        return super.equals(that) &&
        Objects.equal(this.employeeId, that.employeeId) && 
        Objects.equal(this.firstName, that.firstName) && 
        Objects.equal(this.lastName, that.lastName) && 
        Objects.equal(this.name, that.name) && 
        Objects.equal(this.note, that.note) && 
        Objects.equal(this.phoneNumbers, that.phoneNumbers); 

    }
    
	@Override
	public int hashCode() {
	// Combines the superclass hash with the same six fields that equals compares, so equal objects
	// hash alike.
	return Objects.hashCode(super.hashCode(), employeeId, firstName, lastName, name, note, phoneNumbers);
	}
	 	 
	   @Override
	   public String toString() {
	     // Null fields are dropped from the output, and the superclass text appears last, under
	     // the key super.
	     return MoreObjects.toStringHelper(UserInfo.class)
	         .add("employeeId", employeeId)     	     .add("firstName", firstName)     	     .add("lastName", lastName)     	     .add("name", name)     	     .add("note", note)     	     .add("phoneNumbers", phoneNumbers)     	     .add("super", super.toString())
	         // using omitNullValues to keep output concise
	         .omitNullValues()
	         .toString();
	   }
	
	
	public static Builder builder() { return new Builder(); }
	
	/**
	 * Starts a builder prefilled from copy, so a changed version can be built while copy itself
	 * stays unchanged.
	 */
	public static Builder builder(final UserInfo copy) { return new Builder(copy); }
	
	
}
