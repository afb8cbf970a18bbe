/*
 * Models a CertRequest resource that carries one required password string on top of the shared
 * SerenityResource state. Jackson builds it from JSON, or its Builder gathers the values and
 * passes them to the constructor. The constructor rejects a null password, so every built instance
 * has one. FieldEnum describes password as a read-only String with its getter as accessor. There
 * is no Patch type here, and validate checks only the password's length.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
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
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Cert Request Object
 */
public class CertRequest
    extends SerenityResource
{

    /**
    * Representation of the Fields.
    *
    */
    public static final class Field {
        /**
         * JSON name of the only field this type adds.
         */
        public final static String PASSWORD = "password";
    }

    /**
    * Representation of the Fields with extra metadata.
    *
    */
    public static enum FieldEnum implements SerenityField<CertRequest> {
        /**
         * This is the single FieldEnum entry, and its accessor returns the password string itself
         * rather than an Optional.
         */
        PASSWORD(Field.PASSWORD, String.class, CertRequest::getPassword, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<CertRequest, Object> accessor;
        private ReadWriteEnum rw;

        @SuppressWarnings("unchecked")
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
    
    

    /**
     * Never null once constructed.
     */
    private final String password ;

    /**
     * Underscore-prefixed properties feed SerenityResource, with _links read through
     * LinksDeserializer. A missing or null password fails with a NullPointerException carrying the
     * message below, so JSON without password cannot be read into this type.
     */
    @JsonCreator
    public CertRequest(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("password") String password) {

        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.password = Preconditions.checkNotNull(password, "password (String) is a required field");
    }

    /**
     * Returned directly, without an Optional, because the constructor guarantees a value.
     */
    @JsonProperty(Field.PASSWORD)
    public String getPassword() {
        return this.password;
    }

    /**
    * Builder for {@link CertRequest}.
    */
   public static class Builder {
       /**
        * Defaults the type to CERT_REQUEST. password has no default, so build throws unless
        * password(...) is called or the builder was copied from an existing request.
        */
       private ResourceTypeEnum resourceType = ResourceTypeEnum.CERT_REQUEST;
       private DateTime lastModified ;
       private String systemId ;
       private String tenantId ;
       /**
        * build copies links and limits with ImmutableMap.copyOf, which throws on null keys or
        * values, so nulls added here fail only at build time.
        */
       private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
       private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();

       private Map<String, SerenityResource> limits = new HashMap<>();
       private Boolean trash ;
       private String password ;

       public Builder() {
       }

       /**
        * Copies the password as is, since its getter returns a plain String.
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

       public Builder addLinks(SerenityRelationEnum k, URI v) {
           this.links.put(k, v);
           return this;
       }

       public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
           this.links.putAll(links);
           return this;
       }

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

       public Builder addLimits(String k, SerenityResource v){
        this.limits.put(k, v);
        return this;
       }

       public Builder addLimits(Map<String, SerenityResource> limits) {
           this.limits.putAll(limits);
           return this ;
        }

        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this ;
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
         * Replaces all links with the given {@link SerenityLink}s.
         *
         * @param links the {@link SerenityLink}s to set
         * @return the {@link Builder} that called this method.
         */
        public Builder links(Collection<SerenityLink> links) {
            // Checks for null before clearing, so a null argument leaves existing links in place;
            // for repeated rels, the last link's href is kept.
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * A null password left in the builder surfaces here as the constructor's
         * NullPointerException.
         */
        public CertRequest build() {
            return new CertRequest( this.resourceType, this.lastModified, this.systemId, this.tenantId, ImmutableMap.copyOf(this.links), this.embedded, ImmutableMap.copyOf(this.limits), this.trash, this.password);
        }

    }

    /**
     * Equality, and hashCode below, include the password alongside the superclass state.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other instanceof CertRequest) == false) {
            return false;
        }
        CertRequest that = ((CertRequest) other);
        return (super.equals(that)&&Objects.equal(this.password, that.password));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), password );
    }

    /**
     * Only superclass state is rendered; password is never added, so it stays out of the text.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(CertRequest.class)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(CertRequest copy) {
        return new Builder(copy);
    }

    /**
     * The constructor already rejects null, so this only enforces the length bounds 0 and 1024
     * through checkLength, reporting failures with BadRequest under the name password.
     */
    public void validate() {
        SerenityPreconditions.checkLength(this.password,0,1024,"password",SerenityPreconditions.BadRequest);
    }

}
