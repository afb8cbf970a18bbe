/*
 * Resource that carries one required password on top of the common SerenityResource metadata:
 * type, last-modified time, system and tenant ids, links, embedded resources, limits and trash
 * flag. Jackson builds it through the @JsonCreator constructor, which reads _links and _embedded
 * with the nested deserializers bound to BaseRel.util. Code builds it through Builder, which
 * gathers values in mutable maps and hands them to the same constructor. The constructor rejects a
 * null password. validate() is a separate call that checks the password length and reports a
 * failure as BadRequest.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Resource carrying the password for a certificate request.
 */


public class CertRequest extends SerenityResource {


    /**
     * JSON property names used by the constructor and getter annotations, by FieldEnum and by
     * validate(), so a key is spelled in one place.
     */
    public static final class Field {
        public static final String PASSWORD = "password";
    }
    
    /**
     * Describes each field for generic code: its JSON name, Java type, a function that reads it
     * from an instance, and its read/write mode. The only field, PASSWORD, is marked R.
     */
    public enum FieldEnum implements SerenityField<CertRequest> {
        PASSWORD(Field.PASSWORD, String.class, CertRequest::getPassword, SerenityField.ReadWriteEnum.R);
    
        private String name;
        private Class<?> type;
        /**
         * For PASSWORD this is getPassword, so generic code can read the value without knowing the
         * concrete class.
         */
        private Function<CertRequest, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<CertRequest, Object> accessor, ReadWriteEnum rw) {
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
        public Function<CertRequest, Object> getAccessor() {
            return accessor;
        }
        
        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }
    
    /*
     * Fields
     */
    
     private final String
        password;
                

    /*
     * Deserializers
     */
    public static class RelDeserializer extends RelsDeserializer<BaseRel> {
        private static final long serialVersionUID = 1L;
        public RelDeserializer() {
            // Binds the generic rels deserializer to BaseRel's helper; the constructor's _links
            // parameter names this class so link keys become SerenityRel values.
            super(BaseRel.util);
        }
    }
    
    public static class EmbedRelDeserializer extends EmbedDeserializer<BaseRel> {
        private static final long serialVersionUID = 1L;
        public EmbedRelDeserializer() {
            // Same binding for the _embedded parameter, so embedded resources are keyed by BaseRel
            // relations.
            super(BaseRel.util);
        }
    }
    
    /*
     * Constructors
     */
    
    @JsonCreator
    public CertRequest(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
        @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.PASSWORD) String password
    ) {
        // Java requires the super call first, so the base metadata is stored before the password
        // check below can fail.
        super(
            resourceType,
            lastModified,
            systemId,
            tenantId,
            links,
            embedded,
            limits,
            trash
        );
        // Password is required. A JSON body without "password", or a Builder whose password(...)
        // was never called, fails here with a NullPointerException carrying this message.
        Preconditions.checkNotNull(password, "password (String) is a required field");
        this.password = password;
    }

    /**
     * Returned bare, not as an Optional, because the constructor never lets it be null.
     */
    @JsonProperty(Field.PASSWORD)
    public String getPassword() {
        return password;
    }
       
    /**
     * Mutable accumulator for a CertRequest; resourceType starts as CERT_REQUEST, so callers
     * rarely set it.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CERT_REQUEST;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        /**
         * Plain HashMaps so the add, remove and clear calls can edit entries. build() copies links
         * and limits into ImmutableMaps and passes embedded as this builder's own map.
         */
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String password;

        public Builder() {
        }
    
        /**
         * Seeds every field from an existing instance. Optional base values unwrap to null when
         * absent, so build() gives back the same values. Links, embedded and limits are put into
         * this builder's fresh maps, so edits here do not touch the original's maps.
         */
        public Builder(CertRequest original) {
        	this.resourceType = original.getResourceType();
        	this.lastModified = original.getLastModified().orElse(null);
        	this.systemId = original.getSystemId().orElse(null);
        	this.tenantId = original.getTenantId().orElse(null);
        	this.addLinks(original.getLinks());
        	this.addEmbedded(original.getEmbedded());
        	this.addLimits(original.getLimits());
        	this.trash = original.isTrash().orElse(null);
        	this.password = original.getPassword();
        }

        /**
         * Protected, so only subclasses or code in the same package can change the resource type.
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
    	 * Map put: a second call with the same rel replaces the earlier URI.
    	 */
    	public Builder addLinks(SerenityRel k, URI v) {
    		this.links.put(k, v);
    		return this;
    	}
    	
    	public Builder addLinks(Map<SerenityRel, URI> links) {
    		this.links.putAll(links);
    		return this;
    	}
    	
    	public Builder removeLinks(SerenityRel links) {
    		this.links.remove(links);
    		return this;
    	}

    	public Builder clearLinks() {
    		this.links.clear();
    		return this;
    	}
    	
    	public Builder addEmbedded(SerenityRel k, SerenityResource v) {
    		this.embedded.put(k, v);
    		return this;
    	}
    	
    	public Builder addEmbedded(Map<SerenityRel, SerenityResource> embedded) {
    		this.embedded.putAll(embedded);
    		return this;
    	}
    	
    	public Builder removeEmbedded(SerenityRel embedded) {
    		this.embedded.remove(embedded);
    		return this;
    	}
    	
    	public Builder clearEmbedded() {
    		this.embedded.clear();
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
    	
    	public Builder removeLimits(String limits) {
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
            
        public Builder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Replaces all links, where addLinks merges. A null collection fails the check. If two
         * links share a rel, the later one in iteration order wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Does not call validate(); a missing password fails in the constructor, but a password
         * longer than the limit builds without error.
         */
        public CertRequest build() {
            return new CertRequest(
                this.resourceType,
                this.lastModified,
                this.systemId,
                this.tenantId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.password
            );
        }
    
    }
    
    /**
     * Two requests are equal when the base metadata matches and the passwords are equal.
     */
    @Override
	public boolean equals(Object other) {
    	if (this == other) {
    		return true;
    	}
    	if (!(other instanceof CertRequest)) {
    		return false;
    	}
    	CertRequest that = (CertRequest)other;
    	return super.equals(that) &&
	        Objects.equal(this.password, that.password);
	}
    
    /**
     * Hashes the same values equals() compares, so equal instances get equal hash codes.
     */
    @Override
	public int hashCode() {
	    return Objects.hashCode(
        super.hashCode(), 
	        this.password);
	}
    
    @Override
    public String toString() {
        // Only the base-class string is added here; the password value does not appear in the
        // output.
        return MoreObjects.toStringHelper(CertRequest.class)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }
    
    /*
     * Builder creation
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CertRequest copy) {
        return new Builder(copy);
    }
        
    /*
     * Validation
     */

    public void validate() {

    	// Checks that the password length lies within 0 to 1024. On failure it reports the field
    	// as "password" with the BadRequest kind.
    	SerenityPreconditions.checkLength(this.password, 0, 1024, Field.PASSWORD, SerenityPreconditions.BadRequest);

    }

}
