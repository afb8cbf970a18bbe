/*
 * Models a time-configuration resource with an optional external time server name, an optional
 * enabled flag and a required timestamp, on top of the common resource metadata held by
 * SerenityResource. Jackson creates instances through the annotated constructor, and code creates
 * them through Builder; both paths end in that constructor, which rejects a missing time. The
 * nested Patch describes a partial update: each setter also records its JSON key, so a field
 * explicitly set to null can be told apart from one never mentioned. FieldEnum ties each JSON name
 * to a Java type, an accessor and a read/write mode.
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

public class ConfigTime extends SerenityResource {
  /**
   * Null when the server is absent; the getter wraps it in an Optional instead of exposing null.
   */
  private final String externalTimeServer;

  private final Boolean externalTimeServerEnabled;

  /**
   * Never null once constructed, because the constructor checks it before assigning.
   */
  private final DateTime time;

  public static final class Field {
    public static final String EXTERNAL_TIME_SERVER = "external_time_server";

    public static final String EXTERNAL_TIME_SERVER_ENABLED = "external_time_server_enabled";

    public static final String TIME = "time";
  }

  /**
   * The accessor is the public getter, so for the two optional fields it yields an Optional rather
   * than a bare String or Boolean.
   */
  public static enum FieldEnum implements SerenityField<ConfigTime> {
    EXTERNAL_TIME_SERVER(
      "external_time_server",
      String.class,
      ConfigTime::getExternalTimeServer,
      ReadWriteEnum.RW
    ),

    EXTERNAL_TIME_SERVER_ENABLED(
      "external_time_server_enabled",
      Boolean.class,
      ConfigTime::isExternalTimeServerEnabled,
      ReadWriteEnum.RW
    ),

    TIME("time", DateTime.class, ConfigTime::getTime, ReadWriteEnum.RW);

    private String name;

    private Class<?> type;

    private Function<ConfigTime, Object> accessor;

    private ReadWriteEnum rw;

    FieldEnum(
      String name,
      Class<?> type,
      Function<ConfigTime, Object> accessor,
      ReadWriteEnum rw
    ) {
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

    public Function<ConfigTime, Object> getAccessor() {
      return accessor;
    }

    public ReadWriteEnum getReadWrite() {
      return rw;
    }
  }

  /**
   * Keeps values in its own fields and keeps the set of touched keys in SerenityPatch through
   * addKey and isSet; the key set, not the value, decides whether a field takes part in the
   * update.
   */
  public static class Patch extends SerenityPatch {
    private String externalTimeServer;

    private Boolean externalTimeServerEnabled;

    private DateTime time;

    @JsonCreator
    protected Patch() {
      super(new HashSet<>());
    }

    /**
     * Takes the key set as given and does not check it against which values are non-null.
     */
    public Patch(
      Set<String> patchKeys,
      String externalTimeServer,
      Boolean externalTimeServerEnabled,
      DateTime time
    ) {
      super(patchKeys);

      this.externalTimeServer = externalTimeServer;

      this.externalTimeServerEnabled = externalTimeServerEnabled;

      this.time = time;
    }

    @JsonProperty("external_time_server")
    public Patch setExternalTimeServer(String externalTimeServer) {
      // The key is recorded even when the value is null, which is how a patch can ask to clear a
      // field.
      addKey("external_time_server");

      this.externalTimeServer = externalTimeServer;

      return this;
    }

    @JsonProperty("external_time_server_enabled")
    public Patch setExternalTimeServerEnabled(Boolean externalTimeServerEnabled) {
      addKey("external_time_server_enabled");

      this.externalTimeServerEnabled = externalTimeServerEnabled;

      return this;
    }

    @JsonProperty("time")
    public Patch setTime(DateTime time) {
      addKey("time");

      this.time = time;

      return this;
    }

    public boolean isExternalTimeServerSet() {
      return isSet("external_time_server");
    }

    /**
     * Pairs the stored value with whether its key was recorded, so callers see the difference
     * between "unset" and "set to null".
     */
    public OptionallySet<String> getExternalTimeServer() {
      return OptionallySet.of(
        this.externalTimeServer,
        isSet("external_time_server")
      );
    }

    public boolean isExternalTimeServerEnabledSet() {
      return isSet("external_time_server_enabled");
    }

    public OptionallySet<Boolean> isExternalTimeServerEnabled() {
      return OptionallySet.of(
        this.externalTimeServerEnabled,
        isSet("external_time_server_enabled")
      );
    }

    public boolean isTimeSet() {
      return isSet("time");
    }

    public OptionallySet<DateTime> getTime() {
      return OptionallySet.of(this.time, isSet("time"));
    }

    /**
     * Field setters here also record keys, but addPatchKeys and removePatchKeys change keys on
     * their own. Removing a key after setting its value keeps the value while marking the field as
     * unset.
     */
    public static class Builder {
      private Set<String> patchKeys = new HashSet<>();

      private String externalTimeServer;

      private Boolean externalTimeServerEnabled;

      private DateTime time;

      public Builder() {}

      /**
       * Copies the original's keys first, then reads each value through the OptionallySet getters.
       */
      public Builder(Patch original) {
        addPatchKeys(original.getPatchKeys());

        this.externalTimeServer =
          original.getExternalTimeServer().orElse(null);

        this.externalTimeServerEnabled =
          original.isExternalTimeServerEnabled().orElse(null);

        this.time = original.getTime().orElse(null);
      }

      public Builder addPatchKeys(String patchKeys) {
        this.patchKeys.add(patchKeys);

        return this;
      }

      public Builder addPatchKeys(Collection<String> patchKeys) {
        this.patchKeys.addAll(patchKeys);

        return this;
      }

      public Builder removePatchKeys(String patchKeys) {
        this.patchKeys.remove(patchKeys);

        return this;
      }

      public Builder clearPatchKeys() {
        patchKeys.clear();

        return this;
      }

      public Builder externalTimeServer(String externalTimeServer) {
        addPatchKeys("external_time_server");

        this.externalTimeServer = externalTimeServer;

        return this;
      }

      public Builder externalTimeServerEnabled(Boolean externalTimeServerEnabled) {
        addPatchKeys("external_time_server_enabled");

        this.externalTimeServerEnabled = externalTimeServerEnabled;

        return this;
      }

      public Builder time(DateTime time) {
        addPatchKeys("time");

        this.time = time;

        return this;
      }

      /**
       * Passes the builder's own key set straight to the Patch constructor.
       */
      public Patch build() {
        return new Patch(
          patchKeys,
          externalTimeServer,
          externalTimeServerEnabled,
          time
        );
      }
    }

    /**
     * Compares the superclass state first, then the three field values.
     */
    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }

      if (!(other instanceof Patch)) {
        return false;
      }

      Patch that = (Patch) other;

      return (
        (super.equals(that)) &&
        Objects.equal(this.externalTimeServer, that.externalTimeServer) &&
        Objects.equal(
          this.externalTimeServerEnabled,
          that.externalTimeServerEnabled
        ) &&
        Objects.equal(this.time, that.time)
      );
    }

    /**
     * Combines the superclass hash with the same three fields that equals compares, so equal
     * patches hash alike.
     */
    public int hashCode() {
      return Objects.hashCode(
        super.hashCode(),
        this.externalTimeServer,
        this.externalTimeServerEnabled,
        this.time
      );
    }

    public String toString() {
      return MoreObjects
        .toStringHelper(Patch.class)
        .add("externalTimeServer", this.externalTimeServer)
        .add("externalTimeServerEnabled", this.externalTimeServerEnabled)
        .add("time", this.time)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
    }

    public static Builder builder() {
      return new Builder();
    }

    public static Builder builder(Patch copy) {
      return new Builder(copy);
    }

    /**
     * Emits all three name/value pairs every time, including nulls and fields whose keys were
     * never recorded.
     */
    protected void serializeHelper(BiConsumer<String, Object> out) {
      out.accept("external_time_server", this.externalTimeServer);

      out.accept(
        "external_time_server_enabled",
        this.externalTimeServerEnabled
      );

      out.accept("time", this.time);
    }

    // Unknown JSON properties are recorded as patch keys; their values are dropped.
    @JsonAnySetter
    protected void setUnknown(String key, Object value) {
      addKey(key);
    }
  }

  /**
   * Metadata arguments go to SerenityResource unchanged; only the three time fields are handled
   * here.
   */
  @JsonCreator
  public ConfigTime(
    @JsonProperty("_type") ResourceTypeEnum resourceType,
    @JsonProperty("_last_modified") DateTime lastModified,
    @JsonProperty("_system_id") String systemId,
    @JsonDeserialize(using = LinksDeserializer.class)
    @JsonProperty("_links")
    ImmutableMap<SerenityRelationEnum, URI> links,
    @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
    @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
    @JsonProperty("_trash") Boolean trash,
    @JsonProperty("external_time_server") String externalTimeServer,
    @JsonProperty("external_time_server_enabled") Boolean externalTimeServerEnabled,
    @JsonProperty("time") DateTime time
  ) {
    super(
      resourceType,
      lastModified,
      systemId,
      links,
      embedded,
      limits,
      trash
    );

    this.externalTimeServer = externalTimeServer;

    this.externalTimeServerEnabled = externalTimeServerEnabled;

    // Runs after the superclass call, so JSON without "time" (or with a null time) fails here with
    // a NullPointerException carrying this message.
    Preconditions.checkNotNull(time, "time (DateTime) is a required field");

    this.time = time;
  }

  /**
   * Optional fields are wrapped on each call; NON_EMPTY is the inclusion rule applied to them when
   * serializing.
   */
  @JsonProperty("external_time_server")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getExternalTimeServer() {
    return Optional.ofNullable(externalTimeServer);
  }

  @JsonProperty("external_time_server_enabled")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Boolean> isExternalTimeServerEnabled() {
    return Optional.ofNullable(externalTimeServerEnabled);
  }

  @JsonProperty("time")
  public DateTime getTime() {
    return time;
  }

  /**
   * Collects values in mutable maps and fields; nothing is checked until build() calls the
   * constructor.
   */
  public static class Builder {
    /**
     * Defaults to CONFIG_TIME so callers rarely need the protected resourceType setter.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.CONFIG_TIME;

    private DateTime lastModified;

    private String systemId;

    private Map<SerenityRelationEnum, URI> links = new HashMap<>();

    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

    private Map<String, SerenityResource> limits = new HashMap<>();

    private Boolean trash;

    private String externalTimeServer;

    private Boolean externalTimeServerEnabled;

    private DateTime time;

    public Builder() {}

    /**
     * Copies every value from the original; time is copied directly because its getter does not
     * return an Optional.
     */
    public Builder(ConfigTime original) {
      this.resourceType = original.getResourceType();

      this.lastModified = original.getLastModified().orElse(null);

      this.systemId = original.getSystemId().orElse(null);

      // Merged into the builder's existing maps with putAll, so copied entries overwrite same-key
      // entries.
      addLinks(original.getLinks());

      addEmbedded(original.getEmbedded());

      addLimits(original.getLimits());

      this.trash = original.isTrash().orElse(null);

      this.externalTimeServer =
        original.getExternalTimeServer().orElse(null);

      this.externalTimeServerEnabled =
        original.isExternalTimeServerEnabled().orElse(null);

      this.time = original.getTime();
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

    public Builder externalTimeServer(String externalTimeServer) {
      this.externalTimeServer = externalTimeServer;

      return this;
    }

    public Builder externalTimeServerEnabled(Boolean externalTimeServerEnabled) {
      this.externalTimeServerEnabled = externalTimeServerEnabled;

      return this;
    }

    public Builder time(DateTime time) {
      this.time = time;

      return this;
    }

    /**
     * Replaces all current links with the given ones, keyed by rel. If two links share a rel, the
     * later one wins: SELF→a followed by SELF→b leaves only b. A null collection fails the check
     * before clear(), so the existing links survive.
     */
    public Builder links(Collection<SerenityLink> links) {
      Preconditions.checkNotNull(links);

      this.links.clear();

      links.forEach(
        link -> {
          // The previous URI returned by put is assigned but not used.
          URI uri = this.links.put(link.getRel(), link.getHref());
        }
      );

      return this;
    }

    /**
     * A null time makes this throw in the constructor. Links and limits are copied into
     * ImmutableMap, which rejects null keys or values; embedded is passed as the builder's own
     * HashMap.
     */
    public ConfigTime build() {
      return new ConfigTime(
        resourceType,
        lastModified,
        systemId,
        ImmutableMap.copyOf(links),
        embedded,
        ImmutableMap.copyOf(limits),
        trash,
        externalTimeServer,
        externalTimeServerEnabled,
        time
      );
    }
  }

  /**
   * Uses instanceof, so a subclass instance can compare equal when its superclass state and all
   * three fields match.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    if (!(other instanceof ConfigTime)) {
      return false;
    }

    ConfigTime that = (ConfigTime) other;

    return (
      (super.equals(that)) &&
      Objects.equal(this.externalTimeServer, that.externalTimeServer) &&
      Objects.equal(
        this.externalTimeServerEnabled,
        that.externalTimeServerEnabled
      ) &&
      Objects.equal(this.time, that.time)
    );
  }

  /**
   * Uses the same fields as equals, which keeps equal resources in the same hash bucket.
   */
  public int hashCode() {
    return Objects.hashCode(
      super.hashCode(),
      this.externalTimeServer,
      this.externalTimeServerEnabled,
      this.time
    );
  }

  /**
   * omitNullValues drops absent fields, so a resource with no external server prints only time and
   * the superclass string.
   */
  public String toString() {
    return MoreObjects
      .toStringHelper(ConfigTime.class)
      .add("externalTimeServer", this.externalTimeServer)
      .add("externalTimeServerEnabled", this.externalTimeServerEnabled)
      .add("time", this.time)
      .add("super", super.toString())
      .omitNullValues()
      .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Starts a builder already filled from an existing resource; changing the builder leaves that
   * resource as it was.
   */
  public static Builder builder(ConfigTime copy) {
    return new Builder(copy);
  }
}
