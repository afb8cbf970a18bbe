package com.meldavik.vms.internalapi.types;

import static com.google.common.base.Preconditions.checkNotNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.RenderTypeEnum;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.IpAndPrefix;

import java.util.Optional;
import java.util.Set;

/**
 * Schemed Device definition
 */
public class InternalDeviceV1 {
  public static final class Field {
    /**
     * Hardware device is commissioned
     */
    public static final String COMMISSIONED = "commissioned";

    /**
     * Device unique identifier
     */
    public static final String ID = "id";

    /**
     * Primary Ipv4 IP address of the device
     */
    public static final String IP = "ip";

    /**
     * The interfaces available on this device
     */
    public static final String INTERFACES = "interfaces";

    /**
     * Is this device license required
     */
    public static final String LICENSE_REQUIRED = "license_required";

    /**
     * The hardware&#39;s reported name
     */
    public static final String NAME = "name";

    /**
     * Is this first-party manufactured hardware?
     */
    public static final String MELDAVIK_HARDWARE = "meldavik_hardware";

    /**
     * Video render type
     */
    public static final String RENDER_TYPE = "render_type";

    /**
     * Device type
     */
    public static final String TYPE = "type";

    /**
     * The hardware&#39;s manufacturer
     */
    public static final String VENDOR = "vendor";

    /**
     * Hardware&#39;s firmware version
     */
    public static final String VERSION = "version";

    /**
     * JSON key for username, optional and omitted when null or empty.
     */
    public static final String USERNAME = "username";

    /**
     * JSON key for password, optional and omitted when null or empty.
     */
    public static final String PASSWORD = "password";
  }

  /**
   * Hardware device is commissioned
   */
  private final Boolean commissioned;

  /**
   * Device unique identifier
   */
  private final String id;

  /**
   * Primary Ipv4 IP address of the device
   */
  private final Host host;

  /**
   * The interfaces available on this device
   */
  private final Set<IpAndPrefix> interfaces;

  /**
   * Is this device license required
   */
  private final Boolean licenseRequired;

  /**
   * The hardware&#39;s reported name
   */
  private final String name;

  /**
   * Is this first-party manufactured hardware?
   */
  private final Boolean meldavikHardware;

  /**
   * Video render type
   */
  private final RenderTypeEnum renderType;

  /**
   * Device type
   */
  private final DeviceTypeEnum type;

  /**
   * The hardware&#39;s manufacturer
   */
  private final String vendor;

  /**
   * Hardware&#39;s firmware version
   */
  private final String version;

  /**
   * Optional; exposed via getUsername and serialized only when non-empty.
   */
  private final String username;

  /**
   * Optional; serialized only when non-empty and excluded from toString.
   */
  private final String password;

  /**
   * Schemed Device definition
   */
  @JsonCreator
  public InternalDeviceV1(
    @JsonProperty("commissioned")
    Boolean commissioned,

    @JsonProperty("id")
    String id,

    @JsonProperty("ip")
    Host host,

    @JsonProperty("interfaces")
    Set<IpAndPrefix> interfaces,

    @JsonProperty("license_required")
    Boolean licenseRequired,

    @JsonProperty("name")
    String name,

    @JsonProperty("meldavik_hardware")
    Boolean meldavikHardware,

    @JsonProperty("render_type")
    RenderTypeEnum renderType,

    @JsonProperty("type")
    DeviceTypeEnum type,

    @JsonProperty("vendor")
    String vendor,

    @JsonProperty("version")
    String version,

    @JsonProperty("username")
    String username,

    @JsonProperty("password")
    String password
  ) {
    // Construction fails fast with a NullPointerException naming the field. This covers both
    // Jackson input with a missing key and a Builder left unset. Required fields are commissioned,
    // id, host, licenseRequired, meldavikHardware, renderType, type and version. The rest may be null
    // and are exposed as Optional.
    checkNotNull(commissioned, "commissioned (Boolean) is a required field");
    this.commissioned = commissioned;
    checkNotNull(id, "id (String) is a required field");
    this.id = id;
    checkNotNull(host, "host (Host) is a required field");
    this.host = host;
    // The set is stored by reference, not copied. Changes the caller later makes to it show
    // through getInterfaces, equals and hashCode.
    this.interfaces = interfaces;
    checkNotNull(licenseRequired,
        "licenseRequired (Boolean) is a required field");
    this.licenseRequired = licenseRequired;
    this.name = name;
    checkNotNull(meldavikHardware,
        "meldavikHardware (Boolean) is a required field");
    this.meldavikHardware = meldavikHardware;
    checkNotNull(renderType,
        "renderType (RenderTypeEnum) is a required field");
    this.renderType = renderType;
    checkNotNull(type, "type (DeviceTypeEnum) is a required field");
    this.type = type;
    this.vendor = vendor;
    checkNotNull(version, "version (String) is a required field");
    this.version = version;
    this.username = username;
    this.password = password;
  }

  /**
   * Hardware device is commissioned
   * @return commissioned when accessed by {@code InternalDeviceV1.Field.COMMISSIONED}
   */
  @JsonProperty("commissioned")
  public Boolean isCommissioned() {
    return commissioned;
  }

  /**
   * Device unique identifier
   * @return id when accessed by {@code InternalDeviceV1.Field.ID}
   */
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  /**
   * Primary Ipv4 IP address of the device
   * @return ip when accessed by {@code InternalDeviceV1.Field.IP}
   */
  @JsonProperty("ip")
  public Host getHost() {
    return host;
  }

  /**
   * The interfaces available on this device
   * @return interfaces when accessed by {@code InternalDeviceV1.Field.INTERFACES}
   */
  @JsonProperty("interfaces")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<Set<IpAndPrefix>> getInterfaces() {
    // Optional.ofNullable turns an absent set into Optional.empty(). With NON_EMPTY inclusion,
    // that and an empty set are both left out when serialized. So an empty set written out is read
    // back as null and the two round-trip as different values under equals.
    return Optional.ofNullable(interfaces);
  }

  /**
   * Is this device license required
   * @return licenseRequired when accessed by {@code InternalDeviceV1.Field.LICENSE_REQUIRED}
   */
  @JsonProperty("license_required")
  public Boolean isLicenseRequired() {
    return licenseRequired;
  }

  /**
   * The hardware&#39;s reported name
   * @return name when accessed by {@code InternalDeviceV1.Field.NAME}
   */
  @JsonProperty("name")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getName() {
    // NON_EMPTY also drops an empty string, so a name of "" is not written and deserializes back
    // as null. The same holds for vendor, username and password.
    return Optional.ofNullable(name);
  }

  /**
   * Is this first-party manufactured hardware?
   * @return meldavikHardware when accessed by {@code InternalDeviceV1.Field.MELDAVIK_HARDWARE}
   */
  @JsonProperty("meldavik_hardware")
  public Boolean isMeldavikHardware() {
    return meldavikHardware;
  }

  /**
   * Video render type
   * @return renderType when accessed by {@code InternalDeviceV1.Field.RENDER_TYPE}
   */
  @JsonProperty("render_type")
  public RenderTypeEnum getRenderType() {
    return renderType;
  }

  /**
   * Device type
   * @return type when accessed by {@code InternalDeviceV1.Field.TYPE}
   */
  @JsonProperty("type")
  public DeviceTypeEnum getType() {
    return type;
  }

  /**
   * The hardware&#39;s manufacturer
   * @return vendor when accessed by {@code InternalDeviceV1.Field.VENDOR}
   */
  @JsonProperty("vendor")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getVendor() {
    return Optional.ofNullable(vendor);
  }

  /**
   * Hardware&#39;s firmware version
   * @return version when accessed by {@code InternalDeviceV1.Field.VERSION}
   */
  @JsonProperty("version")
  public String getVersion() {
    return version;
  }

  @JsonProperty("username")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getUsername() {
    return Optional.ofNullable(username);
  }

  @JsonProperty("password")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Optional<String> getPassword() {
    return Optional.ofNullable(password);
  }

  /**
   * A builder for instances of {@link InternalDeviceV1}.
   */
  public static class Builder {
    /**
     * The Builder defaults commissioned, licenseRequired and meldavikHardware to FALSE and renderType
     * to STD, so a plain builder passes those null checks. Jackson input has no such defaults, so
     * those keys must be present in the JSON.
     */
    private Boolean commissioned = Boolean.FALSE;

    /**
     * id, host, type and version have no default; build() throws unless each is set.
     */
    private String id;

    private Host host;

    private Set<IpAndPrefix> interfaces;

    private Boolean licenseRequired = Boolean.FALSE;

    private String name;

    private Boolean meldavikHardware = Boolean.FALSE;

    private RenderTypeEnum renderType = RenderTypeEnum.STD;

    private DeviceTypeEnum type;

    private String vendor;

    private String version;

    private String username;

    private String password;

    public Builder() {
    }

    /**
     * Copies every field, including password, so build() on an unchanged builder yields an
     * instance equal to the original.
     */
    public Builder(InternalDeviceV1 original) {
      this.commissioned = original.isCommissioned();
      this.id = original.getId();
      this.host = original.getHost();
      // Optional-wrapped fields are unwrapped back to null so the copy stores exactly what the
      // original stored. The round trip keeps equals true between original and rebuilt instance.
      this.interfaces = original.getInterfaces().orElse(null);
      this.licenseRequired = original.isLicenseRequired();
      this.name = original.getName().orElse(null);
      this.meldavikHardware = original.isMeldavikHardware();
      this.renderType = original.getRenderType();
      this.type = original.getType();
      this.vendor = original.getVendor().orElse(null);
      this.version = original.getVersion();
      this.username = original.getUsername().orElse(null);
      this.password = original.getPassword().orElse(null);
    }

    /**
     * @param commissioned Hardware device is commissioned
     * @return InternalDeviceV1.Builder
     */
    public Builder commissioned(Boolean commissioned) {
      this.commissioned = commissioned;
      return this;
    }

    /**
     * @param id Device unique identifier
     * @return InternalDeviceV1.Builder
     */
    public Builder id(String id) {
      this.id = id;
      return this;
    }

    /**
     * @param host Primary Ipv4 IP address of the device
     * @return InternalDeviceV1.Builder
     */
    public Builder host(Host host) {
      this.host = host;
      return this;
    }

    /**
     * @param interfaces The interfaces available on this device
     * @return InternalDeviceV1.Builder
     */
    public Builder interfaces(Set<IpAndPrefix> interfaces) {
      this.interfaces = interfaces;
      return this;
    }

    /**
     * @param licenseRequired Is this device license required
     * @return InternalDeviceV1.Builder
     */
    public Builder licenseRequired(Boolean licenseRequired) {
      this.licenseRequired = licenseRequired;
      return this;
    }

    /**
     * @param name The hardware&#39;s reported name
     * @return InternalDeviceV1.Builder
     */
    public Builder name(String name) {
      this.name = name;
      return this;
    }

    /**
     * @param meldavikHardware Is this first-party manufactured hardware?
     * @return InternalDeviceV1.Builder
     */
    public Builder meldavikHardware(Boolean meldavikHardware) {
      this.meldavikHardware = meldavikHardware;
      return this;
    }

    /**
     * @param renderType Video render type
     * @return InternalDeviceV1.Builder
     */
    public Builder renderType(RenderTypeEnum renderType) {
      this.renderType = renderType;
      return this;
    }

    /**
     * @param type Device type
     * @return InternalDeviceV1.Builder
     */
    public Builder type(DeviceTypeEnum type) {
      this.type = type;
      return this;
    }

    /**
     * @param vendor The hardware&#39;s manufacturer
     * @return InternalDeviceV1.Builder
     */
    public Builder vendor(String vendor) {
      this.vendor = vendor;
      return this;
    }

    /**
     * @param version Hardware&#39;s firmware version
     * @return InternalDeviceV1.Builder
     */
    public Builder version(String version) {
      this.version = version;
      return this;
    }

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
      return this;
    }

    /**
     * All validation happens in the constructor, so build() throws the same NullPointerException
     * for any required field left null. Explicitly passing null to commissioned(), renderType()
     * and the like overrides the default and fails here too.
     */
    public InternalDeviceV1 build() {
      return new InternalDeviceV1(
        this.commissioned,
        this.id,
        this.host,
        this.interfaces,
        this.licenseRequired,
        this.name,
        this.meldavikHardware,
        this.renderType,
        this.type,
        this.vendor,
        this.version,
        this.username,
        this.password);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof InternalDeviceV1)) {
      return false;
    }
    InternalDeviceV1 that = (InternalDeviceV1) other;
    // Every field takes part, including password. Two devices differing only in credentials are
    // unequal and usually hash differently.
    return Objects.equal(this.commissioned, that.commissioned)
      && Objects.equal(this.id, that.id)
      && Objects.equal(this.host, that.host)
      && Objects.equal(this.interfaces, that.interfaces)
      && Objects.equal(this.licenseRequired, that.licenseRequired)
      && Objects.equal(this.name, that.name)
      && Objects.equal(this.meldavikHardware, that.meldavikHardware)
      && Objects.equal(this.renderType, that.renderType)
      && Objects.equal(this.type, that.type)
      && Objects.equal(this.vendor, that.vendor)
      && Objects.equal(this.version, that.version)
      && Objects.equal(this.username, that.username)
      && Objects.equal(this.password, that.password);
  }

  @Override
  public int hashCode() {
    // Must list the same fields as equals so equal instances hash alike. Keep the two in step when
    // adding a field.
    return Objects.hashCode(this.commissioned,
      this.id,
      this.host,
      this.interfaces,
      this.licenseRequired,
      this.name,
      this.meldavikHardware,
      this.renderType,
      this.type,
      this.vendor,
      this.version,
      this.username,
      this.password);
  }

  @Override
  public String toString() {
    // omitNullValues keeps unset optional fields out of the text. The password field is never
    // added, so it does not appear in log output even when set.
    return MoreObjects.toStringHelper(InternalDeviceV1.class)
      .add("commissioned", this.commissioned)
      .add("id", this.id)
      .add("host", this.host)
      .add("interfaces", this.interfaces)
      .add("licenseRequired", this.licenseRequired)
      .add("name", this.name)
      .add("meldavikHardware", this.meldavikHardware)
      .add("renderType", this.renderType)
      .add("type", this.type)
      .add("vendor", this.vendor)
      .add("version", this.version)
      .add("username", this.username) // NOTE: password is not printed
      .omitNullValues()
      .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Starts a Builder prefilled from an existing instance, so a modified copy can be made without
   * touching the immutable original.
   */
  public static Builder builder(InternalDeviceV1 copy) {
    return new Builder(copy);
  }
}
