/*
 * Resource describing a chisel tunnel endpoint, on top of the common SerenityResource metadata.
 * The credential, fingerprint and reserved IP are optional. The reserved port and URL are
 * required. Jackson creates instances through the @JsonCreator constructor, and code creates them
 * through Builder; both paths meet in that constructor, which enforces only the two null checks.
 * Optional fields are stored as possibly-null references and exposed as Optionals. validate() is a
 * separate later step that bounds the two string lengths and the port range. Builder(ChiselTunnel)
 * unwraps those Optionals back to nulls, so an instance can be copied and changed without losing
 * unset fields.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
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
import com.meldavik.vms.util.network.Ip;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Resource describing a chisel tunnel: credential, fingerprint,
 * reserved address and port, and URL.
 */


public class ChiselTunnel extends SerenityResource {


    /**
     * JSON property names shared by the annotations, FieldEnum and the validation messages.
     */
    public static final class Field {
        public static final String CREDENTIAL = "credential";
        public static final String FINGERPRINT = "fingerprint";
        public static final String RESERVED_IP = "reserved_ip";
        public static final String RESERVED_PORT = "reserved_port";
        public static final String URL = "url";
    }
    
    /**
     * All five fields are marked R. For the three optional fields the accessor returns the
     * Optional from the getter, not the bare value whose class is recorded in type. Port and URL
     * accessors return the value itself.
     */
    public enum FieldEnum implements SerenityField<ChiselTunnel> {
        CREDENTIAL(Field.CREDENTIAL, SASLString.class, ChiselTunnel::getCredential, SerenityField.ReadWriteEnum.R),
        FINGERPRINT(Field.FINGERPRINT, String.class, ChiselTunnel::getFingerprint, SerenityField.ReadWriteEnum.R),
        RESERVED_IP(Field.RESERVED_IP, Ip.class, ChiselTunnel::getReservedIp, SerenityField.ReadWriteEnum.R),
        RESERVED_PORT(Field.RESERVED_PORT, Integer.class, ChiselTunnel::getReservedPort, SerenityField.ReadWriteEnum.R),
        URL(Field.URL, URI.class, ChiselTunnel::getUrl, SerenityField.ReadWriteEnum.R);
    
        private String name;
        private Class<?> type;
        /**
         * Generic reader for the field, set to the matching getter method reference.
         */
        private Function<ChiselTunnel, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ChiselTunnel, Object> accessor, ReadWriteEnum rw) {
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
        public Function<ChiselTunnel, Object> getAccessor() {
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
    
     private final SASLString
        credential;
    
     private final String
        fingerprint;
    
     private final Ip
        reservedIp;
    
     private final Integer
        reservedPort;
    
     private final URI
        url;
                

    /*
     * Deserializers
     */
    public static class RelDeserializer extends RelsDeserializer<BaseRel> {
        private static final long serialVersionUID = 1L;
        public RelDeserializer() {
            // Ties the rels deserializer to BaseRel's helper; used by the _links constructor
            // parameter.
            super(BaseRel.util);
        }
    }
    
    public static class EmbedRelDeserializer extends EmbedDeserializer<BaseRel> {
        private static final long serialVersionUID = 1L;
        public EmbedRelDeserializer() {
            // Ties the embed deserializer to BaseRel's helper; used by the _embedded constructor
            // parameter.
            super(BaseRel.util);
        }
    }
    
    /*
     * Constructors
     */
    
    @JsonCreator
    public ChiselTunnel(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
        @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.CREDENTIAL) SASLString credential,
        @JsonProperty(Field.FINGERPRINT) String fingerprint,
        @JsonProperty(Field.RESERVED_IP) Ip reservedIp,
        @JsonProperty(Field.RESERVED_PORT) Integer reservedPort,
        @JsonProperty(Field.URL) URI url
    ) {
        // Base metadata is stored first, as Java requires, before the required-field checks below.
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
        // Credential, fingerprint and reserved IP may be null; they are kept as given and wrapped
        // only when read.
        this.credential = credential;
        this.fingerprint = fingerprint;
        this.reservedIp = reservedIp;
        // Port and URL must be present, or construction fails with a NullPointerException naming
        // the field. The port range is not checked here: a port of 0 or 70000 constructs fine and
        // is only caught by validate().
        Preconditions.checkNotNull(reservedPort, "reservedPort (Integer) is a required field");
        this.reservedPort = reservedPort;
        Preconditions.checkNotNull(url, "url (URI) is a required field");
        this.url = url;
    }

    /**
     * NON_EMPTY lets Jackson leave the property out when it has no value, so an unset credential
     * is not written as null.
     */
    @JsonProperty(Field.CREDENTIAL)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<SASLString> getCredential() {
        return Optional.ofNullable(credential);
    }

    @JsonProperty(Field.FINGERPRINT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getFingerprint() {
        return Optional.ofNullable(fingerprint);
    }

    @JsonProperty(Field.RESERVED_IP)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getReservedIp() {
        return Optional.ofNullable(reservedIp);
    }

    /**
     * Required, so it is returned bare and carries no NON_EMPTY rule; it is always written.
     */
    @JsonProperty(Field.RESERVED_PORT)
    public Integer getReservedPort() {
        return reservedPort;
    }

    @JsonProperty(Field.URL)
    public URI getUrl() {
        return url;
    }
       
    /**
     * Mutable accumulator for a ChiselTunnel; resourceType starts as CHISEL_TUNNEL.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.CHISEL_TUNNEL;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private SASLString credential;
        private String fingerprint;
        private Ip reservedIp;
        private Integer reservedPort;
        private URI url;

        public Builder() {
        }
    
        /**
         * Copies an existing tunnel. Optional getters are unwrapped with orElse(null) so absent
         * values stay absent after build(). Map contents are put into this builder's own new maps.
         */
        public Builder(ChiselTunnel original) {
        	this.resourceType = original.getResourceType();
        	this.lastModified = original.getLastModified().orElse(null);
        	this.systemId = original.getSystemId().orElse(null);
        	this.tenantId = original.getTenantId().orElse(null);
        	this.addLinks(original.getLinks());
        	this.addEmbedded(original.getEmbedded());
        	this.addLimits(original.getLimits());
        	this.trash = original.isTrash().orElse(null);
        	this.credential = original.getCredential().orElse(null);
        	this.fingerprint = original.getFingerprint().orElse(null);
        	this.reservedIp = original.getReservedIp().orElse(null);
        	// Port and URL getters already return bare values, so they are copied without
        	// unwrapping.
        	this.reservedPort = original.getReservedPort();
        	this.url = original.getUrl();
        }

        /**
         * Protected, so only subclasses or same-package code can override the default type.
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
    	
    	public Builder addLinks(SerenityRel k, URI v) {
    		this.links.put(k, v);
    		return this;
    	}
    	
    	public Builder addLinks(Map<SerenityRel, URI> links) {
    		this.links.putAll(links);
    		return this;
    	}
    	
    	/**
    	 * Removing a rel that is not present leaves the map unchanged.
    	 */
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
            
        public Builder credential(SASLString credential) {
            this.credential = credential;
            return this;
        }
            
        public Builder fingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
            return this;
        }
            
        public Builder reservedIp(Ip reservedIp) {
            this.reservedIp = reservedIp;
            return this;
        }
            
        /**
         * No range check here; an out-of-range port passes build() and is caught only by
         * validate().
         */
        public Builder reservedPort(Integer reservedPort) {
            this.reservedPort = reservedPort;
            return this;
        }
            
        public Builder url(URI url) {
            this.url = url;
            return this;
        }

        /**
         * Replaces every existing link with the collection's rel-to-href pairs. A null collection
         * fails the check. Duplicate rels keep the last href seen.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Links and limits are copied into ImmutableMaps. A null reservedPort or url makes the
         * constructor throw here.
         */
        public ChiselTunnel build() {
            return new ChiselTunnel(
                this.resourceType,
                this.lastModified,
                this.systemId,
                this.tenantId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.credential,
                this.fingerprint,
                this.reservedIp,
                this.reservedPort,
                this.url
            );
        }
    
    }
    
    @Override
	public boolean equals(Object other) {
    	if (this == other) {
    		return true;
    	}
    	if (!(other instanceof ChiselTunnel)) {
    		return false;
    	}
    	ChiselTunnel that = (ChiselTunnel)other;
    	// Equal only when the base metadata and all five tunnel fields match, with nulls comparing
    	// equal to nulls.
    	return super.equals(that) &&
	        Objects.equal(this.credential, that.credential) &&
	        Objects.equal(this.fingerprint, that.fingerprint) &&
	        Objects.equal(this.reservedIp, that.reservedIp) &&
	        Objects.equal(this.reservedPort, that.reservedPort) &&
	        Objects.equal(this.url, that.url);
	}
    
    @Override
	public int hashCode() {
	    // Built from the same values equals() compares, keeping the hashCode contract.
	    return Objects.hashCode(
	        super.hashCode(), 
	        this.credential,
	        this.fingerprint,
	        this.reservedIp,
	        this.reservedPort,
	        this.url);
	}
    
    @Override
    public String toString() {
        // omitNullValues drops unset fields. For example, a tunnel with only port 443 and a URL
        // shows reservedPort, url and super. The credential and fingerprint values appear whenever
        // they are set.
        return MoreObjects.toStringHelper(ChiselTunnel.class)
            .add("credential", this.credential)
            .add("fingerprint", this.fingerprint)
            .add("reservedIp", this.reservedIp)
            .add("reservedPort", this.reservedPort)
            .add("url", this.url)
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

    public static Builder builder(ChiselTunnel copy) {
        return new Builder(copy);
    }
        
    /*
     * Validation
     */

    public void validate() {

    	// Bounds the credential's length to 0 to 1024, and reports a failure as BadRequest on
    	// "credential".
    	SerenityPreconditions.checkLength(this.credential, 0, 1024, Field.CREDENTIAL, SerenityPreconditions.BadRequest);

    	// Same 0 to 1024 length bound for the fingerprint.
    	SerenityPreconditions.checkLength(this.fingerprint, 0, 1024, Field.FINGERPRINT, SerenityPreconditions.BadRequest);

    	// Port must fall between 1 and 65535, the valid TCP/UDP port numbers, with the bounds
    	// passed as longs. For example, 443 passes, while 0 or 70000 fail with BadRequest on
    	// "reserved_port".
    	SerenityPreconditions.checkValueInRange(this.reservedPort, 1L, 65535L, Field.RESERVED_PORT, SerenityPreconditions.BadRequest);

    }

}
