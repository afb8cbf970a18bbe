/*
 * Represents an export player resource as an immutable value holding an architecture, an operating
 * system, an id, a size and a version, alongside the common metadata handled by SerenityResource.
 * Instances come either from JSON through the Jackson creator constructor or from the nested
 * Builder. Builder.build calls that same constructor, so both paths enforce the five required
 * fields. FieldEnum pairs each JSON name with its type and getter. equals, hashCode and toString
 * combine the own fields with superclass state.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.serenity.ArchType;
import com.meldavik.vms.common.datamodel.serenity.OsType;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

public class ExportPlayer extends SerenityResource {


	public static final class Field {
		public static final String ARCH="arch";
		public static final String ID="id";
		public static final String OS="os";
		public static final String SIZE="size";
		public static final String VERSION="version";
	}

	/**
	 * Field metadata for generic access: each entry holds the JSON name, the expected class, a
	 * getter on ExportPlayer and an access flag; all five entries are read-only (ReadWriteEnum.R).
	 */
	public enum FieldEnum implements SerenityField<ExportPlayer> {
		ARCH("arch", ArchType.class, ExportPlayer::getArch, ReadWriteEnum.R),
		ID("id", String.class, ExportPlayer::getId, ReadWriteEnum.R),
		OS("os", OsType.class, ExportPlayer::getOs, ReadWriteEnum.R),
		/**
		 * Typed Integer.class to match the boxed getter, so the accessor function yields an
		 * Integer object.
		 */
		SIZE("size", Integer.class, ExportPlayer::getSize, ReadWriteEnum.R),
		VERSION("version", String.class, ExportPlayer::getVersion, ReadWriteEnum.R),
		;
		private String name;
		private Class<?> type;
		private Function<ExportPlayer, Object> accessor;
		private ReadWriteEnum rw;
		FieldEnum(String name, Class<?> type, Function<ExportPlayer, Object> accessor,
				ReadWriteEnum rw) {
			this.name = name;
			this.type = type;
			this.accessor = accessor;
			this.rw = rw;
		}

		public String getName() { return this.name; }
		public Class<?> getType() { return this.type; }
		public Function<ExportPlayer, Object> getAccessor() { return this.accessor; }
		public ReadWriteEnum getReadWrite() { return this.rw; }
	};

	private final ArchType arch;

	private final String id;

	private final OsType os;

	/**
	 * Boxed, so a size missing from the JSON arrives as null and is rejected by the constructor
	 * instead of becoming zero.
	 */
	private final Integer size;

	private final String version;

	/**
	 * Jackson maps each JSON property to its named parameter, and Builder.build also calls this
	 * constructor. The metadata parameters are forwarded to the superclass, then each of the five
	 * own fields is checked for null before assignment.
	 */
	@JsonCreator
	public ExportPlayer(@JsonProperty("_type") ResourceTypeEnum resourceType,
			@JsonProperty("_last_modified") DateTime lastModified,
			@JsonProperty("_system_id") String systemId,
			@JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
			@JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
			@JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
			@JsonProperty("_trash") Boolean trash,
			@JsonProperty("arch") ArchType arch,
			@JsonProperty("id") String id,
			@JsonProperty("os") OsType os,
			@JsonProperty("size") Integer size,
			@JsonProperty("version") String version
			) {
		super(resourceType, lastModified, systemId, links, embedded, limits, trash);
		// The checks follow parameter order, so when arch and version are both missing, the
		// NullPointerException message names arch only.
		Preconditions.checkNotNull(arch, "arch (ArchType) is a required field");
		this.arch = arch;
		Preconditions.checkNotNull(id, "id (String) is a required field");
		this.id = id;
		Preconditions.checkNotNull(os, "os (OsType) is a required field");
		this.os = os;
		Preconditions.checkNotNull(size, "size (Integer) is a required field");
		this.size = size;
		Preconditions.checkNotNull(version, "version (String) is a required field");
		this.version = version;
	}

	@JsonProperty("arch")
	public ArchType getArch() {
		return this.arch;
	}

	@JsonProperty("id")
	public String getId() {
		return this.id;
	}

	@JsonProperty("os")
	public OsType getOs() {
		return this.os;
	}

	@JsonProperty("size")
	public Integer getSize() {
		return this.size;
	}

	@JsonProperty("version")
	public String getVersion() {
		return this.version;
	}

	/**
	 * Accumulates constructor arguments without checking them; required fields are enforced only
	 * when build calls the constructor.
	 */
	public static class Builder {
		private ResourceTypeEnum resourceType = ResourceTypeEnum.EXPORT_PLAYER;
		private DateTime lastModified;
		private String systemId;
		private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
		private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
		private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
		private Boolean trash;
		private ArchType arch;
		private String id;
		private OsType os;
		private Integer size;
		private String version;

		public Builder() { }
		/**
		 * Seeds the builder from an existing player, turning absent optional metadata into null,
		 * so a modified copy can be built.
		 */
		public Builder(ExportPlayer original) {
			this.resourceType = original.getResourceType();
			this.lastModified = original.getLastModified().orElse(null);
			this.systemId = original.getSystemId().orElse(null);
			// Entries go into freshly created empty maps, so the builder's maps end up equal to
			// the original's.
			addLinks(original.getLinks());
			addEmbedded(original.getEmbedded());
			addLimits(original.getLimits());
			this.trash = original.isTrash().orElse(null);
			this.arch = original.getArch();
			this.id = original.getId();
			this.os = original.getOs();
			this.size = original.getSize();
			this.version = original.getVersion();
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
		 * Putting a relation that is already present overwrites its URI rather than adding a
		 * second one.
		 */
		public Builder addLinks(SerenityRelationEnum k, URI v) {
			links.put(k, v);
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

		public Builder trash(Boolean trash) {
			this.trash = trash;
			return this;
		}

		public Builder arch(ArchType arch) {
			this.arch = arch;
			return this;
		}

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder os(OsType os) {
			this.os = os;
			return this;
		}

		public Builder size(Integer size) {
			this.size = size;
			return this;
		}

		public Builder version(String version) {
			this.version = version;
			return this;
		}

		/**
		 * Clears every existing link before adding the given ones; duplicate relations in the
		 * collection keep the last href seen. A null argument throws NullPointerException before
		 * the clear, so the current links survive.
		 */
		public Builder links(Collection<SerenityLink> links) {
			Preconditions.checkNotNull(links);
			this.links.clear();
			links.forEach(link-> {
				this.links.put(link.getRel(), link.getHref());
			});
			return this;
		}

		/**
		 * ImmutableMap.copyOf snapshots links and limits and throws NullPointerException on any
		 * null key or value; embedded is handed over as the builder's map.
		 */
		public ExportPlayer build() {
			return new ExportPlayer(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, arch, id, os, size, version);
		}
	}

	/**
	 * Requires superclass equality and equal values for all five own fields; size is compared with
	 * Integer.equals, so equal numbers match even when they are distinct boxed objects.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ExportPlayer)) {
			return false;
		}
		final ExportPlayer that = (ExportPlayer) obj;
		return super.equals(that) && Objects.equal(this.arch, that.arch) && Objects.equal(this.id, that.id) && Objects.equal(this.os, that.os) && Objects.equal(this.size, that.size) && Objects.equal(this.version, that.version);
	}

	@Override
	public int hashCode() {
		// Combines the superclass hash with all five own fields, keeping equal players on equal
		// hash codes.
		return Objects.hashCode(super.hashCode(), arch, id, os, size, version);
	}

	@Override
	public String toString() {
		// Own fields come first, then the superclass description; omitNullValues would hide nulls,
		// but a built player has none among its own fields.
		return MoreObjects.toStringHelper(ExportPlayer.class)
			.add("arch", arch)
			.add("id", id)
			.add("os", os)
			.add("size", size)
			.add("version", version)
			.add("super", super.toString())
			.omitNullValues()
			.toString();
	}

	public static Builder builder() {
		return new Builder();
	}
	/**
	 * Shortcut for the copy constructor; the argument must not be null, because its getters are
	 * called immediately.
	 */
	public static Builder builder(ExportPlayer copy) {
		return new Builder(copy);
	}
}
