/*
 * Maps a failover_pool row as a JPA entity that holds two sets of DataStorageInfo. monitors is
 * owned from the DataStorageInfo side through its failoverPool reference, and subjects is linked
 * through the failover_pool_subject join table. A set can be replaced whole through its setter or
 * edited in place through the add, remove and clear methods, and each of these reports the change
 * with a Field constant before acting. Builder gathers both sets into its own HashSets and passes
 * them to the checking constructor. Field, identity, shadow and merge serve the EntityBase
 * contract, and merge copies both sets from another pool.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "failover_pool")
@BatchSize(size = 555)
public class FailoverPoolInfo extends EntityBase {
	@Id
	@SequenceGenerator(name = "failover_pool_failover_pool_id_seq", sequenceName = "failover_pool_failover_pool_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "failover_pool_failover_pool_id_seq")
	@Column(name = "failover_pool_id")
	private Long pk;

	/**
	 * mappedBy makes this the inverse side. Under JPA rules the rows are written from each
	 * DataStorageInfo's failoverPool, so adding to this set alone changes no column in the
	 * database.
	 */
	@BatchSize(size = 555)
	@OneToMany(fetch = FetchType.EAGER, mappedBy = "failoverPool")
	private Set<DataStorageInfo> monitors;

	@BatchSize(size = 555)
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "failover_pool_subject",
		joinColumns = @JoinColumn(name = "failover_pool_id"),
		inverseJoinColumns = @JoinColumn(name = "data_storage_id")
	)
	private Set<DataStorageInfo> subjects;

	/**
	 * Exists for JPA only and leaves both sets null until the provider fills them.
	 */
	protected FailoverPoolInfo() {
		super();
	}

	/**
	 * Both sets are required and kept as the same instances the caller passed, so later changes to
	 * the caller's set show up in this entity. pk may be null until the sequence assigns it.
	 */
	public FailoverPoolInfo(final Long pk,
			final Set<DataStorageInfo> monitors,
			final Set<DataStorageInfo> subjects) {
		super();
		this.pk = pk;

		Preconditions.checkNotNull(monitors, "monitors (Set<DataStorageInfo>) is a required field");
		this.monitors = monitors;

		Preconditions.checkNotNull(subjects, "subjects (Set<DataStorageInfo>) is a required field");
		this.subjects = subjects;
	}

	public Optional<Long> getPk() {
		return Optional.ofNullable(pk);
	}

	/**
	 * Returns a read-only view over the live set: callers cannot change the set through it, but it
	 * reflects later add and remove calls on this entity.
	 */
	public Set<DataStorageInfo> getMonitors() {
		return Collections.unmodifiableSet(monitors);
	}

	public Set<DataStorageInfo> getSubjects() {
		return Collections.unmodifiableSet(subjects);
	}

	public FailoverPoolInfo setPk(final Long pk) {
		modified(this.pk, pk, FailoverPoolInfo.Field.FAILOVER_POOL_ID);
		this.pk = pk;
		return this;
	}

	/**
	 * Calls modified with only the Field, because the set object stays the same and there is no
	 * old value to pass; the change is reported before it is made. A duplicate add leaves the set
	 * unchanged but is still reported.
	 */
	public FailoverPoolInfo addMonitors(final DataStorageInfo monitors) {
		modified(FailoverPoolInfo.Field.MONITORS);
		this.monitors.add(monitors);
		return this;
	}

	public FailoverPoolInfo addMonitors(final Collection<DataStorageInfo> monitors) {
		modified(FailoverPoolInfo.Field.MONITORS);
		this.monitors.addAll(monitors);
		return this;
	}

	public FailoverPoolInfo removeMonitors(final DataStorageInfo monitors) {
		modified(FailoverPoolInfo.Field.MONITORS);
		this.monitors.remove(monitors);
		return this;
	}

	public FailoverPoolInfo clearMonitors() {
		modified(FailoverPoolInfo.Field.MONITORS);
		this.monitors.clear();
		return this;
	}

	/**
	 * Replaces the set reference, whereas the add, remove and clear methods mutate the current
	 * set. null is not rejected here.
	 */
	public FailoverPoolInfo setMonitors(final Set<DataStorageInfo> monitors) {
		modified(this.monitors, monitors, FailoverPoolInfo.Field.MONITORS);
		this.monitors = monitors;
		return this;
	}

	public FailoverPoolInfo addSubjects(final DataStorageInfo subjects) {
		modified(FailoverPoolInfo.Field.SUBJECTS);
		this.subjects.add(subjects);
		return this;
	}

	public FailoverPoolInfo addSubjects(final Collection<DataStorageInfo> subjects) {
		modified(FailoverPoolInfo.Field.SUBJECTS);
		this.subjects.addAll(subjects);
		return this;
	}

	public FailoverPoolInfo removeSubjects(final DataStorageInfo subjects) {
		modified(FailoverPoolInfo.Field.SUBJECTS);
		this.subjects.remove(subjects);
		return this;
	}

	public FailoverPoolInfo clearSubjects() {
		modified(FailoverPoolInfo.Field.SUBJECTS);
		this.subjects.clear();
		return this;
	}

	public FailoverPoolInfo setSubjects(final Set<DataStorageInfo> subjects) {
		modified(this.subjects, subjects, FailoverPoolInfo.Field.SUBJECTS);
		this.subjects = subjects;
		return this;
	}

	/**
	 * Starts with empty HashSets, so a builder with nothing added still builds a pool with two
	 * empty sets instead of failing the constructor's null checks.
	 */
	public static class Builder {
		private Long pk;
		private Set<DataStorageInfo> monitors = new HashSet<>();
		private Set<DataStorageInfo> subjects = new HashSet<>();

		public Builder() {
		}

		/**
		 * Copies the original's elements into the builder's own sets through the read-only views,
		 * so later edits in the builder do not touch the original pool.
		 */
		public Builder(final FailoverPoolInfo original) {
			this.pk = original.getPk().orElse(null);
			addMonitors(original.getMonitors());
			addSubjects(original.getSubjects());
		}

		public Builder pk(final Long pk) {
			this.pk = pk;
			return this;
		}

		public Builder addMonitors(final DataStorageInfo monitors) {
			this.monitors.add(monitors);
			return this;
		}

		public Builder addMonitors(final Collection<DataStorageInfo> monitors) {
			this.monitors.addAll(monitors);
			return this;
		}

		public Builder removeMonitors(final DataStorageInfo monitors) {
			this.monitors.remove(monitors);
			return this;
		}

		public Builder clearMonitors() {
			this.monitors.clear();
			return this;
		}

		public Builder addSubjects(final DataStorageInfo subjects) {
			this.subjects.add(subjects);
			return this;
		}

		public Builder addSubjects(final Collection<DataStorageInfo> subjects) {
			this.subjects.addAll(subjects);
			return this;
		}

		public Builder removeSubjects(final DataStorageInfo subjects) {
			this.subjects.remove(subjects);
			return this;
		}

		public Builder clearSubjects() {
			this.subjects.clear();
			return this;
		}

		/**
		 * The new entity receives the builder's own set instances, so further add or remove calls
		 * on the same builder also change the pool already built.
		 */
		public FailoverPoolInfo build() {
			return new FailoverPoolInfo(pk, monitors, subjects);
		}
	}

	@Override
	public boolean equals(final Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof FailoverPoolInfo)) {
			return false;
		}
		final FailoverPoolInfo that = (FailoverPoolInfo) other;
		// Sets compare by their elements, so two pools with the same key and equal members are
		// equal no matter how the sets iterate.
		return Objects.equal(this.pk, that.pk) &&
				Objects.equal(this.monitors, that.monitors) &&
				Objects.equal(this.subjects, that.subjects);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(pk,
				monitors,
				subjects);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(FailoverPoolInfo.class)
				.add("pk", pk)
				.add("monitors", monitors)
				.add("subjects", subjects)
				.omitNullValues()
				.toString();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(FailoverPoolInfo copy) {
		return new Builder(copy);
	}

	/**
	 * MONITORS and SUBJECTS are joins typed as raw Set.class with a null setter, so getSetter
	 * returns null for them and they change only through the entity's own methods. The accessor
	 * for FAILOVER_POOL_ID returns an Optional, which matches its optional flag.
	 */
	public enum Field implements DbField<FailoverPoolInfo> {

		FAILOVER_POOL_ID("pk", Long.class, true, false, FailoverPoolInfo::getPk, FailoverPoolInfo::setPk),
		MONITORS("monitors", Set.class, false, true, FailoverPoolInfo::getMonitors, null),
		SUBJECTS("subjects", Set.class, false, true, FailoverPoolInfo::getSubjects, null);

		private final String name;
		private final Class<?> type;
		private final Function<FailoverPoolInfo, Object> accessor;
		private final BiConsumer<FailoverPoolInfo, Object> setter;
		private final boolean optional;
		private final boolean isJoin;

		<V> Field(final String name,
				final Class<?> type,
				final boolean optional,
				final boolean isJoin,
				final Function<FailoverPoolInfo, Object> accessor,
				final BiConsumer<FailoverPoolInfo, V> setter) {
			this.name = name;
			this.type = type;
			this.optional = optional;
			this.isJoin = isJoin;

			this.accessor = accessor;
			// The cast is unchecked, and a null setter stays null.
			this.setter = (BiConsumer<FailoverPoolInfo, Object>) setter;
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
		public Class<FailoverPoolInfo> getEntityClass() {
			return FailoverPoolInfo.class;
		}

		public Function<FailoverPoolInfo, Object> getAccessor() {
			return this.accessor;
		}

		@Override
		public BiConsumer<FailoverPoolInfo, Object> getSetter() {
			return this.setter;
		}
	}

	@Override
	public Operation<FailoverPoolInfo> identity() {
		// Matches on pk, so the pool is found by its sequence key.
		return Field.FAILOVER_POOL_ID.isEqualTo(pk);
	}

	@Override
	public FailoverPoolInfo shadow() {
		// The shadow carries nothing: pk and both sets are null, since a pool has no scalar
		// columns to copy.
		FailoverPoolInfo shadow = new FailoverPoolInfo();
		shadow.pk = null;
		shadow.monitors = null;
		shadow.subjects = null;
		return shadow;
	}

	@Override
	public FailoverPoolInfo merge(EntityBase that) {
		// Throws IllegalArgumentException before the cast for null or for any other entity type.
		Preconditions.checkArgument(that instanceof FailoverPoolInfo);
		return merge((FailoverPoolInfo) that);
	}

	/**
	 * A pool holds nothing but its two sets of recorders, so merging takes copies of both sets of
	 * that pool through the setters.
	 */
	public FailoverPoolInfo merge(FailoverPoolInfo that) {
		// pk is left unchanged. A null set in that becomes null here; otherwise a fresh HashSet is
		// used, so later changes to that pool's set do not reach this one. setMonitors reports the
		// replacement.
		setMonitors(that.monitors == null ? null : new HashSet<>(that.monitors));
		setSubjects(that.subjects == null ? null : new HashSet<>(that.subjects));
		return this;
	}
}
