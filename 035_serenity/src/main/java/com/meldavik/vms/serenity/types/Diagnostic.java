/*
 * Holds one immutable diagnostic resource: the shared resource metadata goes to SerenityResource,
 * and twelve diagnostic sections are kept here. Jackson creates it through the annotated
 * constructor, and each section is read back as an Optional that is empty when the value was null.
 * FieldEnum links each wire name in Field to a getter, so generic code can read any section by
 * name. Builder gathers values in mutable fields and maps, can start from an existing instance,
 * and build() turns links and limits into ImmutableMaps before calling the constructor. equals,
 * hashCode and toString each combine the superclass state with the same twelve sections.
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

public class Diagnostic extends SerenityResource {

	private final DiagnosticAssignments assignments;
	private final ImmutableList<DiagnosticBackupPower> backupPower;
	private final ImmutableList<DiagnosticDb> db;
	private final DiagnosticEvents events;
	private final ImmutableList<DiagnosticFan> fan;
	private final ImmutableList<DiagnosticHdd> hdd;
	private final ImmutableList<DiagnosticLoad> load;
	private final ImmutableList<DiagnosticNetwork> network;
	private final ImmutableList<DiagnosticPower> power;
	private final DiagnosticRetention retention;
	private final ImmutableList<DiagnosticStorage> storage;
	private final ImmutableList<DiagnosticTemp> temp;

	/**
	 * Jackson passes null for any property missing from the JSON, and nothing here checks for it,
	 * so every section may be null. The getters turn that null into an empty Optional. The _links
	 * object is read by LinksDeserializer into a relation-to-URI map. The first seven arguments go
	 * unchanged to the SerenityResource constructor.
	 */
	@JsonCreator
	public Diagnostic(@JsonProperty("_type") ResourceTypeEnum resourceType,
			@JsonProperty("_last_modified") DateTime lastModified,
			@JsonProperty("_system_id") String systemId,
			@JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
			@JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
			@JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
			@JsonProperty("_trash") Boolean trash,
			@JsonProperty("assignments") DiagnosticAssignments assignments,
			@JsonProperty("backup_power") ImmutableList<DiagnosticBackupPower> backupPower,
			@JsonProperty("db") ImmutableList<DiagnosticDb> db,
			@JsonProperty("events") DiagnosticEvents events,
			@JsonProperty("fan") ImmutableList<DiagnosticFan> fan,
			@JsonProperty("hdd") ImmutableList<DiagnosticHdd> hdd,
			@JsonProperty("load") ImmutableList<DiagnosticLoad> load,
			@JsonProperty("network") ImmutableList<DiagnosticNetwork> network,
			@JsonProperty("power") ImmutableList<DiagnosticPower> power,
			@JsonProperty("retention") DiagnosticRetention retention,
			@JsonProperty("storage") ImmutableList<DiagnosticStorage> storage,
			@JsonProperty("temp") ImmutableList<DiagnosticTemp> temp) {
		super(resourceType, lastModified, systemId, links, embedded, limits,
				trash);
		this.assignments = assignments;
		this.backupPower = backupPower;
		this.db = db;
		this.events = events;
		this.fan = fan;
		this.hdd = hdd;
		this.load = load;
		this.network = network;
		this.power = power;
		this.retention = retention;
		this.storage = storage;
		this.temp = temp;
	}

	/**
	 * Optional.ofNullable lets a caller tell an absent section from a present one without a null
	 * check. NON_EMPTY tells Jackson to leave the property out of the output when its value counts
	 * as empty, so a section that was not set is not written back. The eleven getters below follow
	 * the same pattern.
	 */
	@JsonProperty("assignments")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DiagnosticAssignments> getAssignments() {
		return Optional.ofNullable(assignments);
	}

	@JsonProperty("backup_power")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DiagnosticBackupPower>> getBackupPower() {
		return Optional.ofNullable(backupPower);
	}

	@JsonProperty("db")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DiagnosticDb>> getDb() {
		return Optional.ofNullable(db);
	}

	@JsonProperty("events")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DiagnosticEvents> getEvents() {
		return Optional.ofNullable(events);
	}

	@JsonProperty("fan")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DiagnosticFan>> getFan() {
		return Optional.ofNullable(fan);
	}

	@JsonProperty("hdd")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DiagnosticHdd>> getHdd() {
		return Optional.ofNullable(hdd);
	}

	@JsonProperty("load")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DiagnosticLoad>> getLoad() {
		return Optional.ofNullable(load);
	}

	@JsonProperty("network")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DiagnosticNetwork>> getNetwork() {
		return Optional.ofNullable(network);
	}

	@JsonProperty("power")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DiagnosticPower>> getPower() {
		return Optional.ofNullable(power);
	}

	@JsonProperty("retention")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<DiagnosticRetention> getRetention() {
		return Optional.ofNullable(retention);
	}

	@JsonProperty("storage")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DiagnosticStorage>> getStorage() {
		return Optional.ofNullable(storage);
	}

	@JsonProperty("temp")
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DiagnosticTemp>> getTemp() {
		return Optional.ofNullable(temp);
	}

	/**
	 * Each constant pairs a wire name from Field with a getter reference, so
	 * getAccessor().apply(diagnostic) returns the Optional from that getter, not the raw field.
	 * List sections record only the raw ImmutableList.class as their type, so the element type is
	 * not available through getType(). Every constant here is marked ReadWriteEnum.R.
	 */
	public enum FieldEnum implements SerenityField<Diagnostic> {
		ASSIGNMENTS(Field.ASSIGNMENTS, Diagnostic::getAssignments,
				DiagnosticAssignments.class, SerenityField.ReadWriteEnum.R), BACKUP_POWER(
				Field.BACKUP_POWER, Diagnostic::getBackupPower,
				ImmutableList.class, SerenityField.ReadWriteEnum.R), DB(Field.DB,
				Diagnostic::getDb, ImmutableList.class,
				SerenityField.ReadWriteEnum.R), EVENTS(Field.EVENTS,
				Diagnostic::getEvents, DiagnosticEvents.class,
				SerenityField.ReadWriteEnum.R), FAN(Field.FAN,
				Diagnostic::getFan, ImmutableList.class,
				SerenityField.ReadWriteEnum.R), HDD(Field.HDD,
				Diagnostic::getHdd, ImmutableList.class,
				SerenityField.ReadWriteEnum.R), LOAD(Field.LOAD,
				Diagnostic::getLoad, ImmutableList.class,
				SerenityField.ReadWriteEnum.R), NETWORK(Field.NETWORK,
				Diagnostic::getNetwork, ImmutableList.class,
				SerenityField.ReadWriteEnum.R), POWER(Field.POWER,
				Diagnostic::getPower, ImmutableList.class,
				SerenityField.ReadWriteEnum.R), RETENTION(Field.RETENTION,
				Diagnostic::getRetention, DiagnosticRetention.class,
				SerenityField.ReadWriteEnum.R), STORAGE(Field.STORAGE,
				Diagnostic::getStorage, ImmutableList.class,
				SerenityField.ReadWriteEnum.R), TEMP(Field.TEMP,
				Diagnostic::getTemp, ImmutableList.class,
				SerenityField.ReadWriteEnum.R);

		private String name;
		private Function<Diagnostic, Object> accessor;
		private Class<?> type;
		private SerenityField.ReadWriteEnum rw;

		private FieldEnum(String name,
				Function<Diagnostic, Object> accessor, Class<?> type,
				SerenityField.ReadWriteEnum rw) {
			this.name = name;
			this.type = type;
			this.accessor = accessor;
			this.rw = rw;
		}

		public String getName() {
			return name;
		}

		public Class<?> getType() {
			return type;
		}

		@Override
		public Function<Diagnostic, Object> getAccessor() {
			return accessor;
		}

		@Override
		public ReadWriteEnum getReadWrite() {
			return rw;
		}
	};

	public static final class Field {

		public static final String ASSIGNMENTS = "assignments";
		public static final String BACKUP_POWER = "backup_power";
		public static final String DB = "db";
		public static final String EVENTS = "events";
		public static final String FAN = "fan";
		public static final String HDD = "hdd";
		public static final String LOAD = "load";
		public static final String NETWORK = "network";
		public static final String POWER = "power";
		public static final String RETENTION = "retention";
		public static final String STORAGE = "storage";
		public static final String TEMP = "temp";

	}

	public static class Builder {
		/**
		 * Starts as DIAGNOSTIC, so a builder made with no arguments produces the right resource
		 * type unless a subclass changes it through resourceType().
		 */
		private ResourceTypeEnum resourceType = ResourceTypeEnum.DIAGNOSTIC;
		private DateTime lastModified;
		private String systemId;
		/**
		 * The three maps start empty, not null, so the add, remove and clear methods can be called
		 * in any order before build().
		 */
		private Map<SerenityRelationEnum, URI> links = new HashMap<>();
		private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
		private Map<String, SerenityResource> limits = new HashMap<>();
		private Boolean trash;
		private DiagnosticAssignments assignments;
		private ImmutableList<DiagnosticBackupPower> backupPower;
		private ImmutableList<DiagnosticDb> db;
		private DiagnosticEvents events;
		private ImmutableList<DiagnosticFan> fan;
		private ImmutableList<DiagnosticHdd> hdd;
		private ImmutableList<DiagnosticLoad> load;
		private ImmutableList<DiagnosticNetwork> network;
		private ImmutableList<DiagnosticPower> power;
		private DiagnosticRetention retention;
		private ImmutableList<DiagnosticStorage> storage;
		private ImmutableList<DiagnosticTemp> temp;

		public Builder() {
		}

		/**
		 * Each Optional is unwrapped with orElse(null), so a section absent in the original stays
		 * absent here. Links, embedded resources and limits are copied into this builder's own
		 * HashMaps with putAll, so later changes to the builder do not write into the maps passed
		 * in.
		 */
		public Builder(Diagnostic original) {
			resourceType = original.getResourceType();
			lastModified = original.getLastModified().orElse(null);
			systemId = original.getSystemId().orElse(null);
			addLinks(original.getLinks());
			addEmbedded(original.getEmbedded());
			addLimits(original.getLimits());
			trash = original.isTrash().orElse(null);
			assignments = original.getAssignments().orElse(null);
			backupPower = original.getBackupPower().orElse(null);
			db = original.getDb().orElse(null);
			events = original.getEvents().orElse(null);
			fan = original.getFan().orElse(null);
			hdd = original.getHdd().orElse(null);
			load = original.getLoad().orElse(null);
			network = original.getNetwork().orElse(null);
			power = original.getPower().orElse(null);
			retention = original.getRetention().orElse(null);
			storage = original.getStorage().orElse(null);
			temp = original.getTemp().orElse(null);
		}

	/**
	 * Protected, so only subclasses and code in the same package can change the resource type away
	 * from DIAGNOSTIC.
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

	/**
	 * HashMap.put replaces any URI already stored for the same relation, so the last call for a
	 * relation wins.
	 */
	public Builder addLinks(SerenityRelationEnum k, URI v) {
			links.put(k, v);
			return this;
		}

	/**
	 * Merges the given links into the current ones, and entries in the argument overwrite matching
	 * keys. A null map makes HashMap.putAll throw a NullPointerException.
	 */
	public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
			this.links.putAll(links);
			return this;
		}

		/**
		 * Removing a relation that is not present does nothing.
		 */
		public Builder removeLinks(SerenityRelationEnum links) {
			this.links.remove(links);
			return this;
		}

		public Builder clearLinks() {
			links.clear();
			return this;
		}

	public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
			embedded.put(k, v);
			return this;
		}

	/**
	 * Merges with putAll in the same way as addLinks. Later entries replace earlier ones that have
	 * the same relation.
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
			embedded.clear();
			return this;
		}

	public Builder addLimits(String k, SerenityResource v) {
			limits.put(k, v);
			return this;
		}

	/**
	 * HashMap accepts null keys and values here, but build() passes limits to ImmutableMap.copyOf,
	 * which throws a NullPointerException on either. The same applies to links.
	 */
	public Builder addLimits(Map<String, SerenityResource> limits) {
			this.limits.putAll(limits);
			return this;
		}

		public Builder removeLimits(String limits) {
			this.limits.remove(limits);
			return this;
		}

		public Builder clearLimits() {
			limits.clear();
			return this;
		}

		/**
		 * Boolean rather than boolean, so null can stand for "not set". That null is passed to the
		 * superclass unchanged.
		 */
		public Builder trash(Boolean trash) {
			this.trash = trash;
			return this;
		}

	public Builder assignments(DiagnosticAssignments assignments) {
			this.assignments = assignments;
			return this;
		}

	/**
	 * Stores the given list reference as it is. ImmutableList cannot be changed afterwards, so no
	 * copy is taken; null clears the section.
	 */
	public Builder backupPower(ImmutableList<DiagnosticBackupPower> backupPower) {
			this.backupPower = backupPower;
			return this;
		}

	public Builder db(ImmutableList<DiagnosticDb> db) {
			this.db = db;
			return this;
		}

	public Builder events(DiagnosticEvents events) {
			this.events = events;
			return this;
		}

	public Builder fan(ImmutableList<DiagnosticFan> fan) {
			this.fan = fan;
			return this;
		}

	public Builder hdd(ImmutableList<DiagnosticHdd> hdd) {
			this.hdd = hdd;
			return this;
		}

	public Builder load(ImmutableList<DiagnosticLoad> load) {
			this.load = load;
			return this;
		}

	public Builder network(ImmutableList<DiagnosticNetwork> network) {
			this.network = network;
			return this;
		}

	public Builder power(ImmutableList<DiagnosticPower> power) {
			this.power = power;
			return this;
		}

	public Builder retention(DiagnosticRetention retention) {
			this.retention = retention;
			return this;
		}

	public Builder storage(ImmutableList<DiagnosticStorage> storage) {
			this.storage = storage;
			return this;
		}

	public Builder temp(ImmutableList<DiagnosticTemp> temp) {
			this.temp = temp;
			return this;
		}

		/**
		 * Replaces all links, unlike addLinks, which merges. checkNotNull runs before clear(), so
		 * a null collection throws and leaves the current links untouched. When two links share a
		 * rel, the later one wins: [(SELF, a), (SELF, b)] leaves {SELF=b}.
		 */
		public Builder links(Collection<SerenityLink> links) {
			Preconditions.checkNotNull(links);

			this.links.clear();
			links.forEach(link -> {
				URI uri = this.links.put(link.getRel(), link.getHref());
			});

			return this;
		}

		/**
		 * ImmutableMap.copyOf takes a snapshot of links and limits, so changes made to the builder
		 * after build() do not reach the new instance. Each call creates a new Diagnostic.
		 */
		public Diagnostic build() {
			return new Diagnostic(resourceType, lastModified, systemId,
					ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, assignments, backupPower,
					db, events, fan, hdd, load, network, power, retention,
					storage, temp);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		// instanceof rather than a class comparison, so a subclass instance can compare equal to a
		// Diagnostic with the same state.
		if (!(other instanceof Diagnostic)) {
			return false;
		}

		Diagnostic that = (Diagnostic) other;

		// super.equals is checked first, so two diagnostics with the same sections but different
		// metadata or links are not equal. Objects.equal treats two null sections as equal.
		return super.equals(that)
				&& Objects.equal(this.assignments, that.assignments)
				&& Objects.equal(this.backupPower, that.backupPower)
				&& Objects.equal(this.db, that.db)
				&& Objects.equal(this.events, that.events)
				&& Objects.equal(this.fan, that.fan)
				&& Objects.equal(this.hdd, that.hdd)
				&& Objects.equal(this.load, that.load)
				&& Objects.equal(this.network, that.network)
				&& Objects.equal(this.power, that.power)
				&& Objects.equal(this.retention, that.retention)
				&& Objects.equal(this.storage, that.storage)
				&& Objects.equal(this.temp, that.temp);
	}

	@Override
  public int hashCode() {
		// Combines the superclass hash with exactly the fields that equals compares. This keeps
		// equal objects hashing equal, so both methods must change together when a field is added.
		return Objects.hashCode(super.hashCode(), assignments, backupPower, db, events, fan, hdd, load, network, power,
				retention, storage, temp);
	}

	@Override
  public String toString() {
		// omitNullValues drops sections that were not set, so a diagnostic with only fan data
		// prints just fan and super. The superclass text is nested under the "super" key.
		return MoreObjects.toStringHelper(Diagnostic.class)
				.add("assignments", assignments)
				.add("backupPower", backupPower)
				.add("db", db)
				.add("events", events)
				.add("fan", fan)
				.add("hdd", hdd)
				.add("load", load)
				.add("network", network)
				.add("power", power)
				.add("retention", retention)
				.add("storage", storage)
				.add("temp", temp)
				.add("super", super.toString())
				.omitNullValues()
				.toString();
	}

	/**
	 * Returns an empty builder whose type is already DIAGNOSTIC.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Starts a builder from an existing diagnostic, so it can be changed and rebuilt without
	 * touching the original, which is immutable.
	 */
	public static Builder builder(Diagnostic copy) {
		return new Builder(copy);
	}
}
