/*
 * Models one data interface resource that Jackson reads and writes as JSON. Reading goes through
 * the @JsonCreator constructor, where the nested deserializers turn "_links" and "_embedded" keys
 * into relation values; writing goes through the annotated getters, which leave absent optional
 * properties out. Builder.build() calls that same constructor, so the null checks on multicast and
 * protocol hold for deserialized and hand-built instances alike. FieldEnum gives generic code each
 * field's JSON name, value type, getter and access mode. Builder(DataInterface) with setters
 * yields modified copies, and equals, hashCode and toString combine the superclass fields with
 * this class's own fields.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Immutable resource for one data interface. The fields multicast and protocol are
 * required and every other field may be absent, so a built or deserialized instance always has
 * those two set.
 */
public class DataInterface extends SerenityResource {

  /**
   * The relations of a data interface, besides the shared ones (self, edit ...): its endpoint is the
   * stream URI a client opens.
   */
  public enum Rel implements SerenityRel {
    /**
     * The string is the relation key used in "_links"; the link's target carries
     * ResourceTypeEnum.NONE as its resource type, and READ is the operation recorded for following
     * it.
     */
    ENDPOINT("/meldavik/rel/endpoint", ResourceTypeEnum.NONE, CrudOperationEnum.READ);

    /**
     * Built from values(), so lookups by relation string cover every constant in this enum, and a
     * constant added later is picked up without further changes; fromString and both deserializers
     * below share this instance.
     */
    static final EnumUtil<Rel> util = new EnumUtil<>(values());

    private final String rel;
    private final ResourceTypeEnum relType;
    private final CrudOperationEnum crud;

    Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
      this.rel = rel;
      this.relType = relType;
      this.crud = crud;
    }

    @Override
    public String toString() {
      // Returns the relation string rather than the constant name, so printing ENDPOINT yields
      // "/meldavik/rel/endpoint".
      return rel;
    }

    @Override
    public ResourceTypeEnum getRelationResourceType() {
      return relType;
    }

    @Override
    public CrudOperationEnum getCrudOperationEnum() {
      return crud;
    }

    public static Optional<Rel> fromString(String value) {
      // Matching is done by util, which knows only the constants of this enum; relations shared by
      // all resources are not resolved here.
      return util.toEnum(value);
    }
  }

  /**
   * Reads "_links" by this resource's own relations first, then the shared ones.
   */
  public static class RelDeserializer extends RelsDeserializer<Rel> {
    private static final long serialVersionUID = 1L;

    public RelDeserializer() {
      // Handing Rel.util to the base deserializer lets it resolve this resource's own relation
      // strings when reading the "_links" object.
      super(Rel.util);
    }
  }

  /**
   * Reads "_embedded" in the same way as RelDeserializer reads "_links", resolving keys with this
   * resource's relations through Rel.util.
   */
  public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
    private static final long serialVersionUID = 1L;

    public EmbedRelDeserializer() {
      super(Rel.util);
    }
  }

  /** Field names of the DataInterface resource. */
  public static final class Field {
    public static final String BITRATE = "bitrate";
    public static final String DATA_ENCODING_ID = "data_encoding_id";
    public static final String ENDPOINT = "endpoint";
    public static final String FORMAT = "format";
    public static final String FRAMERATE = "framerate";
    public static final String MULTICAST = "multicast";
    public static final String MULTICAST_TEST_IP = "multicast_test_ip";
    public static final String MULTICAST_TEST_PORT = "multicast_test_port";
    public static final String PROTOCOL = "protocol";
    public static final String RENDER_TYPE = "render_type";
    public static final String TRANSCODED = "transcoded";
    public static final String X_RESOLUTION = "x_resolution";
    public static final String Y_RESOLUTION = "y_resolution";
  }

  /**
   * Every constant is marked ReadWriteEnum.R. The accessor returns whatever the getter returns: an
   * Optional for most fields, but the raw value for endpoint, multicast and protocol. So getType()
   * names the element type, not the accessor's result; for example BITRATE reports Integer.class
   * while its accessor yields Optional<Integer>.
   */
  public enum FieldEnum implements SerenityField<DataInterface> {
    BITRATE(
        "bitrate",
        Integer.class,
        DataInterface::getBitrate,
        ReadWriteEnum.R),
    DATA_ENCODING_ID(
        "data_encoding_id",
        String.class,
        DataInterface::getDataEncodingId,
        ReadWriteEnum.R),
    ENDPOINT(
        "endpoint",
        String.class,
        DataInterface::getEndpoint,
        ReadWriteEnum.R),
    FORMAT(
        "format",
        StreamFormatEnum.class,
        DataInterface::getFormat,
        ReadWriteEnum.R),
    FRAMERATE(
        "framerate",
        Double.class,
        DataInterface::getFramerate,
        ReadWriteEnum.R),
    MULTICAST(
        "multicast",
        Boolean.class,
        DataInterface::isMulticast,
        ReadWriteEnum.R),
    MULTICAST_TEST_IP(
        "multicast_test_ip",
        Ip.class,
        DataInterface::getMulticastTestIp,
        ReadWriteEnum.R),
    MULTICAST_TEST_PORT(
        "multicast_test_port",
        Integer.class,
        DataInterface::getMulticastTestPort,
        ReadWriteEnum.R),
    PROTOCOL(
        "protocol",
        StreamProtocolEnum.class,
        DataInterface::getProtocol,
        ReadWriteEnum.R),
    RENDER_TYPE(
        "render_type",
        RenderTypeEnum.class,
        DataInterface::getRenderType,
        ReadWriteEnum.R),
    TRANSCODED(
        "transcoded",
        Boolean.class,
        DataInterface::isTranscoded,
        ReadWriteEnum.R),
    X_RESOLUTION(
        "x_resolution",
        Integer.class,
        DataInterface::getXResolution,
        ReadWriteEnum.R),
    Y_RESOLUTION(
        "y_resolution",
        Integer.class,
        DataInterface::getYResolution,
        ReadWriteEnum.R);

    /**
     * Assigned only by the enum constructor and never changed afterwards, although not declared
     * final.
     */
    private String name;
    private Class<?> type;
    private Function<DataInterface, Object> accessor;
    private ReadWriteEnum rw;

    FieldEnum(
        String name,
        Class<?> type,
        Function<DataInterface, Object> accessor,
        ReadWriteEnum rw) {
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

    @Override
    public Function<DataInterface, Object> getAccessor() {
      return this.accessor;
    }

    @Override
    public ReadWriteEnum getReadWrite() {
      return this.rw;
    }
  }

  /**
   * Optional fields are stored as nullable references; the getters wrap them in Optional on every
   * call, and null means the property was absent.
   */
  private final Integer bitrate;
  private final String dataEncodingId;
  private final String endpoint;
  private final StreamFormatEnum format;
  private final Double framerate;
  private final Boolean multicast;
  private final Ip multicastTestIp;
  private final Integer multicastTestPort;
  private final StreamProtocolEnum protocol;
  private final RenderTypeEnum renderType;
  private final Boolean transcoded;
  private final Integer xResolution;
  private final Integer yResolution;

  /**
   * Jackson builds instances through this constructor. It checks the required fields here, so a
   * JSON document missing multicast or protocol fails to deserialize with a
   * NullPointerException carrying the given message. The same check applies to Builder.build().
   */
  @JsonCreator
  public DataInterface(
      @JsonProperty("_type") ResourceTypeEnum resourceType,
      @JsonProperty("_last_modified") DateTime lastModified,
      @JsonProperty("_system_id") String systemId,
      @JsonProperty("_links")
          @JsonDeserialize(using = RelDeserializer.class)
          ImmutableMap<SerenityRel, URI> links,
      @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
      @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
      @JsonProperty("_trash") Boolean trash,
      @JsonProperty("bitrate") Integer bitrate,
      @JsonProperty("data_encoding_id") String dataEncodingId,
      @JsonProperty("endpoint") String endpoint,
      @JsonProperty("format") StreamFormatEnum format,
      @JsonProperty("framerate") Double framerate,
      @JsonProperty("multicast") Boolean multicast,
      @JsonProperty("multicast_test_ip") Ip multicastTestIp,
      @JsonProperty("multicast_test_port") Integer multicastTestPort,
      @JsonProperty("protocol") StreamProtocolEnum protocol,
      @JsonProperty("render_type") RenderTypeEnum renderType,
      @JsonProperty("transcoded") Boolean transcoded,
      @JsonProperty("x_resolution") Integer xResolution,
      @JsonProperty("y_resolution") Integer yResolution) {
    // Shared metadata (type, modification time, system id, links, embedded, limits, trash) is
    // handed to SerenityResource, which owns those values and its own equality for them.
    super(resourceType, lastModified, systemId, links, embedded, limits, trash);

    this.bitrate = bitrate;
    this.dataEncodingId = dataEncodingId;

    // The endpoint field is the 4.9 form of the endpoint link (see DataInterfaceV49); newer
    // interfaces carry only the link, so it may be null.
    this.endpoint = endpoint;

    this.format = format;
    this.framerate = framerate;

    // Guava's checkNotNull throws NullPointerException with this message. Multicast is checked
    // before protocol, so when both are missing the error names multicast only.
    Preconditions.checkNotNull(multicast, "multicast (Boolean) is a required field");
    this.multicast = multicast;

    this.multicastTestIp = multicastTestIp;
    this.multicastTestPort = multicastTestPort;

    Preconditions.checkNotNull(protocol, "protocol (StreamProtocolEnum) is a required field");
    this.protocol = protocol;

    this.renderType = renderType;
    this.transcoded = transcoded;
    this.xResolution = xResolution;
    this.yResolution = yResolution;
  }

  /** Average bit rate of stream */
  @JsonProperty("bitrate")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getBitrate() {
    // With NON_EMPTY, an absent bitrate is left out of the written JSON instead of being written
    // as null.
    return Optional.ofNullable(bitrate);
  }

  @JsonProperty("data_encoding_id")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getDataEncodingId() {
    return Optional.ofNullable(dataEncodingId);
  }

  /** Data Interface Address */
  @JsonProperty("endpoint")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getEndpoint() {
    // The only optional field returned raw rather than as an Optional; callers must handle null
    // themselves, and NON_NULL drops the property from JSON when it is null.
    return endpoint;
  }

  /** Stream format for this interface */
  @JsonProperty("format")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<StreamFormatEnum> getFormat() {
    return Optional.ofNullable(format);
  }

  /** The number of frames per second for this stream */
  @JsonProperty("framerate")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Double> getFramerate() {
    return Optional.ofNullable(framerate);
  }

  @JsonProperty("multicast")
  public Boolean isMulticast() {
    // Never null on a constructed instance because of the constructor check, and with no
    // JsonInclude rule the property is always written.
    return multicast;
  }

  /** Multicast address supported by this data interface */
  @JsonProperty("multicast_test_ip")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Ip> getMulticastTestIp() {
    return Optional.ofNullable(multicastTestIp);
  }

  /** Multicast port supported by this data interface */
  @JsonProperty("multicast_test_port")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getMulticastTestPort() {
    return Optional.ofNullable(multicastTestPort);
  }

  /** Protocol used by this data interface */
  @JsonProperty("protocol")
  public StreamProtocolEnum getProtocol() {
    // Guaranteed non-null by the constructor and always present in the written JSON.
    return protocol;
  }

  /** Recommended rendering type */
  @JsonProperty("render_type")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<RenderTypeEnum> getRenderType() {
    return Optional.ofNullable(renderType);
  }

  @JsonProperty("transcoded")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Boolean> isTranscoded() {
    // Uses the is prefix like isMulticast but returns an Optional, because transcoded, unlike
    // multicast, may be absent.
    return Optional.ofNullable(transcoded);
  }

  /** Stream X pixel resolution */
  @JsonProperty("x_resolution")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getXResolution() {
    return Optional.ofNullable(xResolution);
  }

  /** Stream Y pixel resolution */
  @JsonProperty("y_resolution")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Integer> getYResolution() {
    return Optional.ofNullable(yResolution);
  }

  public static class Builder {
    /**
     * Defaults to DATA_INTERFACE; the setter is protected, so only subclasses or this package can
     * give a built instance another type.
     */
    private ResourceTypeEnum resourceType = ResourceTypeEnum.DATA_INTERFACE;
    private DateTime lastModified;
    private String systemId;
    /**
     * Mutable working maps; build() copies links and limits into ImmutableMaps, so later edits to
     * the builder do not reach instances already built.
     */
    private Map<SerenityRel, URI> links = new HashMap<>();
    private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
    private Map<String, SerenityResource> limits = new HashMap<>();
    private Boolean trash;
    private Integer bitrate;
    private String dataEncodingId;
    private String endpoint;
    private StreamFormatEnum format;
    private Double framerate;
    private Boolean multicast;
    private Ip multicastTestIp;
    private Integer multicastTestPort;
    private StreamProtocolEnum protocol;
    private RenderTypeEnum renderType;
    private Boolean transcoded;
    private Integer xResolution;
    private Integer yResolution;

    public Builder() {}

    /**
     * Each Optional getter is unwrapped back to null, so building straight from this copy gives an
     * instance that equals the original in this class's fields.
     */
    public Builder(DataInterface original) {
      this.resourceType = original.getResourceType();
      this.lastModified = original.getLastModified().orElse(null);
      this.systemId = original.getSystemId().orElse(null);
      // Entries are copied into the builder's own maps instead of sharing the original's maps, so
      // adding or removing links on the copy leaves the original unchanged.
      this.addLinks(original.getLinks());
      this.addEmbedded(original.getEmbedded());
      this.addLimits(original.getLimits());
      this.trash = original.isTrash().orElse(null);
      this.bitrate = original.getBitrate().orElse(null);
      this.dataEncodingId = original.getDataEncodingId().orElse(null);
      this.endpoint = original.getEndpoint();
      this.format = original.getFormat().orElse(null);
      this.framerate = original.getFramerate().orElse(null);
      this.multicast = original.isMulticast();
      this.multicastTestIp = original.getMulticastTestIp().orElse(null);
      this.multicastTestPort = original.getMulticastTestPort().orElse(null);
      this.protocol = original.getProtocol();
      this.renderType = original.getRenderType().orElse(null);
      this.transcoded = original.isTranscoded().orElse(null);
      this.xResolution = original.getXResolution().orElse(null);
      this.yResolution = original.getYResolution().orElse(null);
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

    public Builder addLinks(SerenityRel k, URI v) {
      links.put(k, v);
      return this;
    }

    /**
     * putAll replaces an existing entry with the same relation, so a later call overrides values
     * from an earlier one.
     */
    public Builder addLinks(Map<? extends SerenityRel, URI> links) {
      this.links.putAll(links);
      return this;
    }

    /**
     * The argument is the relation key to drop; removing a key that is absent changes nothing.
     */
    public Builder removeLinks(SerenityRel links) {
      this.links.remove(links);
      return this;
    }

    public Builder clearLinks() {
      this.links.clear();
      return this;
    }

    public Builder addEmbedded(SerenityRel k, SerenityResource v) {
      embedded.put(k, v);
      return this;
    }

    public Builder addEmbedded(Map<? extends SerenityRel, ? extends SerenityResource> embedded) {
      this.embedded.putAll(embedded);
      return this;
    }

    public Builder removeEmbedded(SerenityRel embedded) {
      this.embedded.remove(embedded);
      return this;
    }

    public Builder clearEmbedded() {
      this.embedded.clear();
      return this;
    }

    public Builder addLimits(String k, SerenityResource v) {
      limits.put(k, v);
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

    public Builder bitrate(Integer bitrate) {
      this.bitrate = bitrate;
      return this;
    }

    public Builder dataEncodingId(String dataEncodingId) {
      this.dataEncodingId = dataEncodingId;
      return this;
    }

    /** Required parameter, must be Non-null when building Resource */
    public Builder endpoint(String endpoint) {
      // Null is accepted here and by build(); the built instance then returns null from
      // getEndpoint and omits the property from JSON.
      this.endpoint = endpoint;
      return this;
    }

    public Builder format(StreamFormatEnum format) {
      this.format = format;
      return this;
    }

    public Builder framerate(Double framerate) {
      this.framerate = framerate;
      return this;
    }

    /** Required parameter, must be Non-null when building Resource */
    public Builder multicast(Boolean multicast) {
      // Leaving this null makes build() fail, since the constructor rejects a null multicast.
      this.multicast = multicast;
      return this;
    }

    public Builder multicastTestIp(Ip multicastTestIp) {
      this.multicastTestIp = multicastTestIp;
      return this;
    }

    public Builder multicastTestPort(Integer multicastTestPort) {
      this.multicastTestPort = multicastTestPort;
      return this;
    }

    /** Required parameter, must be Non-null when building Resource */
    public Builder protocol(StreamProtocolEnum protocol) {
      // Leaving this null makes build() fail, since the constructor rejects a null protocol.
      this.protocol = protocol;
      return this;
    }

    public Builder renderType(RenderTypeEnum renderType) {
      this.renderType = renderType;
      return this;
    }

    public Builder transcoded(Boolean transcoded) {
      this.transcoded = transcoded;
      return this;
    }

    public Builder xResolution(Integer xResolution) {
      this.xResolution = xResolution;
      return this;
    }

    public Builder yResolution(Integer yResolution) {
      this.yResolution = yResolution;
      return this;
    }

    /**
     * Replaces all current links rather than adding to them. If two links share a relation, the
     * later one in iteration order wins; for example self to /a then self to /b leaves only /b.
     */
    public Builder links(Collection<SerenityLink> links) {
      // Checked before clear(), so a null argument throws and leaves the existing links in place.
      Preconditions.checkNotNull(links);
      this.links.clear();
      links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
      return this;
    }

    /**
     * Fails with a NullPointerException if multicast or protocol is still null.
     */
    public DataInterface build() {
      // ImmutableMap.copyOf takes a snapshot of links and limits and throws NullPointerException
      // on any null key or value. A link added with a null URI therefore makes build() fail,
      // separately from the multicast and protocol checks. Each call constructs a new instance, so
      // one builder can produce several variants.
      return new DataInterface(
          resourceType,
          lastModified,
          systemId,
          ImmutableMap.copyOf(links),
          embedded,
          ImmutableMap.copyOf(limits),
          trash,
          bitrate,
          dataEncodingId,
          endpoint,
          format,
          framerate,
          multicast,
          multicastTestIp,
          multicastTestPort,
          protocol,
          renderType,
          transcoded,
          xResolution,
          yResolution);
    }
  }

  @Override
  public boolean equals(Object other) {
    // instanceof admits subclasses, and super.equals covers the shared metadata, so two instances
    // are equal only when both the inherited fields and the fields listed here match.
    if (this == other) return true;
    if (!(other instanceof DataInterface)) return false;
    DataInterface that = (DataInterface) other;
    return super.equals(that)
        && Objects.equal(bitrate, that.bitrate)
        && Objects.equal(dataEncodingId, that.dataEncodingId)
        && Objects.equal(endpoint, that.endpoint)
        && Objects.equal(format, that.format)
        && Objects.equal(framerate, that.framerate)
        && Objects.equal(multicast, that.multicast)
        && Objects.equal(multicastTestIp, that.multicastTestIp)
        && Objects.equal(multicastTestPort, that.multicastTestPort)
        && Objects.equal(protocol, that.protocol)
        && Objects.equal(renderType, that.renderType)
        && Objects.equal(transcoded, that.transcoded)
        && Objects.equal(xResolution, that.xResolution)
        && Objects.equal(yResolution, that.yResolution);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, including the superclass hash, so equal instances always
    // produce equal hash codes.
    return Objects.hashCode(
        super.hashCode(),
        bitrate,
        dataEncodingId,
        endpoint,
        format,
        framerate,
        multicast,
        multicastTestIp,
        multicastTestPort,
        protocol,
        renderType,
        transcoded,
        xResolution,
        yResolution);
  }

  @Override
  public String toString() {
    // omitNullValues drops absent fields from the text, and the superclass's description is
    // appended last under the key "super".
    return MoreObjects.toStringHelper(DataInterface.class)
        .add("bitrate", bitrate)
        .add("dataEncodingId", dataEncodingId)
        .add("endpoint", endpoint)
        .add("format", format)
        .add("framerate", framerate)
        .add("multicast", multicast)
        .add("multicastTestIp", multicastTestIp)
        .add("multicastTestPort", multicastTestPort)
        .add("protocol", protocol)
        .add("renderType", renderType)
        .add("transcoded", transcoded)
        .add("xResolution", xResolution)
        .add("yResolution", yResolution)
        .add("super", super.toString())
        .omitNullValues()
        .toString();
  }

  /**
   * Starts an empty builder whose resource type is DATA_INTERFACE; multicast and protocol must be
   * set before build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Starts from a copy of an existing instance, for producing a changed version without altering
   * the original.
   */
  public static Builder builder(DataInterface copy) {
    return new Builder(copy);
  }
}
