/*
 * Static helpers that link, list, name and unlink the entities a TagInfo holds, choosing the tag's
 * device, data source, drawing or user set by the entity's runtime type or by a ResourceRef's type
 * enum. Changes go through the tag's own add and remove methods, while reads use the unmodifiable
 * views it returns. Tag-name queries read a Taggable's tags: those with no owner count as public,
 * those owned by a given user as that user's private tags.
 */
package com.meldavik.vms.vxs.db.types;

import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagUtil {
  private static final Logger LOG = LoggerFactory.getLogger(TagUtil.class);

  private TagUtil() {
  }

  /**
   * Adds entity contained in resource to TagInfo instance; true when the tag did not hold it yet.
   */
  public static boolean addResource(EntityWithId entity, TagInfo tag) {
    // Membership is tested before adding so the result reports whether the set grew; for an entity
    // already held the add changes nothing and the result is false.
    if (entity instanceof DeviceInfo) {
      boolean added = !tag.getDevices().contains(entity);
      tag.addDevices((DeviceInfo) entity);
      return added;
    } else if (entity instanceof DataSourceInfo) {
      boolean added = !tag.getDataSources().contains(entity);
      tag.addDataSources((DataSourceInfo) entity);
      return added;
    } else if (entity instanceof DrawingInfo) {
      boolean added = !tag.getDrawings().contains(entity);
      tag.addDrawings((DrawingInfo) entity);
      return added;
    } else if (entity instanceof UserInfo) {
      boolean added = !tag.getUsers().contains(entity);
      tag.addUsers((UserInfo) entity);
      return added;
    } else {
      // Any other entity type leaves the tag untouched and falls through to return false.
      LOG.warn("Unsupported entity type {}", entity.getClass());
    }
    return false;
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
      // UserInfo's name is a plain value rather than an Optional, so it is wrapped; Optional.of
      // throws if that name is null.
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
    // Entities come out grouped as data sources, devices, users, then drawings.
    return Stream.concat(Stream.concat(tag.getDataSources().stream(), tag.getDevices().stream()),
            Stream.concat(tag.getUsers().stream(), tag.getDrawings().stream()));
  }

  /**
   * Gets set of entity ids contained in TagInfo.
   */
  public static Set<String> getResourceIds(TagInfo tag) {
    // Collecting to a set merges equal ids, so entities of different types sharing an id yield one
    // entry.
    return getResources(tag)
        .map(EntityWithId::getId)
        .collect(Collectors.toSet());
  }

  /**
   * What unlinking a resource from a tag did: whether the tag held it, and the resource's name.
   */
  public static final class UnlinkResult {
    private final boolean success;
    private final Optional<String> name;

    private UnlinkResult(boolean success, Optional<String> name) {
      this.success = success;
      this.name = name;
    }

    private static <T> UnlinkResult of(Optional<T> removed, Function<T, Optional<String>> name) {
      // success is true exactly when something was removed; flatMap leaves the name empty when
      // nothing was removed or the entity has no name.
      return new UnlinkResult(removed.isPresent(), removed.flatMap(name));
    }

    public boolean success() {
      return success;
    }

    public Optional<String> name() {
      return name;
    }
  }

  /**
   * Unlinks ResourceRef from a TagInfo.
   */
  public static UnlinkResult unlink(TagInfo tag, ResourceRef ref) {
    // Each case finds the match by id first and removes it only after findAny has ended the
    // stream, so the set is not changed while being iterated.
    switch (ref.getResourceRefTypeEnum()) {
      case DEVICE:
        Optional<DeviceInfo> dev = tag.getDevices().stream()
                .filter(d -> d.getId().equals(ref.getResourceRefId())).findAny();
        dev.ifPresent(tag::removeDevices);
        return UnlinkResult.of(dev, DeviceInfo::getName);
      case DATA_SOURCE:
        Optional<DataSourceInfo> ds = tag.getDataSources().stream()
                .filter(d -> d.getId().equals(ref.getResourceRefId())).findAny();
        ds.ifPresent(tag::removeDataSources);
        return UnlinkResult.of(ds, DataSourceInfo::getName);
      case DRAWING:
        Optional<DrawingInfo> dr = tag.getDrawings().stream()
                .filter(d -> d.getId().equals(ref.getResourceRefId())).findAny();
        dr.ifPresent(tag::removeDrawings);
        return UnlinkResult.of(dr, DrawingInfo::getName);
      case USER:
        Optional<UserInfo> usr = tag.getUsers().stream()
            .filter(u -> u.getId().equals(ref.getResourceRefId())).findAny();
        usr.ifPresent(tag::removeUsers);
        // ofNullable turns a null user name into an empty name instead of throwing.
        return UnlinkResult.of(usr, u -> Optional.ofNullable(u.getName()));
      default:
        // Other reference types report failure and leave the tag as it was.
        return new UnlinkResult(false, Optional.empty());
    }
  }

  /**.
   * @return Set of Public tag Names for a given Taggable.
   */
  public static <T> Set<String> getAllPublicTags(T item) {
    // Starting empty makes an item that is not a Taggable yield an empty set.
    Stream<TagInfo> tags = Stream.empty();
    if (item instanceof Taggable) {
      tags = ((Taggable)item).getTags().stream().filter(t -> !t.getOwner().isPresent());
    }
    // Optional::get requires every selected tag to have a name; a nameless one throws
    // NoSuchElementException.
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
    // The owner must be present and equal to u; with u null no tag matches and the result is
    // empty.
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
        // Any other type value is rejected with IllegalArgumentException.
        throw new IllegalArgumentException("Not supported");
    }
  }

}
