/*
 * Models a list of device assignments as an immutable resource on top of the shared
 * SerenityResource metadata, holding a required list of DeviceAssignment and an optional
 * CollectionHeader. Jackson builds instances through the annotated constructor, which rejects a
 * null assignment list; a header missing from the input stays absent. Both fields are marked
 * read-only in FieldEnum. Builder gathers assignments in a mutable list. When no header is given,
 * build creates one from the final list, counting every item from index 0.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class DeviceAssignments extends SerenityResource {

  /**
   * Non-null after construction. It may be empty, and each element is a full DeviceAssignment.
   */
  private final ImmutableList<DeviceAssignment> assignments;
  private final CollectionHeader collectionHeader;

  @SuppressWarnings("unused")
  public static final class Field {
    public static final String ASSIGNMENTS = "assignments";
    public static final String COLLECTION_HEADER = "collection_header";
  }

  /**
   * Both fields are read-only. The header accessor returns the getter's Optional<CollectionHeader>
   * even though the declared type is CollectionHeader.class.
   */
  public enum FieldEnum implements SerenityField<DeviceAssignments> {
    ASSIGNMENTS(Field.ASSIGNMENTS, ImmutableList.class, DeviceAssignments::getAssignments,
        ReadWriteEnum.R),
    COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, DeviceAssignments::getCollectionHeader,
        ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<DeviceAssignments, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<DeviceAssignments, Object> accessor,
        ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    public String getName() {
      return name;
    }

    public Class<?> getType() {
      return type;
    }

    @Override
    public Function<DeviceAssignments, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * Only this constructor checks for a null list. It does not create a header, so deserialized
   * input without "collection_header" leaves getCollectionHeader() empty.
   */
  @JsonCreator
  public DeviceAssignments(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links")
          ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("assignments") ImmutableList<DeviceAssignment> assignments,
      @JsonProperty("collection_header") CollectionHeader collectionHeader) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    Preconditions.checkNotNull(assignments, "assignments (ImmutableList<DeviceAssignment>) is a required field");

    this.assignments = assignments;
    this.collectionHeader = collectionHeader;
  }

  @JsonProperty("assignments")
  public ImmutableList<DeviceAssignment> getAssignments() {
    return this.assignments;
  }

  /**
   * An absent header becomes Optional.empty(). NON_EMPTY then asks Jackson to leave it out of the
   * output.
   */
  @JsonProperty("collection_header")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<CollectionHeader> getCollectionHeader() {
    return Optional.ofNullable(this.collectionHeader);
  }



  /**
   * Starts with resourceType DEVICE_ASSIGNMENTS, empty collections and no header. Calling build()
   * with nothing set gives an empty list and a header with totalItems 0.
   */
  public static class Builder {

    private ResourceTypeEnum resourceType = ResourceTypeEnum.DEVICE_ASSIGNMENTS;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private List<DeviceAssignment> assignments = new ArrayList<>();
    private CollectionHeader collectionHeader;

    public Builder() {
    }

    /**
     * Copies the original's header as well. Adding or removing assignments afterwards keeps that
     * old header instead of recounting.
     */
    public Builder(DeviceAssignments original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.addAssignments(original.getAssignments());
      this.collectionHeader = original.getCollectionHeader().orElse(null);
    }

    protected Builder resourceType(ResourceTypeEnum resourceType) {
      this.resourceType = resourceType;
      return this;
    }

    public Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;
      return this;
    }

    public Builder systemId(String systemId) {
      this.systemId = systemId;
      return this;
    }

    public Builder addLinks(SerenityRelationEnum k, URI v) {
      this.links.put(k, v);
      return this;
    }

    public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
      this.links.putAll(links);
      return this;
    }

    public Builder removeLinks(SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }

    public Builder clearLinks() {
      this.links.clear();
      return this;
    }
    public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
      this.embedded.put(k, v);
      return this;
    }

    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }

    public Builder removeEmbedded(SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }
    public Builder addLimits(String k, SerenityResource v) {
      this.limits.put(k, v);
      return this;
    }

    public Builder addLimits(Map<String, SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }

    public Builder removeLimits(String limits) {
      this.limits.remove(limits);
      return this;
    }

    public Builder clearLimits() {
      this.limits.clear();
      return this;
    }


    public Builder trash(Boolean trash) {
      this.trash = trash;
      return this;
    }


    /**
     * Duplicates are kept. A null element is accepted here but makes build() throw when
     * ImmutableList.copyOf runs.
     */
    public Builder addAssignments(DeviceAssignment assignments) {
      this.assignments.add(assignments);
      return this;
    }

    public Builder addAssignments(Collection<DeviceAssignment> assignments) {
      this.assignments.addAll(assignments);
      return this;
    }

    /**
     * Matches by DeviceAssignment.equals and removes only the first equal element.
     */
    public Builder removeAssignments(DeviceAssignment assignments) {
      this.assignments.remove(assignments);
      return this;
    }

    public Builder clearAssignments() {
      this.assignments.clear();
      return this;
    }

    public Builder collectionHeader(CollectionHeader collectionHeader) {
      this.collectionHeader = collectionHeader;
      return this;
    }


    /**
     * Clears every existing link before adding the new ones. When two entries share a rel, the
     * later one wins. A null collection throws NullPointerException.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> {
        URI uri = this.links.put(link.getRel(), link.getHref());
      });
      return this;
    }

    /**
     * A header set through collectionHeader(...) is used as given, even if its count differs from
     * the list. The built-in header is computed only from the list as it stands when build is
     * called. For example, adding three assignments and then removing one gives totalItems 2.
     */
    public DeviceAssignments build() {
      // Without an explicit header, describe the whole list starting at index 0
      CollectionHeader collectionHeader = this.collectionHeader;
      if (collectionHeader == null) {
        // For example, 3 items gives totalItems 3 and startIndex 0.
        collectionHeader = CollectionHeader.builder()
            .totalItems(assignments.size())
            .startIndex(0)
            .build();
      }
      // Links, limits and assignments are copied into Guava immutable collections, while the
      // embedded map is passed as the builder's own HashMap.
      return new DeviceAssignments(
          resourceType,
          lastModified,
          systemId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          ImmutableList.copyOf(assignments),
          collectionHeader
      );
    }

  }

  /**
   * Two lists are equal only when the base state, the assignments in order, and the headers all
   * match. So two lists with the same assignments but different headers are not equal.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DeviceAssignments)) {
      return false;
    }
    DeviceAssignments that = (DeviceAssignments) other;
    return super.equals(that)
        && Objects.equal(this.assignments, that.assignments)
        && Objects.equal(this.collectionHeader, that.collectionHeader);
  }

  /**
   * Combines the same values that equals compares, so the two stay consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), assignments, collectionHeader);
  }

  @Override
  public String toString() {
    // A null header is left out of the text.
    return MoreObjects.toStringHelper(DeviceAssignments.class)
          .add("assignments", assignments)
          .add("collectionHeader", collectionHeader)
          .add("super", super.toString())
          .omitNullValues()
          .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Starts from a copy of the given list, including its header.
   */
  public static Builder builder(DeviceAssignments copy) {
    return new Builder(copy);
  }
}
