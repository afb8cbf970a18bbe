package com.meldavik.vms.vxs.db.types;

import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagUtil {
  private static final Logger LOG = LoggerFactory.getLogger(TagUtil.class);

  private TagUtil() {
  }

  /**
   * Adds entity contained in resource to TagInfo instance.
   */
  public static void addResource(EntityWithId entity, TagInfo tag) {
    if (entity instanceof DeviceInfo) {
      tag.addDevices((DeviceInfo) entity);
    } else if (entity instanceof DataSourceInfo) {
      tag.addDataSources((DataSourceInfo) entity);
    } else if (entity instanceof DrawingInfo) {
      tag.addDrawings((DrawingInfo) entity);
    } else if (entity instanceof UserInfo) {
      tag.addUsers((UserInfo) entity);
    } else {
      LOG.warn("Unsupported entity type {}", entity.getClass());
    }
  }

  /**
   * Gets entity Name.
   */
  public static Optional<String> getName(EntityWithId entity) {
    if (entity instanceof DeviceInfo) {
      return ((DeviceInfo) entity).getName();
    } else if (entity instanceof DataSourceInfo) {
      return ((DataSourceInfo) entity).getName();
    } else if (entity instanceof DrawingInfo) {
      return ((DrawingInfo) entity).getName();
    } else if (entity instanceof UserInfo) {
      // A user name is wrapped with Optional.of, so a null user name throws here instead of giving
      // empty.
      return Optional.of(((UserInfo) entity).getName());
    } else {
      LOG.warn("Unsupported entity type {}", entity.getClass());
    }
    return Optional.empty();
  }

  /**
   * Gets TagInfo contained resources.
   */
  public static Stream<EntityWithId> getResources(TagInfo tag) {
    // Order is data sources, devices, users, drawings. The streams are lazy views over the tag's
    // live sets.
    return Stream.concat(Stream.concat(tag.getDataSources().stream(), tag.getDevices().stream()),
            Stream.concat(tag.getUsers().stream(), tag.getDrawings().stream()));
  }

  /**
   * Gets set of entity ids contained in TagInfo.
   */
  public static Set<String> getResourceIds(TagInfo tag) {
    // Ids that occur in more than one link type collapse into one entry.
    return getResources(tag)
        .map(EntityWithId::getId)
        .collect(Collectors.toSet());
  }

  /**
   * Unlinks ResourceRef from a TagInfo.
   */
  public static Optional<String> unlink(TagInfo tag, ResourceRef ref) {
    switch (ref.getResourceRefTypeEnum()) {
      case DEVICE:
        Optional<DeviceInfo> dev = tag.getDevices().stream()
                .filter(d -> d.getId().equals(ref.getResourceRefId())).findAny();
        dev.ifPresent(tag::removeDevices);
        return dev.flatMap(DeviceInfo::getName);
      case DATA_SOURCE:
        Optional<DataSourceInfo> ds = tag.getDataSources().stream()
                .filter(d -> d.getId().equals(ref.getResourceRefId())).findAny();
        ds.ifPresent(tag::removeDataSources);
        return ds.flatMap(DataSourceInfo::getName);
      case DRAWING:
        Optional<DrawingInfo> dr = tag.getDrawings().stream()
                .filter(d -> d.getId().equals(ref.getResourceRefId())).findAny();
        dr.ifPresent(tag::removeDrawings);
        return dr.flatMap(DrawingInfo::getName);
      case USER:
        Optional<UserInfo> usr = tag.getUsers().stream()
            .filter(u -> u.getId().equals(ref.getResourceRefId())).findAny();
        usr.ifPresent(tag::removeUsers);
        return usr.map(UserInfo::getName);
      default:
        return Optional.empty();
    }
  }

  /**.
   * @return Set of Public tag Names for a given Taggable.
   */
  public static <T> Set<String> getAllPublicTags(T item) {
    Stream<TagInfo> tags = Stream.empty();
    if (item instanceof Taggable) {
      tags = ((Taggable)item).getTags().stream().filter(t -> !t.getOwner().isPresent());
    }
    return tags.map(TagInfo::getName)
            .map(Optional::get)
            .collect(Collectors.toSet());
  }

  /**.
   * @return Set of User's private tag Names for a given Taggable.
   */
  public static <T> Set<String> getAllPrivateTags(T item, UserInfo u) {
    Stream<TagInfo> tags = Stream.empty();
    if (item instanceof Taggable) {
      tags = ((Taggable)item).getTags().stream();
    }
    return tags
        .filter(tag -> tag.getOwner().isPresent())
        .filter(tag -> tag.getOwner().get().equals(u))
        .map(TagInfo::getName)
        .map(Optional::get)
        .collect(Collectors.toSet());
  }

  /**
   * Gets Resource reference class associated with a specific ResourceRef.
   */
  public static Class<? extends EntityWithId> getRefClass(ResourceRef ref) {
    return getRefClass(ref.getResourceRefTypeEnum());
  }

  /**
   * Gets Resource reference class associated with a specific Resource type.
   */
  public static Class<? extends EntityWithId> getRefClass(ResourceTypeEnum type) {
    switch (type) {
      case DEVICE:
        return DeviceInfo.class;
      case DATA_SOURCE:
        return DataSourceInfo.class;
      case DRAWING:
        return DrawingInfo.class;
      case USER:
        return UserInfo.class;
      default:
        throw new IllegalArgumentException("Not supported");
    }
  }

}
