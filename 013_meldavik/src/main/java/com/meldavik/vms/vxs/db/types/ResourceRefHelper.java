/*
 * Finds or creates the resource reference stored under an entity's id, building it from the
 * entity's concrete type and, for four child types, from its parent's id. Lookup, insert and
 * re-read all go through the one DataStore given to the constructor. A constraint violation on
 * insert is taken to mean another caller inserted first, and the stored row is read back instead.
 */
package com.meldavik.vms.vxs.db.types;

import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ACCESS_POINT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ALARM_INPUT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DATA_SOURCE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DEVICE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DRAWING;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.RELAY_OUTPUT;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceRefHelper {

	private static final Logger LOG = LoggerFactory.getLogger(ResourceRefHelper.class);

	/**
	 * These are exactly the types for which buildRef sets a parentId, so the two must be kept in
	 * step.
	 */
	private static final Set<ResourceTypeEnum> REF_TYPES_WITH_PARENT =
		EnumSet.of(DATA_SOURCE, ALARM_INPUT, RELAY_OUTPUT, ACCESS_POINT);

	private DataStore dataStore;

	public ResourceRefHelper(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	public ResourceRefInfo getOrCreateRef(EntityWithId entity) {
		ResourceRefInfo existing = dataStore.getById(ResourceRefInfo.class, entity.getId()).orElse(null);
		if (existing != null) {
			// Fill in the parent id on refs that were stored without one
			if (REF_TYPES_WITH_PARENT.contains(existing.getType()) && !existing.getParentId().isPresent()) {
				// buildRef is used here only to derive the parent id. It throws if the entity is
				// not a handled type, and the id stays absent if the built reference has none.
				existing.setParentId(buildRef(entity).getParentId().orElse(null));
			}
			return existing;
		}

		try {
			return dataStore.insert(buildRef(entity));
		} catch (DataStoreConstraintViolationException ex) {
			LOG.debug("Concurrent insert exception, trying to read again");
			// If the row is still missing after the violation, IllegalStateException is thrown.
			return dataStore.getById(ResourceRefInfo.class, entity.getId()).orElseThrow(IllegalStateException::new);
		}
	}

	/**
	 * Tests the concrete type in order and sets the matching type and link. For the four child
	 * types it also sets parentId, which needs a non-null parent or NullPointerException follows.
	 * For example, a relay with id r1 under a parent with id d7 gives type RELAY_OUTPUT, id r1 and
	 * parentId d7. Any other type throws IllegalArgumentException.
	 */
	public static ResourceRefInfo buildRef(EntityWithId entity) {

		ResourceRefInfo.Builder builder = ResourceRefInfo.builder().id(entity.getId());

		if (entity instanceof DeviceInfo) {
			builder.type(DEVICE)
				.device((DeviceInfo) entity);
		} else if (entity instanceof DataSourceInfo) {
			DataSourceInfo dataSource = (DataSourceInfo) entity;
			builder.type(DATA_SOURCE)
				.dataSource(dataSource).parentId(dataSource.getParent().getId());
		} else if (entity instanceof DrawingInfo) {
			builder.type(DRAWING)
				.drawing((DrawingInfo) entity);
		} else if (entity instanceof AlarmInputInfo) {
			AlarmInputInfo alarm = (AlarmInputInfo) entity;
			builder.type(ALARM_INPUT)
				.alarm(alarm).parentId(alarm.getParent().getId());
		} else if (entity instanceof AccessPointInfo) {
			AccessPointInfo accessPoint = (AccessPointInfo) entity;
			builder.type(ACCESS_POINT)
				.accessPoint(accessPoint).parentId(accessPoint.getParent().getId());
		} else if (entity instanceof RelayOutputInfo) {
			RelayOutputInfo relay = (RelayOutputInfo) entity;
			builder.type(RELAY_OUTPUT)
				.relay(relay).parentId(relay.getParent().getId());
		} else {
			throw new IllegalArgumentException("Not a handled type");
		}

		return builder.build();
	}

}
