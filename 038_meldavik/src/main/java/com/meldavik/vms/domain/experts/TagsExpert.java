package com.meldavik.vms.domain.experts;

import static com.meldavik.vms.util.expressions.Query.and;
import static com.meldavik.vms.util.expressions.Query.or;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workhorse class that is responsible for manipulating data related to tags. Tags can be
 * nested. This expert helps perform operations related to tags, such as finding all tags
 * within a particular hierarchy.
 */
public class TagsExpert {

  private static final Logger LOG = LoggerFactory.getLogger(TagsExpert.class);

  private DataStore datastore;
  private Authorization auth;
  private DataCacheById<TagInfo> tagCache;

  @Inject
  public TagsExpert(DataStore datastore, Authorization auth, Cluster cluster) {
    this.datastore = datastore;
    this.auth = auth;
    // Tags looked up by id go through this cache, capped at 1000 entries; direct datastore reads
    // elsewhere bypass it.
    this.tagCache = new DataCacheById<TagInfo>(datastore, cluster, "TagExpertCache", TagInfo.class, TagInfo.Field.ID, 1000);
  }

  /**
   * Find all the folder tags underneath (descendants) {@param parentTag}.
   *
   * @param parentTag The TagInfo for which you want all the children tags.
   * @return A Set containing all folder TagInfo items that are a descendant of parentTag.
   *   The parentTag itself is not included; the set is empty if there are no such children.
   */
  public Set<TagInfo> getAllChildrenTags(TagInfo parentTag) {
    // Collect children of input tag recursively using getChildrenTags().
    HashSet<TagInfo> childTags = new HashSet<TagInfo>();
    // The returned set is a fresh mutable HashSet, which getTagsForFilteringByTagId relies on to
    // add the parent itself.
    getChildrenTags(parentTag, childTags);
    return childTags;
  }

  /**
   * Find all the tags above (ancestors) {@param tag}.
   *
   * @param tag The TagInfo for which you want all the ancestor Ids.
   *
   * @return A List containing all TagInfo Ids that are an ancestor of {@param tag}.
   */
  public List<String> getAllAncestorTagsIds(TagInfo tag) {
    // Collect ancestors of input tag recursively using getAncestorTags().
    HashSet<TagInfo> ancestorTags = new HashSet<TagInfo>();
    getAncestorTags(tag, ancestorTags);
    // The order of the list follows the hash set, not the distance from the tag.
    return ancestorTags.stream()
        .map(TagInfo::getId)
        .collect(Collectors.toList());
  }

  /**
   * DFS-Traverse through Tag tree to add children folder tags.
   *
   * @param tag TagInfo object for which you want to find all the children tags for.
   * @param children Hash set where we accumulate all the descendants of {@param tag}.
   */
  private void getChildrenTags(TagInfo tag, HashSet<TagInfo> children) {
    // Only folder tags are followed, so non-folder tags are never returned as descendants. There
    // is one datastore read per visited folder.
    List<TagInfo> childrenOfTag = datastore.readAll(TagInfo.class,
        and(TagInfo.Field.FOLDER.isEqualTo(true),
            TagInfo.Field.PARENT.isEqualTo(tag)));

    for (TagInfo child : childrenOfTag) {
      // The visited check stops a cycle in parent links from recursing forever.
      if (!children.contains(child)) {
        children.add(child);
        getChildrenTags(child, children);
      }
    }
  }

  /**
   * Recursively gather parents from this tag all the way to the top of the tree.
   * @param tag TagInfo of which we want to find all the ancestor nodes for.
   * @param ancestors HashSet of TagInfo objects that will contain all the ancestor
   *                  nodes.
   */
  private void getAncestorTags(TagInfo tag, HashSet<TagInfo> ancestors) {
    // Walks upward with no visited set, so a cycle in parent links would never end.
    if (tag.getParent().isPresent()) {
      TagInfo parentTag = tag.getParent().get();
      if (parentTag != null) {
        ancestors.add(parentTag);
        getAncestorTags(parentTag, ancestors);
      }
    }
  }

  /**
   * Generate a query to be used when filtering data by tags. If the tagsAllString
   * contains multiple tags, then a query is constructed to find items that are
   * tagged with all of those tags. If any or all of the specified tags does not
   * exist, {@link LogicalContradiction} is returned as a poison pill.
   *
   * @param tagsAllString Comma separated names of the tags that you wish to filter on
   * @param tagsField The DbField that represents the tags objects to be queried
   *
   * @param <T> The type of entity being filtered.
   * @return The filter matching objects tagged with every tag in tagsAllString.
   */
  public <T extends EntityBase> Operation<T> getTagsAllFilter(String tagsAllString, DbField<T> tagsField) {
    List<String> requiredTags = StringUtils.parseDelimitedList(tagsAllString, ",");

    // Each name adds one containsAny clause to the AND, so an item must carry at least one tag (or
    // descendant folder) per name. With no names the query is an empty AND.
    Query<T> q = and();
    for (String name : requiredTags) {
      // A fresh map per name keeps each name's matches in its own clause instead of merging them
      // into one.
      Map<String, TagInfo> collection = new HashMap<>();
      if (collectTagsForFiltering(name, collection))  {
        // One unknown name makes the whole filter unsatisfiable rather than being skipped.
        return new LogicalContradiction();
      }
      q.addOperation(tagsField.containsAny(collection.values()));
    }
    return q;
  }

  /**
   * Generate a query, given the tags that you are searching for, that will
   * return all resources that are tagged with a tag specified by tagNames.
   * Tags that do not exist are ignored.
   *
   * @param tagNames Set of tags to filter by
   * @param tagsField The DbField that is the tag field in the Object that we
   *                  searching in
   * @param <T> The type of entity being filtered.
   * @return
   *  - a LogicalContradiction if tagNames is empty
   *  - otherwise, a filter matching objects tagged with any of the found tags
   */
  public <T extends EntityBase> Operation<T> getTagsAnyFilter(Collection<String> tagNames, DbField<T> tagsField) {
    if (tagNames.isEmpty()) {
      return new LogicalContradiction();
    }

    Map<String, TagInfo> collection = new HashMap<>();
    for (String name : tagNames) {
      // The true "not found" result is ignored here on purpose. Missing names just add nothing,
      // and if none are found the filter is containsAny over an empty collection.
      collectTagsForFiltering(name, collection);
    }
    return tagsField.containsAny(collection.values());
  }

  /**
   * Collect TagInfo objects with the specified name so they can be used in a filter query. If
   * multiple TagInfo objects have the same name but different IDs are found, then all
   * tags with this name will be included.
   *
   * @param name The name of the tag(s) that we want to filter on
   * @param collection Buffer to place any of the TagInfo objects that have the specified name.
   * @return If any tags were found that matched {@param name}, it will return false.
   *         Otherwise true.
   */
  private boolean collectTagsForFiltering(String name, Map<String, TagInfo> collection) {
    // Only unowned tags and tags owned by the context user are visible. Without a context user,
    // only unowned tags match.
    Query<TagInfo> ownerFilter = or(TagInfo.Field.OWNER.doesNotExist());
    auth.getContextUser().ifPresent(owner -> {
      ownerFilter.addOperation(TagInfo.Field.OWNER.isEqualTo(owner));
    });
    List<TagInfo> tags = datastore.readAll(TagInfo.class, and(ownerFilter, TagInfo.Field.NAME.isEqualTo(name)));

    // If no tags exist with the specified name, then return now.
    if (tags.isEmpty()) {
      return true;
    }

    for (TagInfo tag : tags) {
      // Add any tags found with this name to our collection. Also add children of any folders.
      if (collection.putIfAbsent(tag.getId(), tag) == null && tag.isFolder()) {
        getAllChildrenTags(tag).forEach(child -> collection.putIfAbsent(child.getId(), child));
      }
    }
    return false;
  }

  public boolean isThisResourceInThisTag(ResourceTypeEnum resourceType, Object resourceId, String tagId) {
    long count = 0;
    Collection<TagInfo> tagsToConsider = getTagsForFilteringByTagId(tagId);
    switch (resourceType) {
      case DATA_SOURCE:
        // An id with no matching row or no matching tag gives an empty result, counted as 0.
        count = datastore.select(DataSourceInfo.Field.ID.count(),
            and(DataSourceInfo.Field.ID.isEqualTo(resourceId),
                DataSourceInfo.Field.TAGS.containsAny(tagsToConsider)))
          .orElse(0L);
        break;
      case DEVICE:
        count = datastore.select(DeviceInfo.Field.ID.count(),
            and(DeviceInfo.Field.ID.isEqualTo(resourceId),
                DeviceInfo.Field.TAGS.containsAny(tagsToConsider)))
          .orElse(0L);
        break;
    }
    LOG.debug("Is this resource ({} {}) in this tag ({})? {}", resourceType, resourceId, tagId, count == 1);
    // Exactly one row is expected because the filter is on a single id.
    return count == 1;
  }

  public Collection<TagInfo> getTagsForFilteringByTagId(String tagId) {
    Optional<TagInfo> tagOpt = tagCache.get(tagId);
    if (tagOpt.isEmpty()) {
      // An unknown id yields an empty set; a containsAny over it then matches nothing.
      return Collections.emptySet();
    }

    Collection<TagInfo> tagsToConsider;
    if (tagOpt.get().isFolder()) {
      tagsToConsider = getAllChildrenTags(tagOpt.get());
      // A folder counts as containing resources tagged with the folder itself as well as any of
      // its descendant folders.
      tagsToConsider.add(tagOpt.get());
    } else {
      // A non-folder tag is not expanded to descendants.
      tagsToConsider = Collections.singleton(tagOpt.get());
    }

    return tagsToConsider;
  }
}
