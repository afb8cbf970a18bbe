/*
 * Models a configuration resource with three optional integer limits (aggregated event limit,
 * local event limit and maximum events), plus a Patch type that carries partial updates to them.
 * Jackson builds a ConfigEvent from JSON through the annotated constructor, passing the
 * underscore-prefixed metadata to SerenityResource and keeping the three limits locally. A Patch
 * records which field names were supplied, so a field set to null can be told apart from one that
 * was left out. Both types have builders and a validate method that range-checks the limits, and
 * FieldEnum lets generic code reach each field by name.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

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

public class ConfigEvent extends SerenityResource 
{
	/**
	 * Fallback values for the three limits, handed out through getDefaults(); the MAX_EVENTS
	 * default of 10000 equals the lowest value validate() checks for.
	 */
	public static final class Defaults
	{
		public static final Integer AGGREGATED_EVENT_LIMIT = 10;
		public static final Integer LOCAL_EVENT_LIMIT = 10;
		public static final Integer MAX_EVENTS = 10000;
	}
	/**
	 * JSON property names shared by the Jackson annotations, the patch keys, validation messages
	 * and FieldEnum, so a rename here changes the wire format everywhere at once.
	 */
	public static final class Field
	{
		public static final String AGGREGATED_EVENT_LIMIT = "aggregated_event_limit";
		public static final String LOCAL_EVENT_LIMIT = "local_event_limit";
		public static final String MAX_EVENTS = "max_events";
	}

	/**
	 * Describes each field for generic code by its JSON name, declared type, getter and read/write
	 * mode; every entry here is ReadWriteEnum.RW.
	 */
	public static enum FieldEnum implements SerenityField<ConfigEvent>
	{	
		AGGREGATED_EVENT_LIMIT(Field.AGGREGATED_EVENT_LIMIT,                    Integer.class          , ConfigEvent::getAggregatedEventLimit                     , ReadWriteEnum.RW),
		LOCAL_EVENT_LIMIT(Field.LOCAL_EVENT_LIMIT,                    Integer.class          , ConfigEvent::getLocalEventLimit                     , ReadWriteEnum.RW),
		MAX_EVENTS(Field.MAX_EVENTS,                    Integer.class          , ConfigEvent::getMaxEvents                     , ReadWriteEnum.RW);

		private String name;
		private Class<?> type;
		/**
		 * The getters it points to return Optional<Integer>, so applying the accessor yields an
		 * Optional wrapping the value, not the Integer named by type.
		 */
		private Function<ConfigEvent, Object> accessor;
		private ReadWriteEnum rw;

		private FieldEnum(String name, Class<?> type, Function<ConfigEvent,Object> accessor, ReadWriteEnum rw)
		{
			this.name = name;
			this.type = type;
			this.accessor = accessor;
			this.rw = rw;
		}

		public String getName(){ return name; }
		public Class<?> getType(){ return type; }
		public Function<ConfigEvent,Object> getAccessor(){ return accessor; }
		public ReadWriteEnum getReadWrite(){ return rw; }
	};

	
	/**
	 * Partial update in which a field counts as present only if its name is among the patch keys,
	 * so the stored value alone does not say whether the field was supplied.
	 */
	public static class Patch extends SerenityPatch
	{
		private Integer aggregatedEventLimit;
		private Integer localEventLimit;
		private Integer maxEvents;

		/**
		 * Used by Jackson: starts with an empty key set, and each JSON property it meets goes
		 * through a setter or setUnknown, adding its key.
		 */
		@JsonCreator
		protected Patch() { super(new HashSet<String>()); }
		
		/**
		 * Takes the key set and values as given, without checking that they agree; a value whose
		 * key is absent reads as not set.
		 */
		public Patch( Set<String> patchKeys, Integer aggregatedEventLimit, Integer localEventLimit, Integer maxEvents )
		{
			super(patchKeys);
			this.aggregatedEventLimit = aggregatedEventLimit;
			this.localEventLimit = localEventLimit;
			this.maxEvents = maxEvents;
		}
		
		/**
		 * Records the key before storing the value, so an explicit JSON null still counts as
		 * supplied and means clear this field.
		 */
		@JsonProperty(Field.AGGREGATED_EVENT_LIMIT)
		public Patch setAggregatedEventLimit(Integer aggregatedEventLimit)
		{
			addKey(Field.AGGREGATED_EVENT_LIMIT);
			this.aggregatedEventLimit = aggregatedEventLimit;
			return this;
		}
		
		@JsonProperty(Field.LOCAL_EVENT_LIMIT)
		public Patch setLocalEventLimit(Integer localEventLimit)
		{
			addKey(Field.LOCAL_EVENT_LIMIT);
			this.localEventLimit = localEventLimit;
			return this;
		}
		
		@JsonProperty(Field.MAX_EVENTS)
		public Patch setMaxEvents(Integer maxEvents)
		{
			addKey(Field.MAX_EVENTS);
			this.maxEvents = maxEvents;
			return this;
		}
		
		public boolean isAggregatedEventLimitSet()
		{
			return isSet(Field.AGGREGATED_EVENT_LIMIT);
		}
		/**
		 * Pairs the stored value with its presence flag; after setAggregatedEventLimit(null) it
		 * reports set with a null value, while on a fresh Patch it reports not set.
		 */
		public OptionallySet<Integer> getAggregatedEventLimit()
		{
			return OptionallySet.of(aggregatedEventLimit, isSet(Field.AGGREGATED_EVENT_LIMIT));
		}
		
		public boolean isLocalEventLimitSet()
		{
			return isSet(Field.LOCAL_EVENT_LIMIT);
		}
		public OptionallySet<Integer> getLocalEventLimit()
		{
			return OptionallySet.of(localEventLimit, isSet(Field.LOCAL_EVENT_LIMIT));
		}
		
		public boolean isMaxEventsSet()
		{
			return isSet(Field.MAX_EVENTS);
		}
		public OptionallySet<Integer> getMaxEvents()
		{
			return OptionallySet.of(maxEvents, isSet(Field.MAX_EVENTS));
		}
		

		/**
		 * Mutable staging area for a Patch; the field setters add their key, while the patch-key
		 * methods change presence without touching the stored values.
		 */
		public static class Builder
		{
			private Set<String> patchKeys = new HashSet<String>();
			private Integer aggregatedEventLimit;
			private Integer localEventLimit;
			private Integer maxEvents;

			public Builder() {}
			
			/**
			 * Copies the keys first, then each value, with unset fields unwrapped to null, so the
			 * copy keeps the original's presence flags.
			 */
			public Builder(Patch original)
			{
				this.addPatchKeys(original.getPatchKeys());
				this.aggregatedEventLimit = original.getAggregatedEventLimit().orElse( null );
				this.localEventLimit = original.getLocalEventLimit().orElse( null );
				this.maxEvents = original.getMaxEvents().orElse( null );
			}
			
			public Builder addPatchKeys(String patchKeys){ this.patchKeys.add ( patchKeys ); return this; }
			public Builder addPatchKeys(Collection<String> patchKeys){ this.patchKeys.addAll(patchKeys); return this; }
			/**
			 * Removing a key after setting its value leaves the value stored but makes the built
			 * Patch report that field as not set.
			 */
			public Builder removePatchKeys(String patchKeys){ this.patchKeys.remove( patchKeys ); return this; }
			public Builder clearPatchKeys(){ this.patchKeys.clear(); return this; }

			/**
			 * Each setter marks its field as present, even when the argument is null.
			 */
			public Builder aggregatedEventLimit(Integer aggregatedEventLimit){ this.addPatchKeys(Field.AGGREGATED_EVENT_LIMIT); this.aggregatedEventLimit = aggregatedEventLimit; return this; }
			public Builder localEventLimit(Integer localEventLimit){ this.addPatchKeys(Field.LOCAL_EVENT_LIMIT); this.localEventLimit = localEventLimit; return this; }
			public Builder maxEvents(Integer maxEvents){ this.addPatchKeys(Field.MAX_EVENTS); this.maxEvents = maxEvents; return this; }
			
			public Patch build() 
			{ 
				return new Patch (patchKeys, aggregatedEventLimit, localEventLimit, maxEvents);
			}
		}
		
		@Override
		public boolean equals(Object other)
		{
			if(this == other) return true;
			if (!(other instanceof Patch)) { return false; }
			Patch that = (Patch)other;
			return super.equals(that) &&Objects.equal(aggregatedEventLimit, that.aggregatedEventLimit) && Objects.equal(localEventLimit, that.localEventLimit) && Objects.equal(maxEvents, that.maxEvents);
		}
		@Override
		public int hashCode(){ return Objects.hashCode(super.hashCode(), aggregatedEventLimit, localEventLimit, maxEvents); }
		@Override
		public String toString()
		{
			// omitNullValues drops null fields from the text, so a field explicitly set to null
			// looks the same as one never set.
			return MoreObjects.toStringHelper(Patch.class)
				.add("aggregatedEventLimit", aggregatedEventLimit)
				.add("localEventLimit", localEventLimit)
				.add("maxEvents", maxEvents)
				.add("super",super.toString())
			.omitNullValues().toString();
		}

		public static Builder builder(){ return new Builder(); }
		public static Builder builder(Patch copy){ return new Builder(copy); }
		
		/**
		 * Passes all three values to checkValueInRange (1 to 90, 1 to 90, 10000 to 10000000) and
		 * fails through an INVALID_VALUE error that names the field; the presence flags are not
		 * consulted.
		 */
		public void validate() 
		{ 
			SerenityPreconditions.checkValueInRange(aggregatedEventLimit, 1, 90, Field.AGGREGATED_EVENT_LIMIT, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.AGGREGATED_EVENT_LIMIT));
			SerenityPreconditions.checkValueInRange(localEventLimit, 1, 90, Field.LOCAL_EVENT_LIMIT, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.LOCAL_EVENT_LIMIT));
			SerenityPreconditions.checkValueInRange(maxEvents, 10000, 10000000, Field.MAX_EVENTS, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.MAX_EVENTS));
		}

		/**
		 * Emits each field name with its current value, nulls included, without looking at the
		 * patch keys.
		 */
		@Override
		protected void serializeHelper(BiConsumer<String, Object> out)
		{ 
			out.accept(Field.AGGREGATED_EVENT_LIMIT, this.aggregatedEventLimit); 
			out.accept(Field.LOCAL_EVENT_LIMIT, this.localEventLimit); 
			out.accept(Field.MAX_EVENTS, this.maxEvents); 
		}
		

		/**
		 * A JSON property with no matching setter is recorded as a patch key, but its value is
		 * discarded.
		 */
		@JsonAnySetter
		protected void setUnknown(String key, Object value) {
			 addKey( key );
		}		
	}
	
	public static class RelDeserializer extends RelsDeserializer<BaseRel> 
	{
		private static final long serialVersionUID = 1L;

		public RelDeserializer(){ super(BaseRel.util); }
	}
	public static class EmbedRelDeserializer extends EmbedDeserializer<BaseRel> 
	{
		private static final long serialVersionUID = 1L;

		public EmbedRelDeserializer(){ super(BaseRel.util); }
	}
	
	private final Integer aggregatedEventLimit;
	private final Integer localEventLimit;
	private final Integer maxEvents;
	
	/**
	 * Jackson entry point: the underscore-prefixed properties go to SerenityResource and the three
	 * limits are stored as given, possibly null; no range check runs here, so call validate()
	 * separately.
	 */
	@JsonCreator
	public ConfigEvent(
			@JsonProperty("_type")
			ResourceTypeEnum resourceType,
			@JsonProperty("_last_modified")
			DateTime lastModified,
			@JsonProperty("_system_id")
			String systemId,
			@JsonProperty("_tenant_id")
			String tenantId,
			@JsonDeserialize(using = RelDeserializer.class)
			@JsonProperty("_links")
			ImmutableMap<SerenityRel, URI> links,
			@JsonDeserialize(using = EmbedRelDeserializer.class)
			@JsonProperty("_embedded")
			Map<SerenityRel, SerenityResource> embedded,
			@JsonProperty("_limits")
			ImmutableMap<String, SerenityResource> limits,
			@JsonProperty("_trash")
			Boolean trash			,
			@JsonProperty(Field.AGGREGATED_EVENT_LIMIT)
			Integer aggregatedEventLimit,
			@JsonProperty(Field.LOCAL_EVENT_LIMIT)
			Integer localEventLimit,
			@JsonProperty(Field.MAX_EVENTS)
			Integer maxEvents
	)
	{
		super (resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
		this.aggregatedEventLimit = aggregatedEventLimit;
		this.localEventLimit = localEventLimit;
		this.maxEvents = maxEvents;
	}
	
	
	/**
	 * Wraps the nullable field; with Jackson's Optional support, NON_EMPTY leaves a null limit out
	 * of the JSON instead of writing it as null.
	 */
	@JsonProperty(Field.AGGREGATED_EVENT_LIMIT)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<Integer> getAggregatedEventLimit()
	{
		return Optional.ofNullable(aggregatedEventLimit);
	}
	
	@JsonProperty(Field.LOCAL_EVENT_LIMIT)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<Integer> getLocalEventLimit()
	{
		return Optional.ofNullable(localEventLimit);
	}
	
	@JsonProperty(Field.MAX_EVENTS)
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public Optional<Integer> getMaxEvents()
	{
		return Optional.ofNullable(maxEvents);
	}
	
	/**
	 * Mutable builder for ConfigEvent; unlike the Patch builder it keeps no record of which fields
	 * were set.
	 */
	public static class Builder
	{
		/**
		 * Preset so a fresh builder produces a CONFIG_EVENT; the setter is protected, so only
		 * subclasses and same-package code can change it.
		 */
		private ResourceTypeEnum   resourceType  = ResourceTypeEnum.CONFIG_EVENT;
		private DateTime lastModified;
		private String systemId;
		private String tenantId;
		private Map<SerenityRel, URI> links = new HashMap<SerenityRel, URI>();
		private Map<SerenityRel, SerenityResource> embedded = new HashMap<SerenityRel, SerenityResource>();
		private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();		
		private Boolean trash;
		
		private  Integer aggregatedEventLimit;
		private  Integer localEventLimit;
		private  Integer maxEvents;

		
		public Builder() { }
		
		/**
		 * Copies every base and local property, turning empty Optionals back into nulls so the
		 * rebuilt object matches the original.
		 */
		public Builder(ConfigEvent original)
		{
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse( null );
			this.systemId = original.getSystemId().orElse( null );
			this.tenantId = original.getTenantId().orElse( null );
			this.addLinks(original.getLinks());
			this.addEmbedded(original.getEmbedded());
			this.addLimits(original.getLimits());
			this.trash = original.isTrash().orElse( null );
			this.aggregatedEventLimit = original.getAggregatedEventLimit().orElse( null );
			this.localEventLimit = original.getLocalEventLimit().orElse( null );
			this.maxEvents = original.getMaxEvents().orElse( null );
		}
		
		protected Builder resourceType(ResourceTypeEnum resourceType){ this.resourceType = resourceType; return this; }
		public Builder lastModified(DateTime lastModified){ this.lastModified = lastModified; return this; }
		public Builder systemId(String systemId){ this.systemId = systemId; return this; }
		public Builder tenantId(String tenantId){ this.tenantId = tenantId; return this; }
		
		public Builder addLinks(SerenityRel k, URI v){ this.links.put( k, v ); return this; }
		public Builder addLinks(Map<SerenityRel, URI> links){ this.links.putAll(links); return this; }
		public Builder removeLinks(SerenityRel links){ this.links.remove( links ); return this; }
		public Builder clearLinks(){ this.links.clear(); return this; }
		
		
		public Builder addEmbedded(SerenityRel k, SerenityResource v){ this.embedded.put( k, v ); return this; }
		public Builder addEmbedded(Map<SerenityRel, SerenityResource> embedded){ this.embedded.putAll( embedded ); return this; }
		public Builder removeEmbedded(SerenityRel embedded){ this.embedded.remove( embedded ); return this; }
		public Builder clearEmbedded(){ this.embedded.clear(); return this; }
		
		public Builder addLimits(String k, SerenityResource v){ this.limits.put( k, v ); return this; }
		public Builder addLimits(Map<String, SerenityResource> limits){ this.limits.putAll( limits ); return this; }
		public Builder removeLimits(String limits){ this.limits.remove( limits ); return this; }
		public Builder clearLimits(){ this.limits.clear(); return this; }
		
		public Builder trash(Boolean trash){ this.trash = trash; return this; }

	/**
	 * Plain assignments; null clears the field and no key is recorded.
	 */
	public Builder aggregatedEventLimit(Integer aggregatedEventLimit){ this.aggregatedEventLimit = aggregatedEventLimit; return this; }
	public Builder localEventLimit(Integer localEventLimit){ this.localEventLimit = localEventLimit; return this; }
	public Builder maxEvents(Integer maxEvents){ this.maxEvents = maxEvents; return this; }
		
		/**
		 * Replaces all existing links with one entry per SerenityLink, keyed by rel; if two links
		 * share a rel, the later one wins.
		 */
		public Builder links(Collection<SerenityLink> links)
		{
			Preconditions.checkNotNull(links);
			this.links.clear();
			links.forEach(link->this.links.put( link.getRel(), link.getHref() ) );
			return this;
		}		
		
		/**
		 * Links and limits are copied with ImmutableMap.copyOf, which throws NullPointerException
		 * if any key or value added to them is null; the embedded map is passed as it is.
		 */
		public ConfigEvent build() { 
			return new ConfigEvent(
					resourceType,
					lastModified,
					systemId,
					tenantId,
					ImmutableMap.copyOf(links),
					embedded,
					ImmutableMap.copyOf(limits),
					trash			,
					aggregatedEventLimit,
					localEventLimit,
					maxEvents); 
		}
	}
	
	@Override
	public boolean equals(Object other)
	{
		if(this == other) return true;
		if (!(other instanceof ConfigEvent)) { return false; }
		ConfigEvent that = (ConfigEvent)other;
		// Base-class equality is checked first, then the three limits, with null equal only to
		// null.
		return super.equals(that) && Objects.equal(aggregatedEventLimit, that.aggregatedEventLimit) && Objects.equal(localEventLimit, that.localEventLimit) && Objects.equal(maxEvents, that.maxEvents);
	}
	@Override
	public int hashCode(){ return Objects.hashCode(super.hashCode(), aggregatedEventLimit, localEventLimit, maxEvents); }
	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(ConfigEvent.class)
			.add("aggregatedEventLimit", aggregatedEventLimit)
			.add("localEventLimit", localEventLimit)
			.add("maxEvents", maxEvents)
				.add("super",super.toString())
		.omitNullValues().toString();
	}

	public static Builder builder(){ return new Builder(); }
	public static Builder builder(ConfigEvent copy){ return new Builder(copy); }
	/**
	 * Builds a new mutable map on every call, so callers may change the result without affecting
	 * other callers.
	 */
	public static Map<FieldEnum,Object> getDefaults()
	{
		Map<FieldEnum,Object> defaults = new HashMap<>();
		defaults.put(FieldEnum.AGGREGATED_EVENT_LIMIT, Defaults.AGGREGATED_EVENT_LIMIT);
		defaults.put(FieldEnum.LOCAL_EVENT_LIMIT, Defaults.LOCAL_EVENT_LIMIT);
		defaults.put(FieldEnum.MAX_EVENTS, Defaults.MAX_EVENTS);
		return defaults;
	}
	/**
	 * Uses the same ranges as Patch.validate, but reports failures through
	 * SerenityPreconditions.BadRequest instead of an INVALID_VALUE thrower.
	 */
	public void validate()
	{
		SerenityPreconditions.checkValueInRange(aggregatedEventLimit, 1, 90, Field.AGGREGATED_EVENT_LIMIT, SerenityPreconditions.BadRequest);
		SerenityPreconditions.checkValueInRange(localEventLimit, 1, 90, Field.LOCAL_EVENT_LIMIT, SerenityPreconditions.BadRequest);
		SerenityPreconditions.checkValueInRange(maxEvents, 10000, 10000000, Field.MAX_EVENTS, SerenityPreconditions.BadRequest);
	}
}
