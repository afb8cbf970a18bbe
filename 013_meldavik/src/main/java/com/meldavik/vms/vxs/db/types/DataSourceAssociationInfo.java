/*
 * Maps one row of the data_source_association table as a JPA entity that links two DataSourceInfo
 * rows, an owner held in video and a target, both loaded eagerly. Instances are made through the
 * null-checked constructor, usually via Builder. They are later changed through setters that pass
 * each change to the inherited modified before storing it. The Field enum describes each property
 * by name, type, optional and join flags, and lambdas over its getter and setter, for code that
 * works through the DbField interface; identity() uses its id constant to build a test on the key.
 * shadow() gives an empty copy, and merge() copies another instance's two links onto this one.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.EntityBase;

import javax.persistence.Column;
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

@Entity
@Table(name = "data_source_association")
@BatchSize(size = 555)
public class DataSourceAssociationInfo extends EntityBase
{
	/**
	 * allocationSize 1 makes each insert take exactly one value from the named sequence; until
	 * then the key is null, which is why the constructor and Builder accept a null id.
	 */
	@Id
	@SequenceGenerator(name = "data_source_association_data_source_association_id_seq", sequenceName = "data_source_association_data_source_association_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_source_association_data_source_association_id_seq")
	@Column(name = "data_source_association_id")
	private Long dataSourceAssociationId;
	/**
	 * Eager many-to-one on owner_data_source_id: the owner data source is loaded together with the
	 * association row, and Hibernate batch-fetches up to 555 at a time.
	 */
	@BatchSize(size = 555)
	@JoinColumn(name = "owner_data_source_id")
	@ManyToOne(fetch = FetchType.EAGER)
	private DataSourceInfo video;
	@BatchSize(size = 555)
	@JoinColumn(name = "target_data_source_id")
	@ManyToOne(fetch = FetchType.EAGER)
	private DataSourceInfo target;
	
	
	/**
	 * Each constant carries the property name, its Java type, an optional flag that is true only
	 * for the generated key, a join flag that is true for the two DataSourceInfo links, and
	 * lambdas calling the matching getter and setter.
	 */
	public static enum Field implements com.meldavik.vms.db.api.DbField<DataSourceAssociationInfo>
	{
		/**
		 * This accessor returns the Optional from getDataSourceAssociationId, not the raw Long,
		 * while the other two accessors return the value itself.
		 */
		DATA_SOURCE_ASSOCIATION_ID("dataSourceAssociationId", Long.class, true, false, (p) -> p.getDataSourceAssociationId(), (p, v) -> p.setDataSourceAssociationId((Long)v)),
		VIDEO("video", DataSourceInfo.class, false, true, (p) -> p.getVideo(), (p, v) -> p.setVideo((DataSourceInfo)v)),
		TARGET("target", DataSourceInfo.class, false, true, (p) -> p.getTarget(), (p, v) -> p.setTarget((DataSourceInfo)v));
		
		private final String name;
		private final Class<?> type;
		private final java.util.function.Function<DataSourceAssociationInfo, Object> accessor;
		private final java.util.function.BiConsumer<DataSourceAssociationInfo, Object> setter;
		private final boolean optional;
		private final boolean isJoin;
		
		<V> Field(String name, Class<?> type, boolean optional, boolean isJoin, java.util.function.Function<DataSourceAssociationInfo, Object> accessor, java.util.function.BiConsumer<DataSourceAssociationInfo, V> setter)
		{
			this.name = name;
			this.type = type;
			this.optional = optional;
			this.isJoin = isJoin;
			this.accessor = accessor;
			// The setter typed on V is stored as a BiConsumer over Object by an unchecked cast, so
			// a value of the wrong type fails only when the lambda's own cast runs, with
			// ClassCastException.
			this.setter = (java.util.function.BiConsumer<DataSourceAssociationInfo, Object>)setter;
		}
		@Override
		public String getName()
		{
			return name;
		}
		@Override
		public Class<?> getType()
		{
			return type;
		}
		@Override
		public boolean isOptional()
		{
			return optional;
		}
		@Override
		public boolean isJoin()
		{
			return isJoin;
		}
		@Override
		public Class<DataSourceAssociationInfo> getEntityClass()
		{
			return DataSourceAssociationInfo.class;
		}
		public java.util.function.Function<DataSourceAssociationInfo, Object> getAccessor()
		{
			return accessor;
		}
		@Override
		public java.util.function.BiConsumer<DataSourceAssociationInfo, Object> getSetter()
		{
			return setter;
		}
	}
	
	/**
	 * Used by JPA and by shadow(); it skips the null checks, so every field starts as null.
	 */
	protected DataSourceAssociationInfo()
	{
		// Do nothing
	}
	
	
	public DataSourceAssociationInfo(
		Long dataSourceAssociationId,
		DataSourceInfo video,
		DataSourceInfo target
	)
	{
		this.dataSourceAssociationId = dataSourceAssociationId;
		// A null video or target throws NullPointerException with this message before the object
		// is usable.
		Preconditions.checkNotNull(video, "video (DataSourceInfo) is a required field");
		this.video = video;
		Preconditions.checkNotNull(target, "target (DataSourceInfo) is a required field");
		this.target = target;
	}
	
	
	/**
	 * Wraps the key so callers get an empty Optional for an entity that has not been saved yet.
	 */
	public java.util.Optional<Long> getDataSourceAssociationId()
	{
		return java.util.Optional.ofNullable(dataSourceAssociationId);
	}
	
	
	public DataSourceInfo getVideo()
	{
		return video;
	}
	
	
	public DataSourceInfo getTarget()
	{
		return target;
	}
	
	
	/**
	 * Each setter hands the old value, the new value and its Field to the inherited modified
	 * before assigning, then returns this for chaining; unlike the constructor, it accepts null.
	 */
	public DataSourceAssociationInfo setDataSourceAssociationId(Long dataSourceAssociationId)
	{
		modified(this.dataSourceAssociationId, dataSourceAssociationId, Field.DATA_SOURCE_ASSOCIATION_ID);
		this.dataSourceAssociationId = dataSourceAssociationId;
		return this;
	}
	
	
	public DataSourceAssociationInfo setVideo(DataSourceInfo video)
	{
		modified(this.video, video, Field.VIDEO);
		this.video = video;
		return this;
	}
	
	
	public DataSourceAssociationInfo setTarget(DataSourceInfo target)
	{
		modified(this.target, target, Field.TARGET);
		this.target = target;
		return this;
	}
	
	
	public static class Builder
	{
		private Long dataSourceAssociationId;
		private DataSourceInfo video;
		private DataSourceInfo target;
		
		
		public Builder()
		{
		}
		
		public Builder(DataSourceAssociationInfo original)
		{
			// Copies references, so the builder shares the original's DataSourceInfo objects; an
			// unsaved original gives a null id here.
			this.dataSourceAssociationId = original.getDataSourceAssociationId().orElse(null);
			this.video = original.getVideo();
			this.target = original.getTarget();
		}
		
		public Builder dataSourceAssociationId(Long dataSourceAssociationId)
		{
			this.dataSourceAssociationId = dataSourceAssociationId;
			return this;
		}
		
		public Builder video(DataSourceInfo video)
		{
			this.video = video;
			return this;
		}
		
		public Builder target(DataSourceInfo target)
		{
			this.target = target;
			return this;
		}
		
		/**
		 * Goes through the checked constructor, so build() throws NullPointerException if video or
		 * target was never set.
		 */
		public DataSourceAssociationInfo build()
		{
			return new DataSourceAssociationInfo(
				this.dataSourceAssociationId,
				this.video,
				this.target
			);
		}
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (this == other) {
			return true;
		}
		if (!(other instanceof DataSourceAssociationInfo))
		{
			return false;
		}
		DataSourceAssociationInfo that = (DataSourceAssociationInfo)other;
		// Equality covers the key and both linked data sources, the same three values hashCode
		// combines; two unsaved associations with equal links therefore compare equal.
		return Objects.equal(this.dataSourceAssociationId, that.dataSourceAssociationId)&& 
		Objects.equal(this.video, that.video)&& 
		Objects.equal(this.target, that.target);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hashCode(dataSourceAssociationId, video, target);
	}
	
	@Override
	public String toString()
	{
		// omitNullValues drops null fields, so an unsaved entity prints without its key.
		return MoreObjects.toStringHelper(DataSourceAssociationInfo.class)
		.add("dataSourceAssociationId", this.dataSourceAssociationId)
		.add("video", this.video)
		.add("target", this.target)
		.omitNullValues()
		.toString();
	}
	
	public static Builder builder()
	{
		return new Builder();
	}
	
	public static Builder builder(DataSourceAssociationInfo copy)
	{
		return new Builder(copy);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public com.meldavik.vms.util.expressions.Operation<DataSourceAssociationInfo> identity()
	{
		// Builds an equality test on the key through the Field constant; the raw cast, with the
		// unchecked warning suppressed, adapts what isEqualTo returns to
		// Operation<DataSourceAssociationInfo>.
		return (com.meldavik.vms.util.expressions.Operation)DataSourceAssociationInfo.Field.DATA_SOURCE_ASSOCIATION_ID.isEqualTo(
			this.dataSourceAssociationId
			);
	}
	
	@Override
	public DataSourceAssociationInfo shadow()
	{
		// The shadow carries no data: the key and both links are null.
		DataSourceAssociationInfo shadow = new DataSourceAssociationInfo();
		shadow.dataSourceAssociationId = null;
		shadow.video = null;
		shadow.target = null;
		return shadow;
	}
	
	
	@Override
	public DataSourceAssociationInfo merge(EntityBase that)
	{
		// An argument that is not a DataSourceAssociationInfo, null included, throws
		// IllegalArgumentException here.
		Preconditions.checkArgument(that instanceof DataSourceAssociationInfo);
		return merge((DataSourceAssociationInfo)that);
	}
	
	/**
	 * Takes both data sources of that association through the setters; the key is kept.
	 */
	public DataSourceAssociationInfo merge(DataSourceAssociationInfo that)
	{
		setVideo(that.video);
		setTarget(that.target);
		return this;
	}
	
}
