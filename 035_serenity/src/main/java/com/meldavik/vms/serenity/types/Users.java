/*
 * Holds one page of users as a list together with a collection header, along with the shared
 * resource metadata passed to SerenityResource. Jackson creates instances through the annotated
 * constructor, which requires a non-null users list; the header may be null and is returned as an
 * Optional. FieldEnum describes both fields for generic SerenityField code. Builder gathers users
 * in a mutable list, and if build is called without a header, it makes one from the list size
 * before calling the same constructor.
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

public class Users extends SerenityResource {

  /**
   * May be null when Jackson creates the object; instances from Builder.build always have one.
   */
  private final CollectionHeader collectionHeader;
  /**
   * Required. Builder passes an immutable copy, so the builder's own list can keep changing after
   * build.
   */
  private final ImmutableList<User> users;

  public static final class Field {
    public static final String COLLECTION_HEADER = "collection_header";
    public static final String USERS = "users";
  }

  /**
   * Both entries are read-only; the COLLECTION_HEADER accessor yields an Optional, while USERS
   * yields the list itself.
   */
  public enum FieldEnum implements SerenityField<Users> {
    COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Users::getCollectionHeader,
        ReadWriteEnum.R),
    USERS(Field.USERS, ImmutableList.class, Users::getUsers, ReadWriteEnum.R);

    private String name;
    private Class<?> type;
    private Function<Users, Object> accessor;
    private ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<Users, Object> accessor,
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
    public Function<Users, Object> getAccessor() {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return rw;
    }

  } // FieldEnum

  /**
   * Properties missing from the JSON arrive as null; the metadata goes to SerenityResource first,
   * and only then is users checked.
   */
  @JsonCreator
  public Users(@JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(
          using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("collection_header") CollectionHeader collectionHeader,
      @JsonProperty("users") ImmutableList<User> users) {
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    this.collectionHeader = collectionHeader;
    // Throws NullPointerException when users is null; an empty list passes the check.
    Preconditions.checkNotNull(users, "users (ImmutableList<User>) is a required field");
    this.users = users;
  }

  @JsonProperty(Field.COLLECTION_HEADER)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<CollectionHeader> getCollectionHeader() {
    return Optional.ofNullable(collectionHeader);
  }

  /**
   * Has no NON_EMPTY rule, so this annotation does not drop an empty list.
   */
  @JsonProperty(Field.USERS)
  public ImmutableList<User> getUsers() {
    return users;
  }

  public static class Builder {

    /**
     * Defaults to USERS; it can be changed only through the protected setter.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.USERS;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;

    private CollectionHeader collectionHeader;
    /**
     * Keeps insertion order and allows duplicates. Build copies it with ImmutableList.copyOf,
     * which throws NullPointerException if any element is null.
     */
    private List<User> users = new ArrayList<>();

    // default empty builder
    public Builder() {}

    // to build off of existing object
    public Builder(Users original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.collectionHeader = original.getCollectionHeader().orElse(null);
      // Appends the original's users to this builder's own list in the same order.
      addUsers(original.getUsers());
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

    public Builder addLinks(final SerenityRelationEnum k, final URI v) {
      links.put(k, v);
      return this;
    }

    public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
      this.links.putAll(links);
      return this;
    }

    public Builder removeLinks(final SerenityRelationEnum links) {
      this.links.remove(links);
      return this;
    }

    public Builder clearLinks() {
      this.links.clear();
      return this;
    }

    public Builder addEmbedded(final SerenityRelationEnum k, final SerenityResource v) {
      embedded.put(k, v);
      return this;
    }

    public Builder addEmbedded(final Map<SerenityRelationEnum, SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }

    public Builder removeEmbedded(final SerenityRelationEnum embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }

    public Builder addLimits(final String k, final SerenityResource v) {
      limits.put(k, v);
      return this;
    }

    public Builder addLimits(final Map<String, SerenityResource> limits) {
      this.limits.putAll(limits);
      return this;
    }

    public Builder removeLimits(final String limits) {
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

    public Builder collectionHeader(CollectionHeader collectionHeader) {
      this.collectionHeader = collectionHeader;
      return this;
    }

    /**
     * Adds one user at the end; a null is accepted here but makes build fail later.
     */
    public Builder addUsers(User users) {
      this.users.add(users);
      return this;
    }

    /**
     * Appends in the collection's iteration order; a null collection throws NullPointerException.
     */
    public Builder addUsers(Collection<User> users) {
      this.users.addAll(users);
      return this;
    }

    /**
     * Removes only the first element equal to the argument, and does nothing when none matches.
     */
    public Builder removeUsers(User users) {
      this.users.remove(users);
      return this;
    }

    public Builder clearUsers() {
      this.users.clear();
      return this;
    }

    /**
     * Replaces all links: the clear happens after the null check, so a null argument leaves the
     * current links intact, and for a repeated rel the last link wins.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
      return this;
    }

    /**
     * When no header is set, build generates one from the current list. For example, with 3
     * users the header is totalItems 3 and startIndex 0.
     */
    public Users build() {
      // without an explicit header, default to one covering all collected users
      CollectionHeader collectionHeader = this.collectionHeader;
      // An explicitly set header is used as given, even if its counts differ from the list size.
      if (collectionHeader == null) {
        collectionHeader = CollectionHeader.builder().totalItems(users.size()).startIndex(0).build();
      }
      return new Users(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
          ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(users));
    }

  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Users)) {
      return false;
    }
    Users that = (Users) other;
    // List equality depends on order, so the same users in a different order make the two objects
    // unequal.
    return super.equals(that) && Objects.equal(this.collectionHeader, that.collectionHeader)
        && Objects.equal(this.users, that.users);

  }

  @Override
  public int hashCode() {
    // Hashes the same values that equals compares, keeping equal objects' hashes identical.
    return Objects.hashCode(super.hashCode(), collectionHeader, users);
  }

  @Override
  public String toString() {
    // A null collectionHeader is left out, but users is non-null and is always printed, even when
    // it is empty.
    return MoreObjects.toStringHelper(Users.class).add("collectionHeader", collectionHeader)
        .add("users", users).add("super", super.toString())
        // using omitNullValues to keep output concise
        .omitNullValues().toString();
  }


  public static Builder builder() {
    return new Builder();
  }

  /**
   * Starts a builder prefilled from copy, including its users and header, so build keeps copy's
   * header rather than generating a new one.
   */
  public static Builder builder(final Users copy) {
    return new Builder(copy);
  }


}
