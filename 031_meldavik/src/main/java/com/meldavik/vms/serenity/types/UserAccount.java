/*
 * Models a user account resource with two boolean flags on top of the shared SerenityResource
 * fields, plus a partial-update type for it. Jackson builds instances through the annotated
 * constructor, which rejects a null enabled flag, while allowRunAs may be null and is exposed as
 * an Optional. Patch keeps the set of touched keys alongside their values, and every value setter
 * on Patch and its Builder records its key. The resource Builder collects fields in mutable maps
 * and hands immutable copies of links and limits to the constructor when build is called.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

@SuppressWarnings("all")
public class UserAccount extends SerenityResource {
  /**
   * Null means the flag was absent; callers see it as an empty Optional through isAllowRunAs.
   */
  private final Boolean allowRunAs;

  /**
   * Never null once constructed, because the constructor checks it.
   */
  private final Boolean enabled;

  /**
   * Constants for Field names
   */
  public static final class Field {
    /**
     * JSON property names shared by the constructor, getters, patch setters and patch key
     * tracking, so changing one here changes all of them together.
     */
    public static final String ALLOW_RUN_AS = "allow_run_as";
    public static final String ENABLED = "enabled";
  }

  /**
   * Fields of {@code UserAccount}; names come from {@link Field}.
   */
  public static enum FieldEnum implements SerenityField<UserAccount> {
    /**
     * Each constant pairs a JSON name with its declared type, a getter reference and a read/write
     * mode, so generic code can read a field from an instance without naming the getter.
     */
    ALLOW_RUN_AS(Field.ALLOW_RUN_AS, Boolean.class, UserAccount::isAllowRunAs, ReadWriteEnum.RW),

    ENABLED(Field.ENABLED, Boolean.class, UserAccount::isEnabled, ReadWriteEnum.RW);

    private String name;

    private Class<?> type;

    private Function<UserAccount, Object> accessor;

    private ReadWriteEnum rw;

    private FieldEnum(String name, Class<?> type, Function<UserAccount, Object> accessor, ReadWriteEnum rw) {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    public String getName() {
      return this.name;
    }

    public Class<?> getType() {
      return this.type;
    }

    public Function<UserAccount, Object> getAccessor() {
      return this.accessor;
    }

    public ReadWriteEnum getReadWrite() {
      return this.rw;
    }
  }

  /**
   * Object representing updates for the UserAccount resource
   */
  public static class Patch extends SerenityPatch {
    /**
     * Values carried by the patch; whether each was actually set is tracked separately in the key
     * set passed to the superclass.
     */
    private Boolean allowRunAs;

    private Boolean enabled;

    @JsonCreator
    protected Patch() {
      // Jackson starts from an empty key set; each property it then binds goes through a setter or
      // setUnknown, and each of those adds a key.
      super(new HashSet<>());
    }

    /**
     * Keys and values are taken independently, so a key with a null value, or a value whose key is
     * missing, is accepted as given.
     */
    public Patch(Set<String> patchKeys, Boolean allowRunAs, Boolean enabled) {
      super(patchKeys);
      this.allowRunAs = allowRunAs;
      this.enabled = enabled;
    }

    @JsonProperty("allow_run_as")
    public Patch setAllowRunAs(Boolean allowRunAs) {
      // The key is added even when the value is null, so an explicit null counts as a set field.
      addKey(Field.ALLOW_RUN_AS);
      this.allowRunAs = allowRunAs;
      return this;
    }

    @JsonProperty("enabled")
    public Patch setEnabled(Boolean enabled) {
      addKey(Field.ENABLED);
      this.enabled = enabled;
      return this;
    }

    public boolean isAllowRunAsSet() {
      return isSet(Field.ALLOW_RUN_AS);
    }

    /**
     * Wraps the value together with the set flag, letting callers tell an explicit null apart from
     * a field the patch leaves untouched.
     */
    public OptionallySet<Boolean> isAllowRunAs() {
      return OptionallySet.of(this.allowRunAs, isSet(Field.ALLOW_RUN_AS));
    }

    public boolean isEnabledSet() {
      return isSet(Field.ENABLED);
    }

    public OptionallySet<Boolean> isEnabled() {
      return OptionallySet.of(this.enabled, isSet(Field.ENABLED));
    }

    /**
     * Follows the same rule as the Patch setters: each value method also records its key.
     */
    public static class Builder {
      private Set<String> patchKeys = new HashSet<>();

      private Boolean allowRunAs;

      private Boolean enabled;

      public Builder() {
      }

      public Builder(Patch original) {
        // Starts from the original's keys and values, so the copy sets the same fields.
        addPatchKeys(original.getPatchKeys());
        this.allowRunAs = original.isAllowRunAs().orElse(null);
        this.enabled = original.isEnabled().orElse(null);
      }

      public Builder addPatchKeys(String patchKeys) {
        this.patchKeys.add(patchKeys);
        return this;
      }

      public Builder addPatchKeys(Collection<String> patchKeys) {
        this.patchKeys.addAll(patchKeys);
        return this;
      }

      /**
       * Removing a key leaves the stored value in place; the built patch then carries that value
       * without its key.
       */
      public Builder removePatchKeys(String patchKeys) {
        this.patchKeys.remove(patchKeys);
        return this;
      }

      public Builder clearPatchKeys() {
        this.patchKeys.clear();
        return this;
      }

      public Builder allowRunAs(Boolean allowRunAs) {
        addPatchKeys(Field.ALLOW_RUN_AS);
        this.allowRunAs = allowRunAs;
        return this;
      }

      public Builder enabled(Boolean enabled) {
        addPatchKeys(Field.ENABLED);
        this.enabled = enabled;
        return this;
      }

      /**
       * No validation happens here; keys and values are passed through as they stand.
       */
      public Patch build() {
        return new Patch(patchKeys, allowRunAs, enabled);
      }
    }

    @Override
    public boolean equals(Object other) {
      if (this == other)
        return true;
      if (!(other instanceof Patch))
        return false;
      Patch that = (Patch) other;
      // Requires the superclass to agree plus equal values for both fields; Objects.equal treats
      // two nulls as equal.
      return super.equals(that) && Objects.equal(allowRunAs, that.allowRunAs) && Objects.equal(enabled, that.enabled);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(super.hashCode(), allowRunAs, enabled);
    }

    @Override
    public String toString() {
      // omitNullValues drops null fields, so an unset flag does not appear in the output.
      return MoreObjects.toStringHelper(Patch.class).add("allowRunAs", allowRunAs).add("enabled", enabled)
              .add("super", super.toString()).omitNullValues().toString();
    }

    public static Builder builder() {
      return new Builder();
    }

    public static Builder builder(Patch copy) {
      return new Builder(copy);
    }

    @Override
    protected void serializeHelper(BiConsumer<String, Object> out) {
      // Hands each field name with its current value to out, null included; the key set is not
      // consulted here.
      out.accept(Field.ALLOW_RUN_AS, allowRunAs);
      out.accept(Field.ENABLED, enabled);
    }

    @JsonAnySetter
    protected void setUnknown(String key, Object value) {
      // Any JSON property without a matching setter is recorded as a patch key, but its value is
      // discarded.
      addKey(key);
    }
  }

  /**
   * allowRunAs may be null; enabled must not be.
   */
  @JsonCreator
  public UserAccount(@JsonProperty("_type") ResourceTypeEnum resourceType,
          @JsonProperty("_last_modified") DateTime lastModified,
          @JsonProperty("_system_id") String systemId,
          @JsonProperty("_tenant_id") String tenantId,
          @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
          @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
          @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
          @JsonProperty("_trash") Boolean trash,
          @JsonProperty(value = UserAccount.Field.ALLOW_RUN_AS) Boolean allowRunAs,
          @JsonProperty(value = UserAccount.Field.ENABLED) Boolean enabled) {
    super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
    this.allowRunAs = allowRunAs;

    // Throws NullPointerException with this message when enabled is null, whether the call comes
    // from Jackson or from Builder.build.
    Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
    this.enabled = enabled;
  }

  /**
   * NON_EMPTY tells Jackson to leave out an empty Optional, so a null allowRunAs is not written.
   */
  @JsonProperty(UserAccount.Field.ALLOW_RUN_AS)
  @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
  public Optional<Boolean> isAllowRunAs() {
    return Optional.ofNullable(this.allowRunAs);
  }

  @JsonProperty(value = UserAccount.Field.ENABLED)
  public Boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Builder for {@code UserAccount} instances.
   */
  public static class Builder {
    /**
     * Defaults to USER_ACCOUNT; the setter is protected, so only subclasses or this package can
     * change it.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.USER_ACCOUNT;

    private DateTime lastModified;

    private String systemId;

    private String tenantId;

    /**
     * Entries gather across calls; a later put for the same key replaces the earlier one.
     */
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();

    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

    private Map<String, SerenityResource> limits = new HashMap<>();

    private Boolean trash;

    private Boolean allowRunAs;

    private Boolean enabled;

    public Builder() {
    }

    public Builder(UserAccount original) {
      // Unwraps the original's Optionals back into nullable fields; enabled is copied directly
      // since a constructed account always has one.
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      this.tenantId = original.getTenantId().orElse(null);
      addLinks(original.getLinks());
      addEmbedded(original.getEmbedded());
      addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.allowRunAs = original.isAllowRunAs().orElse(null);
      this.enabled = original.isEnabled();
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

    public Builder tenantId(String tenantId) {
      this.tenantId = tenantId;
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

    public Builder allowRunAs(Boolean allowRunAs) {
      this.allowRunAs = allowRunAs;
      return this;
    }

    public Builder enabled(Boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);
      // Replaces rather than merges: existing links are cleared first, then each link's rel maps
      // to its href, so for two links with the same rel the later one wins.
      this.links.clear();
      links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
      return this;
    }

    public UserAccount build() {
      // Throws NullPointerException if enabled was never set. ImmutableMap.copyOf rejects null
      // keys or values in links or limits and snapshots them, so later builder changes do not
      // reach the built account; embedded is passed as the builder's own map.
      return new UserAccount(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded,
              ImmutableMap.copyOf(limits), trash, allowRunAs, enabled);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof UserAccount))
      return false;
    UserAccount that = (UserAccount) other;
    // Same rule as Patch: superclass state plus both flags, with nulls counted as equal.
    return super.equals(that) && Objects.equal(allowRunAs, that.allowRunAs) && Objects.equal(enabled, that.enabled);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), allowRunAs, enabled);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(UserAccount.class).add("allowRunAs", allowRunAs).add("enabled", enabled)
            .add("super", super.toString()).omitNullValues().toString();
  }

  /**
   * Creates a builder for {@code UserAccount} instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Creates a copy builder for {@code UserAccount} instances.
   * 
   * @param copy
   *          instance to copy
   */
  public static Builder builder(UserAccount copy) {
    return new Builder(copy);
  }
}
