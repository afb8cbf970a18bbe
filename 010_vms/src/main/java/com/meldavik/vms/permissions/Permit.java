package com.meldavik.vms.permissions;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.DataObject;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceAssignment;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Schedule;
import com.meldavik.vms.serenity.types.ScheduleTrigger;
import com.meldavik.vms.serenity.types.User;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.vxs.db.types.DataObjectInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 *
 * Marks a permission node as granting a particular operation.
 *
 * Also provides a static class mapping interface.
 *
 */
public class Permit {

	/**
	 * SQL data objects have an info class but they may be checked in this way
	 */
	private static final BiMap<Class<?>, Class<?>> mapping = HashBiMap.create();

	static {
		// The mapping is a BiMap, so each info class may appear only once. A duplicate value makes
		// put throw.
		mapping.put(DataSource.class, DataSourceInfo.class);
		mapping.put(DataObject.class, DataObjectInfo.class);
		mapping.put(Device.class, DeviceInfo.class);
		mapping.put(DeviceAssignment.class, DeviceAssignmentInfo.class);
		mapping.put(Schedule.class, ScheduleInfo.class);
		mapping.put(ScheduleTrigger.class, ScheduleTriggerInfo.class);
		mapping.put(User.class, UserInfo.class);
		mapping.put(Volume.class, VolumeInfo.class);
		mapping.put(VolumeGroup.class, VolumeGroupInfo.class);
	}

	private ResourceTypeEnum matcher;

	private Set<CrudOperationEnum> ops;

	/**
	 * Constructor
	 *
	 * @param clazz The type of object this permit applies to
	 * @param ops  The list of operations permitted
	 */
	public Permit(ResourceTypeEnum clazz, CrudOperationEnum... ops) {
		// EnumSet.copyOf throws on an empty collection, so at least one op is required. Duplicate
		// ops are collapsed.
		this.ops = EnumSet.copyOf(ImmutableSet.copyOf(ops));
		this.matcher = clazz;
	}

	/**
	 * Maps a type (Device.class, DataSource.class, etc) to its info class, or
	 * returns it directly if it already is assignable to the target.
	 *
	 * @param clazz  The class to check for direct or indirect granularity
	 * @param target The class to map to
	 * @return A class mapping to the target class if one is found
	 */
	public static <T> Optional<Class<T>> getMappedClassFor(Class<?> clazz, Class<T> target) {
		// A class already assignable to the target is returned unchanged, without a map lookup.
		if ( target.isAssignableFrom(clazz)) {
			return Optional.of((Class<T>) clazz);
		} else {
			// The mapped info class is returned only if it is itself assignable to the target.
			// Otherwise the result is empty.
			return Optional.ofNullable(mapping.get(clazz)).filter(c -> target.isAssignableFrom(c))
					.map(c -> (Class<T>) c);
		}
	}

	public boolean applies(ResourceTypeEnum clazz, CrudOperationEnum op) {
		// The resource type must be an exact enum match and the op must be in the set. There is no
		// hierarchy or wildcard matching.
		return matcher == clazz && ops.contains(op);
	}

}
