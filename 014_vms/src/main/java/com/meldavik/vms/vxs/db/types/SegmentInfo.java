package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

/**
 * A segment row. The constructor requires dataSource, files, codecType, trackId, startTime and
 * mediaSource to be non-null, but the setters do not re-check this, so a setter can clear a
 * required field after construction.
 */
@Entity
@Table(name="segment")
public class SegmentInfo extends EntityBase {

	/**
	 * allocationSize 1 makes each new segment take its id straight from the database sequence, one
	 * value per insert.
	 */
	@SequenceGenerator(name = "segment_segment_id_seq", sequenceName = "segment_segment_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "segment_segment_id_seq")
    @Id
	@Column(name="segment_id")
	private Long segmentId;
	/**
	 * Query metadata for each persisted property. The name must match the Java field name, and the
	 * optional flag matches which constructor arguments may be null and which getters return
	 * Optional.
	 */
	public enum Field implements DbField<SegmentInfo> {
	
			SEGMENT_ID("segmentId", Long.class, true, SegmentInfo::getSegmentId)			,
	
			DATASOURCE("dataSource", DataSourceInfo.class, false, SegmentInfo::getDataSource)			,
	
			/**
			 * FILES is the only field that names a join type and a back-reference, the SEGMENT
			 * field of FileInfo, so it can be followed to the file rows.
			 */
			FILES("files", List.class, false, SegmentInfo::getFiles, FileInfo.class, FileInfo.Field.SEGMENT),
	
			FMTP("fmtp", String.class, true, SegmentInfo::getFmtp)			,
	
			CODEC_TYPE("codecType", String.class, false, SegmentInfo::getCodecType)			,
	
			TRACK("trackId", Integer.class, false, SegmentInfo::getTrackId)			,
	
			START_TIME("startTime", DateTime.class, false, SegmentInfo::getStartTime)			,
	
			END_TIME("endTime", DateTime.class, true, SegmentInfo::getEndTime)			,
	
			MEDIA_SRC("mediaSource", MediaSourceEnum.class, false, SegmentInfo::getMediaSource)			,
	
			RESOLUTION_X("xDimension", Integer.class, true, SegmentInfo::getXDimension)			,
	
			RESOLUTION_Y("yDimension", Integer.class, true, SegmentInfo::getYDimension)			,
	
			FRAMERATE("framerate", Double.class, true, SegmentInfo::getFramerate)			;
		
			private final String name;
			private final Class<?> type;
			private final Function<SegmentInfo, Object> accessor;
			private final boolean optional;
		
			private Class<EntityBase> joinType;
			private DbField<EntityBase> backRef;
			
			/**
			 * The casts only widen the generic types for storage. Nothing is checked at runtime,
			 * so a joinType/backRef pair that does not match fails only where it is used.
			 */
			@SuppressWarnings("unchecked")
			Field(final String name, final Class<?> type, final boolean optional, final Function<SegmentInfo, Object> accessor, 
				final Class<? extends EntityBase> joinType, final DbField<? extends EntityBase> backRef) {
				this.name = name;
				this.type = type;
				this.optional = optional;
				this.accessor = accessor;
				this.joinType = (Class<EntityBase>) joinType;
				this.backRef = (DbField<EntityBase>) backRef;
			}
			
			/**
			 * The join type and back-reference stay null here, so getJoinType and getBackRef
			 * return empty for every field except FILES.
			 */
			Field(final String name, final Class<?> type, final boolean optional, final Function<SegmentInfo, Object> accessor) {
				this.name = name;
				this.type = type;
				this.optional = optional;
				this.accessor = accessor;
			}	
		
			public String getName() {
				return name;
			}
		
			@Override
			public Class<?> getType() {
				return type;
			}
		
			@Override
			public boolean isOptional() {
				return optional;
			}
				
			@Override
			public Class<SegmentInfo> getEntityClass() {
				return SegmentInfo.class;
			}
			
			public Function<SegmentInfo, Object> getAccessor() {
				return accessor;
			}
	
			@Override 
			public Optional<Class<EntityBase>> getJoinType() {
				return Optional.ofNullable(joinType);
			}
			
			@Override
			public Optional<DbField<EntityBase>> getBackRef() {
				return Optional.ofNullable(backRef);
			}	
		}

	@JoinColumn(name="data_source_id")
	@ManyToOne(fetch=FetchType.EAGER)
	private DataSourceInfo dataSource;

	/**
	 * The join column is segment_id on the file rows. The list is lazy, so reading it outside an
	 * open persistence context may fail.
	 */
	@JoinColumn(name="segment_id")
	@OneToMany(fetch=FetchType.LAZY)
	private List<FileInfo> files;
	
	private String fmtp;

	@Column(name="codec_type")
	private String codecType;

	@Column(name="track")
	private Integer trackId;

	@Column(name="start_time")
	@Convert(converter=DateTimeConverter.class)
	private org.joda.time.DateTime startTime;

	@Column(name="end_time")
	@Convert(converter=DateTimeConverter.class)
	private org.joda.time.DateTime endTime;

	@Enumerated(EnumType.STRING)
	@Column(name="media_src")
	private MediaSourceEnum mediaSource;

	@Column(name="resolution_x")
	private Integer xDimension;

	@Column(name="resolution_y")
	private Integer yDimension;

	private Double framerate;

	protected SegmentInfo() {
	}
		/**
		 * segmentId is left unchecked because a new segment has no id until the sequence assigns
		 * one. files is stored as given and not copied, so it must be mutable for addFiles,
		 * removeFiles and clearFiles to work.
		 */
		public SegmentInfo(final Long segmentId, final DataSourceInfo dataSource, final List<FileInfo> files, final String fmtp, final String codecType, final Integer trackId, final org.joda.time.DateTime startTime, final org.joda.time.DateTime endTime, final MediaSourceEnum mediaSource, final Integer xDimension, final Integer yDimension, final Double framerate) {
		this.segmentId = segmentId;
		Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
		this.dataSource = dataSource;
		Preconditions.checkNotNull(files, "files (List<FileInfo>) is a required field");
		this.files = files;
		this.fmtp = fmtp;
		Preconditions.checkNotNull(codecType, "codecType (String) is a required field");
		this.codecType = codecType;
		Preconditions.checkNotNull(trackId, "trackId (Integer) is a required field");
		this.trackId = trackId;
		Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
		this.startTime = startTime;
		this.endTime = endTime;
		Preconditions.checkNotNull(mediaSource, "mediaSource (MediaSourceEnum) is a required field");
		this.mediaSource = mediaSource;
		this.xDimension = xDimension;
		this.yDimension = yDimension;
		this.framerate = framerate;
	}	

	
	public Optional<Long> getSegmentId() {
		return Optional.ofNullable(segmentId);
	}
	
	public DataSourceInfo getDataSource() {
		return dataSource;
	}
	/**
	 * This is a read-only view over the live list. Changes go through addFiles, removeFiles and
	 * clearFiles, and they show up in views handed out earlier.
	 */
	public List<FileInfo> getFiles() {
		return Collections.unmodifiableList(files);
	}
	public Optional<String> getFmtp() {
		return Optional.ofNullable(fmtp);
	}
	public String getCodecType() {
		return codecType;
	}
	public Integer getTrackId() {
		return trackId;
	}
	public org.joda.time.DateTime getStartTime() {
		return startTime;
	}
	public Optional<org.joda.time.DateTime> getEndTime() {
		return Optional.ofNullable(endTime);
	}
	public MediaSourceEnum getMediaSource() {
		return mediaSource;
	}
	public Optional<Integer> getXDimension() {
		return Optional.ofNullable(xDimension);
	}
	public Optional<Integer> getYDimension() {
		return Optional.ofNullable(yDimension);
	}
	public Optional<Double> getFramerate() {
		return Optional.ofNullable(framerate);
	}
	
	public SegmentInfo setSegmentId (Long segmentId) {
		this.segmentId = segmentId;
		return this;
	}
	public SegmentInfo setDataSource (DataSourceInfo dataSource) {
		this.dataSource = dataSource;
		return this;
	}
	public SegmentInfo addFiles (FileInfo files) {
		this.files.add(files) ;
		return this;
	}
	public SegmentInfo addFiles (Collection<FileInfo> files) {
		this.files.addAll(files) ;
		return this;
	}
	public SegmentInfo removeFiles (FileInfo files) {
		this.files.remove(files) ;
		return this;
	}
	public SegmentInfo clearFiles() {
		files.clear();
		return this;
	}
	public SegmentInfo setFmtp (String fmtp) {
		this.fmtp = fmtp;
		return this;
	}
	public SegmentInfo setCodecType (String codecType) {
		this.codecType = codecType;
		return this;
	}
	public SegmentInfo setTrackId (Integer trackId) {
		this.trackId = trackId;
		return this;
	}
	public SegmentInfo setStartTime (org.joda.time.DateTime startTime) {
		this.startTime = startTime;
		return this;
	}
	public SegmentInfo setEndTime (org.joda.time.DateTime endTime) {
		this.endTime = endTime;
		return this;
	}
	public SegmentInfo setMediaSource (MediaSourceEnum mediaSource) {
		this.mediaSource = mediaSource;
		return this;
	}
	public SegmentInfo setXDimension (Integer xDimension) {
		this.xDimension = xDimension;
		return this;
	}
	public SegmentInfo setYDimension (Integer yDimension) {
		this.yDimension = yDimension;
		return this;
	}
	public SegmentInfo setFramerate (Double framerate) {
		this.framerate = framerate;
		return this;
	}


	/**
	 * Defaults that let build() succeed with few calls are trackId 1, mediaSource PRIMARY and
	 * startTime taken when the Builder is created, not when build() runs. dataSource and codecType
	 * have no default, so build() throws NullPointerException unless both are set.
	 */
	public static class Builder {
		private Long segmentId;
		private DataSourceInfo dataSource;
		private List<FileInfo> files = new ArrayList<>();
		private String fmtp;
		private String codecType;
		private Integer trackId = 1;
		private org.joda.time.DateTime startTime = org.joda.time.DateTime.now();
		private org.joda.time.DateTime endTime;
		private MediaSourceEnum mediaSource = MediaSourceEnum.PRIMARY;
		private Integer xDimension;
		private Integer yDimension;
		private Double framerate;

		public Builder () {
		}

		/**
		 * The files are copied into this builder's own list, so later edits here do not change the
		 * original's list. The DataSourceInfo and DateTime references are shared with the
		 * original.
		 */
		public Builder (final SegmentInfo original) {
			this.segmentId = original.getSegmentId().orElse(null);
			this.dataSource = original.getDataSource();
			this.addFiles(original.getFiles());
			this.fmtp = original.getFmtp().orElse(null);
			this.codecType = original.getCodecType();
			this.trackId = original.getTrackId();
			this.startTime = original.getStartTime();
			this.endTime = original.getEndTime().orElse(null);
			this.mediaSource = original.getMediaSource();
			this.xDimension = original.getXDimension().orElse(null);
			this.yDimension = original.getYDimension().orElse(null);
			this.framerate = original.getFramerate().orElse(null);
		}

		public Builder segmentId (Long segmentId) {
			this.segmentId = segmentId;
			return this;
		}
		public Builder dataSource (DataSourceInfo dataSource) {
			this.dataSource = dataSource;
			return this;
		}
		public Builder addFiles (FileInfo files) {
			this.files.add(files) ;
			return this;
		}
		public Builder addFiles (Collection<FileInfo> files) {
			this.files.addAll(files) ;
			return this;
		}
		public Builder removeFiles (FileInfo files) {
			this.files.remove(files) ;
			return this;
		}
		public Builder clearFiles() {
			files.clear();
			return this;
		}
		public Builder fmtp (String fmtp) {
			this.fmtp = fmtp;
			return this;
		}
		public Builder codecType (String codecType) {
			this.codecType = codecType;
			return this;
		}
		public Builder trackId (Integer trackId) {
			this.trackId = trackId;
			return this;
		}
		public Builder startTime (org.joda.time.DateTime startTime) {
			this.startTime = startTime;
			return this;
		}
		public Builder endTime (org.joda.time.DateTime endTime) {
			this.endTime = endTime;
			return this;
		}
		public Builder mediaSource (MediaSourceEnum mediaSource) {
			this.mediaSource = mediaSource;
			return this;
		}
		public Builder xDimension (Integer xDimension) {
			this.xDimension = xDimension;
			return this;
		}
		public Builder yDimension (Integer yDimension) {
			this.yDimension = yDimension;
			return this;
		}
		public Builder framerate (Double framerate) {
			this.framerate = framerate;
			return this;
		}

		/**
		 * The builder's own files list is passed in and kept by the new segment. Files added or
		 * removed through this builder after build() therefore also change that segment.
		 */
		public SegmentInfo build() {
			return new SegmentInfo(
				segmentId,
				dataSource,
				files,
				fmtp,
				codecType,
				trackId,
				startTime,
				endTime,
				mediaSource,
				xDimension,
				yDimension,
				framerate
				);
		}
	}

	/**
	 * files is left out, so two segments that differ only in their files compare equal. An unsaved
	 * segment has a null segmentId and is compared on its other fields.
	 */
	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		// instanceof, not getClass, so instances of subclasses can compare equal to a SegmentInfo
		// with the same values.
		if (!(other instanceof SegmentInfo)) {
			return false;
		}

		final SegmentInfo that = (SegmentInfo) other;
		return 
			Objects.equal(segmentId, that.segmentId) && 
			Objects.equal(dataSource, that.dataSource) && 
			Objects.equal(fmtp, that.fmtp) && 
			Objects.equal(codecType, that.codecType) && 
			Objects.equal(trackId, that.trackId) && 
			Objects.equal(startTime, that.startTime) && 
			Objects.equal(endTime, that.endTime) && 
			Objects.equal(mediaSource, that.mediaSource) && 
			Objects.equal(xDimension, that.xDimension) && 
			Objects.equal(yDimension, that.yDimension) && 
			Objects.equal(framerate, that.framerate);
	}

	/**
	 * This uses the same fields as equals, files excluded. Changing a field changes the hash, so a
	 * segment should not be modified while it sits in a hash-based collection.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(
			segmentId,
			dataSource,
			fmtp,
			codecType,
			trackId,
			startTime,
			endTime,
			mediaSource,
			xDimension,
			yDimension,
			framerate
			);
	}

	@Override
	public String toString() {
		// Null fields are dropped from the output and files is never printed. For example, a
		// segment with no endTime or resolution shows only the fields that are set.
		return MoreObjects.toStringHelper(SegmentInfo.class)
			.add("segmentId", segmentId)
			.add("dataSource", dataSource)
			.add("fmtp", fmtp)
			.add("codecType", codecType)
			.add("trackId", trackId)
			.add("startTime", startTime)
			.add("endTime", endTime)
			.add("mediaSource", mediaSource)
			.add("xDimension", xDimension)
			.add("yDimension", yDimension)
			.add("framerate", framerate)
			.omitNullValues()
			.toString();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(final SegmentInfo copy) {
		return new Builder(copy);
	}

	/**
	 * The cast from the SEGMENT_ID field's Operation type to Operation<SegmentInfo> is unchecked.
	 * A segment that has not been saved yet yields an equality test against a null id.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public Operation<SegmentInfo> identity() {
		return (Operation) SegmentInfo.Field.SEGMENT_ID.isEqualTo(segmentId);
	}	
}
