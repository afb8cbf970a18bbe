package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A new member resource.
 */
public class NewMember extends SerenityResource
{
  /**
   * JSON property names shared by the constructor parameters, the getters and FieldEnum. Renaming
   * a value changes the serialized form.
   */
  public static final class Field
  {
    public static final String BANDWIDTH = "bandwidth";
    public static final String HOST = "host";
    public static final String PASSWORD = "password";
    public static final String PORT = "port";
    public static final String RTSP_CAPABILITY = "rtsp_capability";
    public static final String USERNAME = "username";
  }

  /**
   * Read-only field descriptors. Only RTSP_CAPABILITY's accessor yields an Optional; the others
   * return the value directly.
   */
  public enum FieldEnum implements SerenityField<NewMember>
  {
    BANDWIDTH(Field.BANDWIDTH, Integer.class, NewMember::getBandwidth, ReadWriteEnum.R),
    HOST(Field.HOST, Host.class, NewMember::getHost, ReadWriteEnum.R),
    PASSWORD(Field.PASSWORD, String.class, NewMember::getPassword, ReadWriteEnum.R),
    PORT(Field.PORT, Integer.class, NewMember::getPort, ReadWriteEnum.R),
    RTSP_CAPABILITY(Field.RTSP_CAPABILITY, RtspCapabilityEnum.class, NewMember::getRtspCapability, ReadWriteEnum.R),
    USERNAME(Field.USERNAME, String.class, NewMember::getUsername, ReadWriteEnum.R);
    private String name;
    private Class<?> type;
    private Function<NewMember, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(String name, Class<?> type, Function<NewMember, Object> accessor, ReadWriteEnum rw)
    {
      this.name = name;
      this.type = type;
      this.accessor = accessor;
      this.rw = rw;
    }

    public String getName()
    {
      return name;
    }

    public Class<?> getType()
    {
      return type;
    }

    @Override
    public Function<NewMember, Object> getAccessor()
    {
      return accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite()
    {
      return rw;
    }
  }

  private final Integer bandwidth;
  private final Host host;
  private final String password;
  private final Integer port;
  private final RtspCapabilityEnum rtspCapability;
  private final String username;

  /**
   * Jackson entry point, also used by Builder.build(). Bandwidth, host, password, port and
   * username are required; rtspCapability and all the metadata may be null.
   */
  @JsonCreator
  public NewMember(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
      @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty(NewMember.Field.BANDWIDTH) Integer bandwidth,
      @JsonProperty(NewMember.Field.HOST) Host host,
      @JsonProperty(NewMember.Field.PASSWORD) String password,
      @JsonProperty(NewMember.Field.PORT) Integer port,
      @JsonProperty(NewMember.Field.RTSP_CAPABILITY) RtspCapabilityEnum rtspCapability,
      @JsonProperty(NewMember.Field.USERNAME) String username)
  {
    // The shared metadata is kept by SerenityResource and is compared in equals through super.
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    // The checks run in field order, so when several fields are missing the exception message
    // names bandwidth first, then host, password, port and username.
    this.bandwidth = Preconditions.checkNotNull(bandwidth, "bandwidth (Integer) is a required field");
    this.host = Preconditions.checkNotNull(host, "host (Host) is a required field");
    this.password = Preconditions.checkNotNull(password, "password (String) is a required field");
    this.port = Preconditions.checkNotNull(port, "port (Integer) is a required field");
    // The only optional member field. It is stored as null and exposed as an Optional.
    this.rtspCapability = rtspCapability;
    this.username = Preconditions.checkNotNull(username, "username (String) is a required field");
  }

  /**
   * The bandwidth of this member.
   */
  @JsonProperty(Field.BANDWIDTH)
  public Integer getBandwidth()
  {
    // Never null, because the constructor rejects null.
    return bandwidth;
  }

  /**
   * The host address.
   */
  @JsonProperty(Field.HOST)
  public Host getHost()
  {
    return host;
  }

  /**
   * The password for the host.
   */
  @JsonProperty(Field.PASSWORD)
  public String getPassword()
  {
    return password;
  }

  /**
   * The port on the host.
   */
  @JsonProperty(Field.PORT)
  public Integer getPort()
  {
    return port;
  }

  /**
   * The RTSP capability.
   */
  @JsonProperty(Field.RTSP_CAPABILITY)
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<RtspCapabilityEnum> getRtspCapability()
  {
    // With NON_EMPTY, an absent capability is omitted from the JSON rather than written as null.
    return Optional.ofNullable(rtspCapability);
  }

  /**
   * The user to log in to the member with.
   */
  @JsonProperty(Field.USERNAME)
  public String getUsername()
  {
    return username;
  }

  /**
   * Applies the same limits as MemberValidationCredentials, with 400 Bad Request: a host of 1 to
   * 1024 characters, a password and username of at most 1024, and a port from 1 to 65535.
   */
  public void validate()
  {
    SerenityPreconditions.checkLength(this.host.toString(), 1, 1024, Field.HOST, SerenityPreconditions.BadRequest);
    SerenityPreconditions.checkLength(this.password, 0, 1024, Field.PASSWORD, SerenityPreconditions.BadRequest);
    SerenityPreconditions.checkValueInRange(this.port, 1L, 65535L, Field.PORT, SerenityPreconditions.BadRequest);
    SerenityPreconditions.checkLength(this.username, 0, 1024, Field.USERNAME, SerenityPreconditions.BadRequest);
  }

  /**
   * Creates builder to build {@link NewMember}.
   *
   * @return created builder
   */
  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Creates builder to build {@link NewMember} and initialize it with the given object.
   *
   * @param copy to copy from.
   * @return created builder
   */
  public static Builder builder(NewMember copy)
  {
    return new Builder(copy);
  }

  /**
   * Builder to build {@link NewMember}.
   */
  public static class Builder
  {
    /**
     * Default type for this class; resourceType() is protected, so only subclasses or package code
     * can replace it.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_MEMBER;
    private DateTime lastModified;
    private String systemId;
    private Map<SerenityRelationEnum, URI> links = new HashMap<>();
    private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private Integer bandwidth;
    private Host host;
    private String password;
    private Integer port;
    private RtspCapabilityEnum rtspCapability;
    private String username;

    public Builder()
    {
    }

    /**
     * Copies every field, so building an untouched copy gives an equal member. The required fields
     * are read directly, because the source already holds non-null values.
     */
    public Builder(NewMember resource)
    {
      this.resourceType = resource.getResourceType();
      this.lastModified = resource.getLastModified().orElse(null);
      this.systemId = resource.getSystemId().orElse(null);
      // The adders fill the builder's own HashMaps. Later edits to the builder leave the source
      // resource's maps unaffected.
      addLinks(resource.getLinks());
      addEmbedded(resource.getEmbedded());
      addLimits(resource.getLimits());
      this.trash = resource.isTrash().orElse(null);
      this.bandwidth = resource.getBandwidth();
      this.host = resource.getHost();
      this.password = resource.getPassword();
      this.port = resource.getPort();
      // Unwrapped to null so that absence carries through build().
      this.rtspCapability = resource.getRtspCapability().orElse(null);
      this.username = resource.getUsername();
    }

    protected Builder resourceType(ResourceTypeEnum resourceType)
    {
      this.resourceType = resourceType;
      return this;
    }

    public Builder lastModified(DateTime lastModified)
    {
      this.lastModified = lastModified;
      return this;
    }

    public Builder systemId(String systemId)
    {
      this.systemId = systemId;
      return this;
    }

    public Builder addLinks(SerenityRelationEnum k, URI v)
    {
      links.put(k, v);
      return this;
    }

    /**
     * Entries whose keys already exist are replaced; other existing entries stay.
     */
    public Builder addLinks(Map<SerenityRelationEnum, URI> links)
    {
      this.links.putAll(links);
      return this;
    }

    public Builder removeLinks(SerenityRelationEnum links)
    {
      this.links.remove(links);
      return this;
    }

    public Builder clearLinks()
    {
      links.clear();
      return this;
    }

    public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v)
    {
      embedded.put(k, v);
      return this;
    }

    public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded)
    {
      this.embedded.putAll(embedded);
      return this;
    }

    public Builder removeEmbedded(SerenityRelationEnum embedded)
    {
      this.embedded.remove(embedded);
      return this;
    }

    public Builder clearEmbedded()
    {
      embedded.clear();
      return this;
    }

    public Builder addLimits(String k, SerenityResource v)
    {
      limits.put(k, v);
      return this;
    }

    public Builder addLimits(Map<String, SerenityResource> limits)
    {
      this.limits.putAll(limits);
      return this;
    }

    public Builder removeLimits(String limits)
    {
      this.limits.remove(limits);
      return this;
    }

    public Builder clearLimits()
    {
      limits.clear();
      return this;
    }

    public Builder trash(Boolean trash)
    {
      this.trash = trash;
      return this;
    }

    /**
     * Sets the {@code bandwidth} and returns a reference to this Builder so that the methods can be chained
     * together.
     *
     * @param bandwidth the {@code bandwidth} to set.
     * @return a reference to this Builder
     */
    public Builder bandwidth(Integer bandwidth)
    {
      this.bandwidth = bandwidth;
      return this;
    }

    /**
     * Sets the {@code host} and returns a reference to this Builder so that the methods can be chained
     * together.
     *
     * @param host the {@code host} to set.
     * @return a reference to this Builder
     */
    public Builder host(Host host)
    {
      this.host = host;
      return this;
    }

    /**
     * Sets the {@code password} and returns a reference to this Builder so that the methods can be chained
     * together.
     *
     * @param password the {@code password} to set.
     * @return a reference to this Builder
     */
    public Builder password(String password)
    {
      this.password = password;
      return this;
    }

    /**
     * Sets the {@code port} and returns a reference to this Builder so that the methods can be chained
     * together.
     *
     * @param port the {@code port} to set.
     * @return a reference to this Builder
     */
    public Builder port(Integer port)
    {
      this.port = port;
      return this;
    }

    /**
     * Sets the {@code rtspCapability} and returns a reference to this Builder so that the methods can be chained
     * together.
     *
     * @param rtspCapability the {@code rtspCapability} to set.
     * @return a reference to this Builder
     */
    public Builder rtspCapability(RtspCapabilityEnum rtspCapability)
    {
      this.rtspCapability = rtspCapability;
      return this;
    }

    public Builder username(String username)
    {
      this.username = username;
      return this;
    }

    /**
     * Replaces all links with the given ones, keyed by their relation.
     */
    public Builder links(Collection<SerenityLink> links)
    {
      // A null collection throws before the existing links are cleared. Otherwise all previous
      // links are replaced, and for a repeated relation the last link wins.
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link ->
      {
        URI uri = this.links.put(link.getRel(), link.getHref());
      });

      return this;
    }

    public NewMember build()
    {
      // Links and limits are copied into immutable maps at this point. Any required field left
      // unset makes this call throw NullPointerException instead of returning a partial member.
      return new NewMember(
          resourceType,
          lastModified,
          systemId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          bandwidth,
          host,
          password,
          port,
          rtspCapability,
          username);
    }
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }

    if (!(other instanceof NewMember))
    {
      return false;
    }

    NewMember that = (NewMember) other;

    // Every field, required or optional, must match along with the superclass state.
    return super.equals(that) &&
           Objects.equal(this.bandwidth, that.bandwidth) &&
           Objects.equal(this.host, that.host) &&
           Objects.equal(this.password, that.password) &&
           Objects.equal(this.port, that.port) &&
           Objects.equal(this.rtspCapability, that.rtspCapability) &&
           Objects.equal(this.username, that.username);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same fields equals compares, keeping the two consistent.
    return Objects.hashCode(super.hashCode(),
        bandwidth,
        host,
        password,
        port,
        rtspCapability,
        username);
  }

  @Override
  public String toString()
  {
    // Absent values are skipped by omitNullValues. The superclass text is appended last.
    return MoreObjects.toStringHelper(NewMember.class)
        .add("bandwidth", bandwidth)
        .add("host", host)
        .add("password", "********")
        .add("port", port)
        .add("rtspCapability", rtspCapability)
        .add("username", username)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }
}
