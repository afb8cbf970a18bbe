/*
 * Maps one row of the data_storage_bookmark table, tying a BookmarkInfo (parent) to a
 * DataStorageInfo and recording the string id that storage uses for it. Both links are lazy, and
 * equals, hashCode and toString read only the generated key and that string id, so they never
 * touch the linked entities. Objects are built through the null-checked constructor or Builder,
 * then changed through setters that pass each change to the inherited modified. The Field enum
 * exposes each property with its type, flags and getter and setter lambdas, and identity() turns
 * the key into an equality test. shadow() keeps only the string id, and merge copies over only
 * that string id, optionally limited to a chosen set of fields.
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
@Table(name = "data_storage_bookmark")
@BatchSize(size = 555)
public class DataStorageBookmarkInfo extends EntityBase
{
	/**
	 * allocationSize 1 draws one sequence value per insert; until then the key is null, so the
	 * constructor and Builder accept a null id.
	 */
	@Id
	@SequenceGenerator(name = "data_storage_bookmark_data_storage_bookmark_id_seq", sequenceName = "data_storage_bookmark_data_storage_bookmark_id_seq" , allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_storage_bookmark_data_storage_bookmark_id_seq")
	@Column(name = "data_storage_bookmark_id")
	private Long dataStorageBookmarkId;
	/**
	 * Required by the constructor, and the only field that merge and shadow carry over.
	 */
	@Column(name = "data_storage_specific_id")
	private String dataStorageSpecificId;
	/**
	 * Lazy many-to-one on data_storage_id: Hibernate may return a proxy here that loads on first
	 * use, batch-fetching up to 555 at a time.
	 */
	@BatchSize(size = 555)
	@JoinColumn(name = "data_storage_id")
	@ManyToOne(fetch = FetchType.LAZY)
	private DataStorageInfo dataStorage;
	@BatchSize(size = 555)
	@JoinColumn(name = "bookmark_id")
	@ManyToOne(fetch = FetchType.LAZY)
	private BookmarkInfo parent;
	
	
	/**
	 * Four constants, one per persisted property; only the key is optional, and only DATA_STORAGE
	 * and PARENT are joins.
	 */
	public static enum Field implements com.meldavik.vms.db.api.DbField<DataStorageBookmarkInfo>
	{
		/**
		 * This accessor returns the Optional from getDataStorageBookmarkId, while the other three
		 * return the value itself.
		 */
		DATA_STORAGE_BOOKMARK_ID("dataStorageBookmarkId", Long.class, true, false, (p) -> p.getDataStorageBookmarkId(), (p, v) -> p.setDataStorageBookmarkId((Long)v)),
		DATA_STORAGE_SPECIFIC_ID("dataStorageSpecificId", String.class, false, false, (p) -> p.getDataStorageSpecificId(), (p, v) -> p.setDataStorageSpecificId((String)v)),
		DATA_STORAGE("dataStorage", DataStorageInfo.class, false, true, (p) -> p.getDataStorage(), (p, v) -> p.setDataStorage((DataStorageInfo)v)),
		PARENT("parent", BookmarkInfo.class, false, true, (p) -> p.getParent(), (p, v) -> p.setParent((BookmarkInfo)v));
		
		private final String name;
		private final Class<?> type;
		private final java.util.function.Function<DataStorageBookmarkInfo, Object> accessor;
		private final java.util.function.BiConsumer<DataStorageBookmarkInfo, Object> setter;
		private final boolean optional;
		private final boolean isJoin;
		
		<V> Field(String name, Class<?> type, boolean optional, boolean isJoin, java.util.function.Function<DataStorageBookmarkInfo, Object> accessor, java.util.function.BiConsumer<DataStorageBookmarkInfo, V> setter)
		{
			this.name = name;
			this.type = type;
			this.optional = optional;
			this.isJoin = isJoin;
			this.accessor = accessor;
			// Unchecked cast from the V-typed setter to one over Object; a wrong-typed value fails
			// only inside the lambda's own cast, with ClassCastException.
			this.setter = (java.util.function.BiConsumer<DataStorageBookmarkInfo, Object>)setter;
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
		public Class<DataStorageBookmarkInfo> getEntityClass()
		{
			return DataStorageBookmarkInfo.class;
		}
		public java.util.function.Function<DataStorageBookmarkInfo, Object> getAccessor()
		{
			return accessor;
		}
		@Override
		public java.util.function.BiConsumer<DataStorageBookmarkInfo, Object> getSetter()
		{
			return setter;
		}
	}
	
	/**
	 * Used by JPA and shadow(); it bypasses every null check, so all fields start as null.
	 */
	protected DataStorageBookmarkInfo()
	{
		// Do nothing
	}
	
	
	public DataStorageBookmarkInfo(
		Long dataStorageBookmarkId,
		String dataStorageSpecificId,
		DataStorageInfo dataStorage,
		BookmarkInfo parent
	)
	{
		this.dataStorageBookmarkId = dataStorageBookmarkId;
		// Storage id, storage and parent are all required; the first null among them throws
		// NullPointerException with its message.
		Preconditions.checkNotNull(dataStorageSpecificId, "dataStorageSpecificId (String) is a required field");
		this.dataStorageSpecificId = dataStorageSpecificId;
		Preconditions.checkNotNull(dataStorage, "dataStorage (DataStorageInfo) is a required field");
		this.dataStorage = dataStorage;
		Preconditions.checkNotNull(parent, "parent (BookmarkInfo) is a required field");
		this.parent = parent;
	}
	
	
	/**
	 * An unsaved bookmark has no key, so this returns an empty Optional.
	 */
	public java.util.Optional<Long> getDataStorageBookmarkId()
	{
		return java.util.Optional.ofNullable(dataStorageBookmarkId);
	}
	
	
	public String getDataStorageSpecificId()
	{
		return dataStorageSpecificId;
	}
	
	
	public DataStorageInfo getDataStorage()
	{
		return dataStorage;
	}
	
	
	public BookmarkInfo getParent()
	{
		return parent;
	}
	
	
	/**
	 * Each setter reports the old value, the new value and its Field to the inherited modified
	 * before assigning, and returns this; none of them rejects null.
	 */
	public DataStorageBookmarkInfo setDataStorageBookmarkId(Long dataStorageBookmarkId)
	{
		modified(this.dataStorageBookmarkId, dataStorageBookmarkId, Field.DATA_STORAGE_BOOKMARK_ID);
		this.dataStorageBookmarkId = dataStorageBookmarkId;
		return this;
	}
	
	
	public DataStorageBookmarkInfo setDataStorageSpecificId(String dataStorageSpecificId)
	{
		modified(this.dataStorageSpecificId, dataStorageSpecificId, Field.DATA_STORAGE_SPECIFIC_ID);
		this.dataStorageSpecificId = dataStorageSpecificId;
		return this;
	}
	
	
	public DataStorageBookmarkInfo setDataStorage(DataStorageInfo dataStorage)
	{
		modified(this.dataStorage, dataStorage, Field.DATA_STORAGE);
		this.dataStorage = dataStorage;
		return this;
	}
	
	
	public DataStorageBookmarkInfo setParent(BookmarkInfo parent)
	{
		modified(this.parent, parent, Field.PARENT);
		this.parent = parent;
		return this;
	}
	
	
	public static class Builder
	{
		private Long dataStorageBookmarkId;
		private String dataStorageSpecificId;
		private DataStorageInfo dataStorage;
		private BookmarkInfo parent;
		
		
		public Builder()
		{
		}
		
		/**
		 * Copies references from original, including the possibly lazy storage and parent objects;
		 * an unsaved original gives a null key.
		 */
		public Builder(DataStorageBookmarkInfo original)
		{
			this.dataStorageBookmarkId = original.getDataStorageBookmarkId().orElse(null);
			this.dataStorageSpecificId = original.getDataStorageSpecificId();
			this.dataStorage = original.getDataStorage();
			this.parent = original.getParent();
		}
		
		public Builder dataStorageBookmarkId(Long dataStorageBookmarkId)
		{
			this.dataStorageBookmarkId = dataStorageBookmarkId;
			return this;
		}
		
		public Builder dataStorageSpecificId(String dataStorageSpecificId)
		{
			this.dataStorageSpecificId = dataStorageSpecificId;
			return this;
		}
		
		public Builder dataStorage(DataStorageInfo dataStorage)
		{
			this.dataStorage = dataStorage;
			return this;
		}
		
		public Builder parent(BookmarkInfo parent)
		{
			this.parent = parent;
			return this;
		}
		
		/**
		 * Runs the checked constructor, so a missing storage id, storage or parent throws
		 * NullPointerException here.
		 */
		public DataStorageBookmarkInfo build()
		{
			return new DataStorageBookmarkInfo(
				this.dataStorageBookmarkId,
				this.dataStorageSpecificId,
				this.dataStorage,
				this.parent
			);
		}
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (this == other) {
			return true;
		}
		if (!(other instanceof DataStorageBookmarkInfo))
		{
			return false;
		}
		DataStorageBookmarkInfo that = (DataStorageBookmarkInfo)other;
		// Only the key and the storage-specific id count, matching hashCode: two unsaved instances
		// with the same storage-specific id are equal even if their storages or parents differ.
		return Objects.equal(this.dataStorageBookmarkId, that.dataStorageBookmarkId)&& 
		Objects.equal(this.dataStorageSpecificId, that.dataStorageSpecificId);
	}
	
	@Override
	public int hashCode()
	{
		return Objects.hashCode(dataStorageBookmarkId, dataStorageSpecificId);
	}
	
	@Override
	public String toString()
	{
		// The lazy storage and parent are left out, so printing never loads them; a null key is
		// dropped by omitNullValues.
		return MoreObjects.toStringHelper(DataStorageBookmarkInfo.class)
		.add("dataStorageBookmarkId", this.dataStorageBookmarkId)
		.add("dataStorageSpecificId", this.dataStorageSpecificId)
		.omitNullValues()
		.toString();
	}
	
	public static Builder builder()
	{
		return new Builder();
	}
	
	public static Builder builder(DataStorageBookmarkInfo copy)
	{
		return new Builder(copy);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public com.meldavik.vms.util.expressions.Operation<DataStorageBookmarkInfo> identity()
	{
		// Equality test on the key column built through the Field constant; the raw cast adapts
		// the result to Operation<DataStorageBookmarkInfo>.
		return (com.meldavik.vms.util.expressions.Operation)DataStorageBookmarkInfo.Field.DATA_STORAGE_BOOKMARK_ID.isEqualTo(
			this.dataStorageBookmarkId
			);
	}
	
	@Override
	public DataStorageBookmarkInfo shadow()
	{
		// The shadow keeps only the storage-specific id; the key and both links are null.
		DataStorageBookmarkInfo shadow = new DataStorageBookmarkInfo();
		shadow.dataStorageBookmarkId = null;
		shadow.dataStorageSpecificId = this.dataStorageSpecificId;
		shadow.dataStorage = null;
		shadow.parent = null;
		return shadow;
	}
	
	@Override
	public DataStorageBookmarkInfo merge(EntityBase that)
	{
		// Fails with IllegalArgumentException for null or any other entity type.
		com.google.common.base.Preconditions.checkArgument(that instanceof DataStorageBookmarkInfo);
		return merge((DataStorageBookmarkInfo)that);
	}
	
	public DataStorageBookmarkInfo merge(final DataStorageBookmarkInfo that)
	{
		// Passes every Field, so the effect is the same as merging just DATA_STORAGE_SPECIFIC_ID.
		return merge(that, java.util.EnumSet.allOf(Field.class));
	}
	
	public DataStorageBookmarkInfo merge(final DataStorageBookmarkInfo that, java.util.Set<Field> fieldsToMerge)
	{
		// Only dataStorageSpecificId is merged; the id and the joined entities stay as they are.
		if (fieldsToMerge.contains(Field.DATA_STORAGE_SPECIFIC_ID))
		{
			// Goes through the setter so modified sees the change, and a null incoming id is
			// copied as is; with a set that lacks this field, such as an empty EnumSet, this is
			// returned unchanged.
			this.setDataStorageSpecificId(that.dataStorageSpecificId);
		}
		return this;
	}
	
}
