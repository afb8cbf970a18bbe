/*
 * Maps one row of the export_clip table as a JPA entity: a time span on a data source, with an
 * optional audio source, playback URIs and an index, tied to a parent ExportInfo. Entities come
 * from the checking constructor, usually through Builder. Setters change them afterwards, and each
 * setter reports the change with the matching Field constant before assigning. Field describes
 * every property for generic code, pairing a name and a type with the getter and the setter.
 * identity, shadow and merge serve the EntityWithId contract: a lookup condition on the key, a
 * copy without the key or the joins, and a field-by-field copy from another clip.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.net.URI;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "export_clip")
@BatchSize(size = 555)
public class ExportClipInfo extends EntityWithId {
	/**
	 * Stays null until the entity is persisted and the sequence generator fills it, which is why
	 * the constructor accepts null here and the getter wraps it in Optional.
	 */
	@Id
	@SequenceGenerator(name = "export_clip_export_clip_id_seq", sequenceName = "export_clip_export_clip_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "export_clip_export_clip_id_seq")
	@Column(name = "export_clip_id")
	private Long exportClipId;

	/**
	 * Returns the string id, not the numeric exportClipId key that identity matches on.
	 */
	@Override
	public String getId() {
		return id;
	}

	private String id;

	@Column(name = "start_time")
	@Convert(converter = DateTimeConverter.class)
	private DateTime startTime;

	@Column(name = "end_time")
	@Convert(converter = DateTimeConverter.class)
	private DateTime endTime;

	/**
	 * The two data-source joins are fetched eagerly with the clip, while export below is lazy, so
	 * its ExportInfo is loaded only when first accessed.
	 */
	@BatchSize(size = 555)
	@JoinColumn(name = "data_source_id")
	@ManyToOne(fetch = FetchType.EAGER)
	private DataSourceInfo dataSource;

	@BatchSize(size = 555)
	@JoinColumn(name = "export_id")
	@ManyToOne(fetch = FetchType.LAZY)
	private ExportInfo export;

	@BatchSize(size = 555)
	@JoinColumn(name = "audio_data_source_id")
	@ManyToOne(fetch = FetchType.EAGER)
	private DataSourceInfo audioDataSource;

	@Column(name = "playback_uri")
	private URI playbackUri;

	@Column(name = "audio_playback_uri")
	private URI audioPlaybackUri;

	private Integer index;

	/**
	 * JPA needs this no-argument constructor to create rows. It skips every null check, so the
	 * fields stay null until the provider fills them.
	 */
	protected ExportClipInfo() {
		super();
	}

	/**
	 * id, startTime, endTime, dataSource, export, playbackUri and index are required. A null in
	 * any of them throws NullPointerException with a message naming the field, and the checks run
	 * in parameter order, so the first null one is reported. exportClipId, audioDataSource and
	 * audioPlaybackUri may be null. Values are stored as given.
	 */
	public ExportClipInfo(final Long exportClipId,
			final String id,
			final DateTime startTime,
			final DateTime endTime,
			final DataSourceInfo dataSource,
			final ExportInfo export,
			final DataSourceInfo audioDataSource,
			final URI playbackUri,
			final URI audioPlaybackUri,
			final Integer index) {
		super();
		this.exportClipId = exportClipId;

		Preconditions.checkNotNull(id, "id (String) is a required field");
		this.id = id;

		Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
		this.startTime = startTime;

		Preconditions.checkNotNull(endTime, "endTime (DateTime) is a required field");
		this.endTime = endTime;

		Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
		this.dataSource = dataSource;

		Preconditions.checkNotNull(export, "export (ExportInfo) is a required field");
		this.export = export;

		this.audioDataSource = audioDataSource;

		Preconditions.checkNotNull(playbackUri, "playbackUri (URI) is a required field");
		this.playbackUri = playbackUri;

		this.audioPlaybackUri = audioPlaybackUri;

		Preconditions.checkNotNull(index, "index (Integer) is a required field");
		this.index = index;
	}

	public Optional<Long> getExportClipId() {
		return Optional.ofNullable(exportClipId);
	}

	public DateTime getStartTime() {
		return startTime;
	}

	public DateTime getEndTime() {
		return endTime;
	}

	public DataSourceInfo getDataSource() {
		return dataSource;
	}

	public ExportInfo getExport() {
		return export;
	}

	/**
	 * Besides the key, only the two audio properties may be null, so only these three getters wrap
	 * their value in Optional; the others return the raw value.
	 */
	public Optional<DataSourceInfo> getAudioDataSource() {
		return Optional.ofNullable(audioDataSource);
	}

	public URI getPlaybackUri() {
		return playbackUri;
	}

	public Optional<URI> getAudioPlaybackUri() {
		return Optional.ofNullable(audioPlaybackUri);
	}

	public Integer getIndex() {
		return index;
	}

	/**
	 * Every setter follows this pattern: it passes the old value, the new value and the Field to
	 * the inherited modified method before assigning, so the old value is still in the field at
	 * that call. Setters do not repeat the constructor's null checks, so a required property can
	 * be set to null here.
	 */
	public ExportClipInfo setExportClipId(final Long exportClipId) {
		modified(this.exportClipId, exportClipId, ExportClipInfo.Field.EXPORT_CLIP_ID);
		this.exportClipId = exportClipId;
		return this;
	}

	@Override
	public ExportClipInfo setId(final String id) {
		modified(this.id, id, ExportClipInfo.Field.ID);
		this.id = id;
		return this;
	}

	public ExportClipInfo setStartTime(final DateTime startTime) {
		modified(this.startTime, startTime, ExportClipInfo.Field.START_TIME);
		this.startTime = startTime;
		return this;
	}

	public ExportClipInfo setEndTime(final DateTime endTime) {
		modified(this.endTime, endTime, ExportClipInfo.Field.END_TIME);
		this.endTime = endTime;
		return this;
	}

	public ExportClipInfo setDataSource(final DataSourceInfo dataSource) {
		modified(this.dataSource, dataSource, ExportClipInfo.Field.DATA_SOURCE);
		this.dataSource = dataSource;
		return this;
	}

	public ExportClipInfo setExport(final ExportInfo export) {
		modified(this.export, export, ExportClipInfo.Field.EXPORT);
		this.export = export;
		return this;
	}

	public ExportClipInfo setAudioDataSource(final DataSourceInfo audioDataSource) {
		modified(this.audioDataSource, audioDataSource, ExportClipInfo.Field.AUDIO_DATA_SOURCE);
		this.audioDataSource = audioDataSource;
		return this;
	}

	public ExportClipInfo setPlaybackUri(final URI playbackUri) {
		modified(this.playbackUri, playbackUri, ExportClipInfo.Field.PLAYBACK_URI);
		this.playbackUri = playbackUri;
		return this;
	}

	public ExportClipInfo setAudioPlaybackUri(final URI audioPlaybackUri) {
		modified(this.audioPlaybackUri, audioPlaybackUri, ExportClipInfo.Field.AUDIO_PLAYBACK_URI);
		this.audioPlaybackUri = audioPlaybackUri;
		return this;
	}

	public ExportClipInfo setIndex(final Integer index) {
		modified(this.index, index, ExportClipInfo.Field.INDEX);
		this.index = index;
		return this;
	}

	/**
	 * Holds values in mutable fields with no checks. All validation happens in build, through the
	 * constructor, so a missing required value surfaces only at build time as a
	 * NullPointerException.
	 */
	public static class Builder {
		private Long exportClipId;
		private String id;
		private DateTime startTime;
		private DateTime endTime;
		private DataSourceInfo dataSource;
		private ExportInfo export;
		private DataSourceInfo audioDataSource;
		private URI playbackUri;
		private URI audioPlaybackUri;
		/**
		 * Defaults to 0, so a clip built without calling index() passes the index null check. No
		 * other required field has a default; for example, setting only id, the two times,
		 * dataSource, export and playbackUri builds a clip with index 0.
		 */
		private Integer index = 0;

		public Builder() {
		}

		/**
		 * Copies every value from original, unwrapping the three Optional getters back to null, so
		 * build() yields an entity equal to the original, key included. The referenced objects are
		 * shared with the original, not copied.
		 */
		public Builder(final ExportClipInfo original) {
			this.exportClipId = original.getExportClipId().orElse(null);
			this.id = original.getId();
			this.startTime = original.getStartTime();
			this.endTime = original.getEndTime();
			this.dataSource = original.getDataSource();
			this.export = original.getExport();
			this.audioDataSource = original.getAudioDataSource().orElse(null);
			this.playbackUri = original.getPlaybackUri();
			this.audioPlaybackUri = original.getAudioPlaybackUri().orElse(null);
			this.index = original.getIndex();
		}

		public Builder exportClipId(final Long exportClipId) {
			this.exportClipId = exportClipId;
			return this;
		}

		public Builder id(final String id) {
			this.id = id;
			return this;
		}

		public Builder startTime(final DateTime startTime) {
			this.startTime = startTime;
			return this;
		}

		public Builder endTime(final DateTime endTime) {
			this.endTime = endTime;
			return this;
		}

		public Builder dataSource(final DataSourceInfo dataSource) {
			this.dataSource = dataSource;
			return this;
		}

		public Builder export(final ExportInfo export) {
			this.export = export;
			return this;
		}

		public Builder audioDataSource(final DataSourceInfo audioDataSource) {
			this.audioDataSource = audioDataSource;
			return this;
		}

		public Builder playbackUri(final URI playbackUri) {
			this.playbackUri = playbackUri;
			return this;
		}

		public Builder audioPlaybackUri(final URI audioPlaybackUri) {
			this.audioPlaybackUri = audioPlaybackUri;
			return this;
		}

		public Builder index(final Integer index) {
			this.index = index;
			return this;
		}

		public ExportClipInfo build() {
			return new ExportClipInfo(exportClipId, id, startTime, endTime, dataSource, export, audioDataSource, playbackUri, audioPlaybackUri, index);
		}
	}

	/**
	 * Compares the key, id, both times, both data sources, both URIs and index. export is not part
	 * of equality, so clips that differ only in their parent export are equal. hashCode uses the
	 * same fields to stay consistent with this.
	 */
	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof ExportClipInfo)) {
			return false;
		}
		final ExportClipInfo that = (ExportClipInfo) other;
		return Objects.equal(this.exportClipId, that.exportClipId) &&
				Objects.equal(this.id, that.id) &&
				Objects.equal(this.startTime, that.startTime) &&
				Objects.equal(this.endTime, that.endTime) &&
				Objects.equal(this.dataSource, that.dataSource) &&
				Objects.equal(this.audioDataSource, that.audioDataSource) &&
				Objects.equal(this.playbackUri, that.playbackUri) &&
				Objects.equal(this.audioPlaybackUri, that.audioPlaybackUri) &&
				Objects.equal(this.index, that.index);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(exportClipId,
				id,
				startTime,
				endTime,
				dataSource,
				audioDataSource,
				playbackUri,
				audioPlaybackUri,
				index);
	}

	@Override
	public String toString() {
		// Prints the same fields that equals compares, leaving out null ones through
		// omitNullValues. export is not printed, so toString never touches that lazy association.
		return MoreObjects.toStringHelper(ExportClipInfo.class)
				.add("exportClipId", exportClipId)
				.add("id", id)
				.add("startTime", startTime)
				.add("endTime", endTime)
				.add("dataSource", dataSource)
				.add("audioDataSource", audioDataSource)
				.add("playbackUri", playbackUri)
				.add("audioPlaybackUri", audioPlaybackUri)
				.add("index", index)
				.omitNullValues()
				.toString();
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * A null copy fails with NullPointerException at the Builder's first getter call.
	 */
	public static Builder builder(ExportClipInfo copy) {
		return new Builder(copy);
	}

	/**
	 * Each constant gives the property name, its Java type, whether it is optional, whether it is
	 * a join, its getter and its setter. optional is true exactly for the three properties whose
	 * getters return Optional, so the accessor yields an Optional for those and the raw value for
	 * the rest. isJoin is true for the three ManyToOne associations.
	 */
	public enum Field implements DbField<ExportClipInfo> {

		EXPORT_CLIP_ID("exportClipId", Long.class, true, false, ExportClipInfo::getExportClipId, ExportClipInfo::setExportClipId),
		ID("id", String.class, false, false, ExportClipInfo::getId, ExportClipInfo::setId),
		START_TIME("startTime", DateTime.class, false, false, ExportClipInfo::getStartTime, ExportClipInfo::setStartTime),
		END_TIME("endTime", DateTime.class, false, false, ExportClipInfo::getEndTime, ExportClipInfo::setEndTime),
		DATA_SOURCE("dataSource", DataSourceInfo.class, false, true, ExportClipInfo::getDataSource, ExportClipInfo::setDataSource),
		EXPORT("export", ExportInfo.class, false, true, ExportClipInfo::getExport, ExportClipInfo::setExport),
		AUDIO_DATA_SOURCE("audioDataSource", DataSourceInfo.class, true, true, ExportClipInfo::getAudioDataSource, ExportClipInfo::setAudioDataSource),
		PLAYBACK_URI("playbackUri", URI.class, false, false, ExportClipInfo::getPlaybackUri, ExportClipInfo::setPlaybackUri),
		AUDIO_PLAYBACK_URI("audioPlaybackUri", URI.class, true, false, ExportClipInfo::getAudioPlaybackUri, ExportClipInfo::setAudioPlaybackUri),
		INDEX("index", Integer.class, false, false, ExportClipInfo::getIndex, ExportClipInfo::setIndex);

		private final String name;
		private final Class<?> type;
		private final Function<ExportClipInfo, Object> accessor;
		private final BiConsumer<ExportClipInfo, Object> setter;
		private final boolean optional;
		private final boolean isJoin;

		<V> Field(final String name,
				final Class<?> type,
				final boolean optional,
				final boolean isJoin,
				final Function<ExportClipInfo, Object> accessor,
				final BiConsumer<ExportClipInfo, V> setter) {
			this.name = name;
			this.type = type;
			this.optional = optional;
			this.isJoin = isJoin;

			this.accessor = accessor;
			// The type parameter V lets typed method references such as setIndex(Integer) be
			// passed in. The unchecked cast widens them to Object, so applying a setter to a value
			// of the wrong type fails with ClassCastException only when the setter is called.
			this.setter = (BiConsumer<ExportClipInfo, Object>) setter;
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
		public boolean isOptional() {
			return this.optional;
		}

		@Override
		public boolean isJoin() {
			return this.isJoin;
		}

		@Override
		public Class<ExportClipInfo> getEntityClass() {
			return ExportClipInfo.class;
		}

		public Function<ExportClipInfo, Object> getAccessor() {
			return this.accessor;
		}

		@Override
		public BiConsumer<ExportClipInfo, Object> getSetter() {
			return this.setter;
		}
	}

	/**
	 * Builds a condition that EXPORT_CLIP_ID equals this clip's key, so the row is identified by
	 * its sequence key and not by the string id.
	 */
	@Override
	public Operation<ExportClipInfo> identity() {
		return Field.EXPORT_CLIP_ID.isEqualTo(exportClipId);
	}

	@Override
	public ExportClipInfo shadow() {
		// Uses the protected constructor because the shadow has null join fields, which the public
		// constructor would reject. The key and the three joins are nulled, while id, the times,
		// the URIs and index are carried over by reference.
		ExportClipInfo shadow = new ExportClipInfo();
		shadow.exportClipId = null;
		shadow.id = this.id;
		shadow.startTime = this.startTime;
		shadow.endTime = this.endTime;
		shadow.dataSource = null;
		shadow.export = null;
		shadow.audioDataSource = null;
		shadow.playbackUri = this.playbackUri;
		shadow.audioPlaybackUri = this.audioPlaybackUri;
		shadow.index = this.index;
		return shadow;
	}

	@Override
	public ExportClipInfo merge(EntityBase that) {
		// Throws IllegalArgumentException before the cast for any other entity type, and for null,
		// since instanceof is false for null.
		Preconditions.checkArgument(that instanceof ExportClipInfo);
		return merge((ExportClipInfo) that);
	}

	public ExportClipInfo merge(ExportClipInfo that) {
		// EnumSet.allOf passes every constant, but only the six scalar properties handled below
		// are acted on.
		return merge(that, EnumSet.allOf(ExportClipInfo.Field.class));
	}

	/**
	 * Copies only the chosen scalar properties from that, each through its setter so the change is
	 * reported. EXPORT_CLIP_ID, DATA_SOURCE, EXPORT and AUDIO_DATA_SOURCE are ignored even when
	 * present; for example, {INDEX, EXPORT} copies only that.index. Values are copied without null
	 * checks, so a null in that replaces the value here.
	 */
	public ExportClipInfo merge(ExportClipInfo that, Set<Field> fieldsToMerge) {
		if (fieldsToMerge.contains(Field.ID)) {
			setId(that.id);
		}

		if (fieldsToMerge.contains(Field.START_TIME)) {
			setStartTime(that.startTime);
		}

		if (fieldsToMerge.contains(Field.END_TIME)) {
			setEndTime(that.endTime);
		}

		if (fieldsToMerge.contains(Field.PLAYBACK_URI)) {
			setPlaybackUri(that.playbackUri);
		}

		if (fieldsToMerge.contains(Field.AUDIO_PLAYBACK_URI)) {
			setAudioPlaybackUri(that.audioPlaybackUri);
		}

		if (fieldsToMerge.contains(Field.INDEX)) {
			setIndex(that.index);
		}
		// Returns this clip, not that, so calls can be chained.
		return this;
	}
}
