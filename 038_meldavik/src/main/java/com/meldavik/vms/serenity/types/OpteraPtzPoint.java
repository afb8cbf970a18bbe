/*
 * Models a resource that holds one required PolarPtzPoint center on top of the shared
 * SerenityResource metadata: type, last-modified time, system and tenant ids, links, embedded
 * resources, limits and trash flag. Jackson builds instances through the annotated constructor,
 * and the "_links" and "_embedded" keys are parsed with deserializers backed by the base rel
 * lookup. The Builder is the programmatic path: it gathers values in mutable maps and ends in the
 * same constructor, so both paths pass the same null check. FieldEnum exposes center to generic
 * field handling. equals, hashCode and toString each combine center with the superclass result.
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

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

public class OpteraPtzPoint extends SerenityResource
{
	public static final class Field {
		public static final String CENTER = "center";
	}

	public enum FieldEnum implements SerenityField<OpteraPtzPoint> {
		/**
		 * Marked R, so generic field code treats center as read-only and reads it through
		 * getCenter.
		 */
		CENTER(Field.CENTER, PolarPtzPoint.class, OpteraPtzPoint::getCenter, SerenityField.ReadWriteEnum.R);
	
		private String name;
		private Class<?> type;
		private Function<OpteraPtzPoint, Object> accessor;
		private ReadWriteEnum rw;
		private FieldEnum(String name,Class<?> type,Function<OpteraPtzPoint, Object> accessor,ReadWriteEnum rw) {
			this.name = name;
			this.type = type;
			this.accessor = accessor;
			this.rw = rw;
		}
		public String getName() {
			return this.name;
		}
		public Class<?> getType(){
			return this.type;
		}
		public Function<OpteraPtzPoint, Object> getAccessor(){
			return this.accessor;
		}
		public ReadWriteEnum getReadWrite(){
			return this.rw;
		}
	}
	
	/**
	 * Parses "_links" keys against the base rel set, because this type declares no Rel enum of its
	 * own.
	 */
	public static class RelDeserializer extends RelsDeserializer<SerenityResource.BaseRel> {

		private static final long serialVersionUID = 1L;

		public RelDeserializer() {
			super(SerenityResource.BaseRel.util);
		}

	}

	/**
	 * Does the same for "_embedded" keys, also using the base rel lookup.
	 */
	public static class EmbedRelDeserializer extends EmbedDeserializer<SerenityResource.BaseRel> {

		private static final long serialVersionUID = 1L;

		public EmbedRelDeserializer() {
			super(SerenityResource.BaseRel.util);
		}

	}
	
	private final PolarPtzPoint center;

	@JsonCreator
	public OpteraPtzPoint(
			@JsonProperty("_type") ResourceTypeEnum resourceType,
			@JsonProperty("_last_modified") DateTime lastModified,
			@JsonProperty("_system_id") String systemId,
			@JsonProperty("_tenant_id") String tenantId,
			@JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links, 
			@JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded, 
			@JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
			@JsonProperty("_trash") Boolean trash,
			@JsonProperty("center") PolarPtzPoint center) {
		super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
		// A missing "center" in JSON, or a Builder that never set it, fails here with a
		// NullPointerException that carries this message.
		Preconditions.checkNotNull(center, "center (PolarPtzPoint) is a required field");
		this.center = center;
	}

	@JsonProperty("center")
	public PolarPtzPoint getCenter() {
		return this.center;
	}
	
	/**
	 * Builder for immutable instances; use it instead of the constructor where possible.
	 */
	public static class Builder {
		/**
		 * The default lets built instances carry the right type without a setter call; the
		 * resourceType setter is protected, so only subclasses or this package can change it.
		 */
		private ResourceTypeEnum resourceType = ResourceTypeEnum.OPTERA_PTZ_POINT;
		private DateTime lastModified;
		private String systemId;
		private String tenantId;
		@SuppressWarnings("unchecked")
		private Map<SerenityRel, URI> links = new HashMap<>();
		@SuppressWarnings("unchecked")
		private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
		private Map<String, SerenityResource> limits = new HashMap<>();
		private Boolean trash;
		private PolarPtzPoint center;

		public Builder() {}

		/**
		 * Optional metadata is unwrapped to null, and links, embedded and limits are merged into
		 * this builder's own HashMaps. Later add, remove or clear calls therefore change only the
		 * builder.
		 */
		public Builder(OpteraPtzPoint original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			this.tenantId = original.getTenantId().orElse(null);
			this.addLinks(original.getLinks());
			this.addEmbedded(original.getEmbedded());
			this.addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.center = original.getCenter();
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
		
		public Builder clearLinks(){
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
		
		public Builder clearEmbedded(){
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
		
		public Builder clearLimits(){
			this.limits.clear();
			return this;
		}
		
		public Builder trash(Boolean trash) {
			this.trash = trash;
			return this;
		}
		
		public Builder center(PolarPtzPoint center) {
			this.center = center;
			return this;
		}
		
		/**
		 * Replaces the links instead of merging them: the map is cleared first, then each link is
		 * put as rel to href. If two links share a rel, the later one wins. A null collection
		 * fails at the check.
		 */
		public Builder links(Collection<SerenityLink> links){
			Preconditions.checkNotNull(links);
			this.links.clear();
			links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
			return this;
		}
		
		/**
		 * Links and limits are copied into ImmutableMaps, which reject null keys or values.
		 * Embedded is passed as the builder's map. A null center fails in the constructor.
		 */
		public OpteraPtzPoint build() {
			return new OpteraPtzPoint(
					resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash,
					center);
		}
	}

	/**
	 * Equal only when the superclass fields match and the centers are equal by Objects.equal.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof OpteraPtzPoint)) {
			return false;
		}
		OpteraPtzPoint that = (OpteraPtzPoint) other;
		return super.equals(that) 
				&& Objects.equal(this.center, that.center);
	}

	/**
	 * Mixes the superclass hash with center, so objects that are equal under equals get the same
	 * hash.
	 */
	public int hashCode() {
		return Objects.hashCode(
				super.hashCode(), 
				this.center);
	}

	/**
	 * omitNullValues drops null entries, but center is never null after construction, so it always
	 * appears next to the superclass text.
	 */
	public String toString() {
		return MoreObjects.toStringHelper(OpteraPtzPoint.class)
				.add("center", center)
				.add("super", super.toString())
				.omitNullValues()
	       		.toString();
	}

	
	public static Builder builder() {
		return new Builder();
	}
	
	public static Builder builder(OpteraPtzPoint copy) {
		return new Builder(copy);
	}
			
   }
