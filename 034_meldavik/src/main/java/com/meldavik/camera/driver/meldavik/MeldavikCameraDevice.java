/*
 * Wraps one camera from an SSDP device description as a driver device, combining the vendor SOAP
 * services with optional ONVIF services. The constructor checks the device type, derives the model
 * name and legacy data-source ids from the service list, and builds the data-source and snapshot
 * helpers. It then calls init, which derives PTZ capabilities from the camera configuration and
 * the quirk lists, and reads the linear-speed flag. The shared state is driverCapabilities:
 * refreshPtzConfiguration rewrites its PTZ subset and rebuilds the PtzClient whenever that subset
 * changes, and the settings methods depend on it and on the cached camera configuration. Stream
 * settings and resolutions go through ONVIF Media2 when it is supported (Media1 is also tried for
 * resolutions); otherwise stream settings use the vendor stream-configuration service.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceSetting.SettingType;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.Settings;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifStreamSettingsUtil;
import com.meldavik.camera.driver.onvif.VxResolution;
import com.meldavik.camera.driver.onvif.VxVideoEncoder;
import com.meldavik.camera.driver.onvif.VxVideoEncoderOptions;
import com.meldavik.camera.driver.onvif.meldavik.smartcompression.MeldavikSmartCompressionUtil;
import com.meldavik.camera.driver.onvif.meldavik.smartcompression.SmartCompressionBaseConfiguration;
import com.meldavik.camera.driver.meldavik.ptz.PtzClient;
import com.meldavik.camera.driver.meldavik.snapshot.SnapshotClient;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.schemas.onvif.ptz._1.GetOptions;
import com.meldavik.schemas.onvif.ptz._1.GetOptionsResponse;
import com.meldavik.schemas.service.cameraconfiguration._1.CameraConfig;
import com.meldavik.schemas.service.cameraconfiguration._1.ConfigurableInt;
import com.meldavik.schemas.service.cameraconfiguration._1.Distinguishers;
import com.meldavik.schemas.service.cameraconfiguration._1.GetConfiguration;
import com.meldavik.schemas.service.cameraconfiguration._1.GetConfigurationResponse;
import com.meldavik.schemas.service.cameraconfiguration._1.SetConfiguration;
import com.meldavik.schemas.service.cameraconfiguration._1.SetConfigurationResponse;
import com.meldavik.schemas.service.streamconfiguration._1.ConfigurationInfo;
import com.meldavik.schemas.service.streamconfiguration._1.GetAllCurrentConfiguration;
import com.meldavik.schemas.service.streamconfiguration._1.GetAllCurrentConfigurationResponse;
import com.meldavik.schemas.service.streamconfiguration._1.SaveAllSettings;
import com.meldavik.schemas.service.streamconfiguration._1.SaveAllSettingsResponse;
import com.meldavik.schemas.service.streamconfiguration._1.Setting;
import com.meldavik.schemas.service.streamconfiguration._1.StreamIDSettings;
import com.meldavik.schemas.service.streamconfiguration._1.StreamIDSettingsList;
import com.meldavik.schemas.service.streamconfiguration._1.StreamSettings;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.discovery.ssdp.DdfService;
import com.meldavik.vms.soap.Soap11FaultException;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.Host;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.ws.rs.client.Client;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationOptions;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationOptionsResponse;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurations;
import org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * transportPreference is not declared here, so the constructor assigns a field inherited from
 * BaseCameraDevice.
 */
public class MeldavikCameraDevice extends BaseCameraDevice {

  public static final String CAMERA_DEVICE_TYPE = "urn:schemas-meldavik-com:device:Camera:1";
  public static final String ENCODER_DEVICE_TYPE = "urn:schemas-meldavik-com:device:Encoder:1";
  /**
   * A protocol's index in this list is the camera's control-mode value: getSettings turns a mode
   * into a name, and setPtzSettings turns a name back with indexOf. Index 0 matches mode 0, which
   * the zoom and pan/tilt checks treat as disabled control.
   */
  private static final List<String> PTZ_PROTOCOLS = ImmutableList.of(
      "Disabled", "Coaxitron", "Extended Coaxitron", "D-Protocol", "P-Protocol");
  /**
   * The constructor's service loop compares against this value to find the service id that becomes
   * the second half of legacyDataSourceId.
   */
  protected static final String VIDEO_OUTPUT_SERVICE_TYPE = "urn:schemas-meldavik-com:service:VideoOutput:1";
  /**
   * Both the read request and the save request for vendor stream settings use this stream type, so
   * they address the same set of streams.
   */
  private static final String STREAM_TYPE_VIDEO = "video";
  private static final Logger LOG = LoggerFactory.getLogger(MeldavikCameraDevice.class);
  /**
   * addPanTiltCapabilities grants this group as a whole. If any member is in the candidate set,
   * presets and patterns may then be granted as well.
   */
  private static final Set<Capabilities> panTiltCapabilities = ImmutableSet.of(
      Capabilities.GET_POSITION,
      Capabilities.SET_POSITION,
      Capabilities.SET_PAN_TILT_VELOCITY,
      Capabilities.GET_PAN_VELOCITY,
      Capabilities.GET_TILT_VELOCITY
  );
  /**
   * The ZOOM_VELOCITY blacklist removes only the two zoom entries, so focus and iris velocity stay
   * whenever this group is granted.
   */
  private static final Set<Capabilities> zoomCapabilities = ImmutableSet.of(
      Capabilities.SET_ZOOM_VELOCITY,
      Capabilities.GET_ZOOM_VELOCITY,
      Capabilities.SET_FOCUS_VELOCITY,
      Capabilities.SET_IRIS_VELOCITY
  );
  private static final Set<Capabilities> presetAndPatternsCapabilities = ImmutableSet.of(
      Capabilities.GET_PTZ_PATTERNS,
      Capabilities.TRIGGER_PTZ_PATTERNS,
      Capabilities.GET_PTZ_PRESETS,
      Capabilities.TRIGGER_PTZ_PRESETS,
      Capabilities.PTZ_PRESET_CREATE,
      Capabilities.PTZ_PRESET_DELETE,
      Capabilities.PTZ_PRESET_REPOSITION
  );

  /**
   * RELATIVE_PAN_TILT comes from the pan/tilt decision, and LINKED_PTZ comes only from ONVIF
   * tracking support.
   */
  private static final Set<Capabilities> otherPtzCapabilities = ImmutableSet.of(
      Capabilities.RELATIVE_PAN_TILT,
      Capabilities.LINKED_PTZ
  );

  /**
   * This union splits driverCapabilities into a PTZ part, which refreshPtzConfiguration rewrites,
   * and everything else, such as the stream-settings capabilities, which that refresh leaves
   * alone.
   */
  private static final Set<Capabilities> anyPtzCapabilities = ImmutableSet.<Capabilities> builder()
      .addAll(panTiltCapabilities)
      .addAll(zoomCapabilities)
      .addAll(presetAndPatternsCapabilities)
      .addAll(otherPtzCapabilities)
      .build();

  /**
   * fetchCameraConfig compares a SOAP 1.1 fault code with this name. A fault with this code is
   * turned into an empty configuration only for models accepted by isUdi.
   */
  private static final QName SOAP11_FAULT_CODE_SERVER =
      new QName("http://schemas.miberel.org/soap/envelope/", "Server");

  /**
   * Written by init, refresh (only for models accepted by isUdi), updateUdiOnlineStatus and
   * shutdown. For those models it tracks whether the last camera-configuration fetch returned
   * data.
   */
  private boolean isOnline;
  private String cameraDeviceId;
  /**
   * The set is backed by a ConcurrentHashMap, so getCapabilities can copy it while a refresh adds
   * or removes entries without a ConcurrentModificationException. This same set object is passed
   * to every new PtzClient.
   */
  private final Set<Capabilities> driverCapabilities = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Stays null while no PTZ capability is active; the two controller getters throw
   * UnsupportedOperationException in that state.
   */
  private PtzClient ptzClient = null;
  private DataSourcesBuilder dataSourcesBuilder;

  /**
   * Holds the result of the most recent fetchCameraConfig. It is empty when the service is absent,
   * after a WebServiceException, or after a server fault from a model accepted by isUdi.
   */
  private Optional<CameraConfig> cameraConfig = Optional.empty();
  private String modelName;

  /**
   * Every PtzClient receives this one AtomicBoolean, and fetchLinearPtzSetting updates it in place
   * rather than replacing it.
   */
  private final AtomicBoolean linearPtz = new AtomicBoolean(false);
  private DriverEnvironment env;

  private SnapshotClient snapshotClient;

  /**
   * Both services are taken from the capabilities in the constructor and are never reassigned;
   * refresh replaces capabilities but not these two fields.
   */
  private Optional<SoapService> cameraConfigurationService = Optional.empty();
  private Optional<SoapService> streamConfigurationService = Optional.empty();

  private Optional<OnvifCapabilities> onvifCapabilities = Optional.empty();
  /**
   * Filled only when ONVIF capabilities were present at construction; getSettings and setSettings
   * skip smart compression while it is empty.
   */
  private Optional<SmartCompressionBaseConfiguration> smartCompression = Optional.empty();

  private Host host;

  /**
   * Has the form "<udn>/<video output service id>". If no video output service is listed,
   * String.format writes the missing id as "null".
   */
  private final String legacyDataSourceId;
  /**
   * Null when the device lists no audio output service; getAttachedAudio passes it on unchanged.
   */
  private final String audioLegacyDataSourceId;

  /**
   * The left token is used for the primary stream and the right one for the secondary stream. It
   * is assigned only when ONVIF capabilities exist, and the methods that read it check ONVIF
   * support first.
   */
  private Pair<String, String> onvifVecTokens;
  private String friendlyName;
  private MeldavikModelQuirks quirks;
  private MeldavikCapabilities capabilities;
  private MeldavikDriverConfig meldavikDriverConfig;
  
  /**
   * The order of assignments matters: isUdi reads modelName, getId reads cameraDeviceId, and init
   * reads the quirks, the capabilities and both services. All of these are set before they are
   * used.
   */
  public MeldavikCameraDevice(MeldavikDriverConfig meldavikDriverConfig, DriverContext context, int cameraNumber, MeldavikCapabilities capabilities,
      DdfDevice cameraDevice, TransportPreference transportPreference, String topDeviceModel, Client jaxRsClient, Optional<OnvifCapabilities> onvifCapabilities,
      MeldavikModelQuirks quirks) {
    super(context, cameraNumber);

    // Any device type other than CAMERA_DEVICE_TYPE fails construction, including
    // ENCODER_DEVICE_TYPE.
    if (!cameraDevice.getDeviceType().equals(CAMERA_DEVICE_TYPE)) {
      throw new MeldavikDriverException("Invalid device type: " + cameraDevice.getDeviceType());
    }

    this.cameraDeviceId = cameraDevice.getUdn();
    this.transportPreference = transportPreference;
    // When isUdi accepts the top device model, that name wins. Otherwise the camera's own model
    // name is used, falling back to the top device model when the camera reports none.
    this.modelName = MeldavikDeviceDriver.isUdi(topDeviceModel) ? topDeviceModel
        : cameraDevice.getModelName().orElse(topDeviceModel);
    this.env = context.getDriverEnvironment();
    this.host = context.getHost();
    this.friendlyName = cameraDevice.getFriendlyName();
    this.quirks = quirks;
    this.onvifCapabilities = onvifCapabilities;
    this.meldavikDriverConfig = meldavikDriverConfig;
    this.capabilities = capabilities;

    // this.getId() returns cameraDeviceId, which is why that field is assigned earlier in the
    // constructor.
    this.dataSourcesBuilder = new DataSourcesBuilder(host, capabilities, modelName, this.getId(),
        context.getCredentials(), jaxRsClient, transportPreference, onvifCapabilities.map(c -> c.getDeviceService()));

    String videoOuputServiceId = null;
    String audioOuputServiceId = null;

    // Service types other than the two output types are ignored. If a type appears more than once,
    // the last service id listed wins.
    for (DdfService ddfService : cameraDevice.getServiceList()) {
      String serviceType = ddfService.getServiceType();
      switch (serviceType) {
      case VIDEO_OUTPUT_SERVICE_TYPE:
        videoOuputServiceId = ddfService.getServiceId();
        break;
      case "urn:schemas-meldavik-com:service:AudioOutput:1":
        audioOuputServiceId = ddfService.getServiceId();
        break;
      default:
      }
    }

    this.legacyDataSourceId = String.format("%s/%s", this.cameraDeviceId, videoOuputServiceId);
    this.audioLegacyDataSourceId =
        audioOuputServiceId != null ? String.format("%s/%s", this.cameraDeviceId, audioOuputServiceId) : null;

    // this.isUdi() depends on modelName, which was resolved above.
    snapshotClient = new SnapshotClient(host, capabilities, context.getCredentials(), modelName, this.isUdi(), jaxRsClient);
    // These lookups must run before init, because refreshPtzConfiguration fetches through the
    // camera-configuration service and addStreamSettingsCapabilities checks the
    // stream-configuration service.
    streamConfigurationService = this.capabilities.getServiceIfAvailable(MeldavikCapabilities.Service.STREAM_CONFIG);
    cameraConfigurationService = this.capabilities.getServiceIfAvailable(MeldavikCapabilities.Service.CAMERA_CONFIG);

    // init may build a PtzClient while linearPtz is still false. fetchLinearPtzSetting then
    // updates the shared flag that the client was given.
    init();
    fetchLinearPtzSetting();

    // Tokens and smart-compression configuration are read after init, which does not use them.
    // They are later used by the ONVIF stream, resolution and settings paths.
    if (onvifCapabilities.isPresent()) {
      this.onvifVecTokens = MeldavikSmartCompressionUtil.getOnvifVecTokens(onvifCapabilities.get());
      this.smartCompression =
          MeldavikSmartCompressionUtil.getBaseSmartCompressionConfig(onvifCapabilities.get(),
              this.onvifVecTokens);
    }
  }

  /**
   * There are three outcomes: a fetched configuration (possibly empty if the response holds none),
   * an empty result for tolerated failures, or a rethrown SOAP fault.
   */
  private void fetchCameraConfig() {
    if (cameraConfigurationService.isPresent()) {
      try {
        cameraConfig = Optional.ofNullable(cameraConfigurationService.get()
            .execute(new GetConfiguration(), GetConfigurationResponse.class)
            .getCameraConfig());
      } catch (Soap11FaultException ex) {
        // A fault is absorbed only when it has the server code and the model is accepted by isUdi.
        // For example, a server fault from any other model, or a different fault code from such a
        // model, is rethrown to the caller.
        if (!SOAP11_FAULT_CODE_SERVER.equals(ex.getFault().getFaultcode()) || !this.isUdi()) {
          throw ex;
        } else {
          cameraConfig = Optional.empty();
        }
      } catch (WebServiceException ex) {
        // Any other WebServiceException is logged with the endpoint and treated as if the service
        // did not exist.
        LOG.warn("Server {} does not support camera configuration service {}",
            cameraConfigurationService.get().getServiceEndpoint(), ex);
        cameraConfig = Optional.empty();
      }
    } else {
      cameraConfig = Optional.empty();
    }
  }

  public void refresh(DdfDevice cameraDevice, int port, boolean isMeldavikApiOpen) {
    // Capabilities are refreshed first so that the PTZ decision and the data-source rebuild below
    // both see the new device description and port.
    capabilities = capabilities.refreshed(cameraDevice, port);

    // This reaches only the client that exists now, before any rebuild by refreshPtzConfiguration
    // below.
    updateMeldavikApiOpenAuth(isMeldavikApiOpen);

    boolean isUdi = isUdi();
    // PTZ capabilities are re-derived only for models accepted by isUdi or for whitelisted
    // ENABLE_DISABLE_PTZ models. Every other model keeps what init derived. The PTZ blacklist is
    // not consulted here.
    if (isUdi || quirks.getWhitelists().orElseGet(Collections::emptyList)
                   .contains(WhitelistEnum.ENABLE_DISABLE_PTZ)) {
      refreshPtzConfiguration();
    }

    if (isUdi) {
      // cameraConfig was just refetched by refreshPtzConfiguration, so the online flag follows the
      // latest reply.
      isOnline = cameraConfig.isPresent();
    }
    
    // The flag is read again on every refresh so that an existing or newly built PtzClient sees
    // the current camera setting.
    fetchLinearPtzSetting();

    dataSourcesBuilder.refresh(capabilities);
  }

  /**
   * Builds a fresh candidate set of PTZ capabilities and applies it only if it differs from the
   * active PTZ subset.
   */
  private void refreshPtzConfiguration() {
    fetchCameraConfig();

    // For models accepted by isUdi, a missing configuration leaves both the capabilities and the
    // client untouched. Other models continue, and the determine methods treat a missing
    // configuration as a PTZ camera.
    if (!cameraConfig.isPresent() && this.isUdi()) {
      // The server did not answer the camera configuration request; nothing to update.
      return;
    }

    Set<Capabilities> updatedCapabilities = new HashSet<>();

    determinePanTiltCapabilities(updatedCapabilities);
    determineZoomCapabilities(updatedCapabilities);
    // This must run after determinePanTiltCapabilities, because it checks whether pan/tilt
    // capabilities are already in the candidate set.
    determinePresetsAndPatternsCapabilities(updatedCapabilities);

    determineOnvifPtzCapabilities(updatedCapabilities);

    // If sets are the same, simply return. No updating needed.
    Set<Capabilities> activePtzCapabilities = Sets.intersection(driverCapabilities, anyPtzCapabilities);
    // If the active subset and the candidate set hold the same members, the existing PtzClient is
    // kept and not recreated.
    if (Sets.symmetricDifference(activePtzCapabilities, updatedCapabilities).isEmpty()) {
      return;
    }

    // We have previously existing PTZ capabilities, but they differ from newly acquired.
    // First remove items that are now gone. Then add capabilities back again.
    Sets.difference(activePtzCapabilities, updatedCapabilities).forEach(driverCapabilities::remove);
    Sets.difference(updatedCapabilities, activePtzCapabilities).forEach(driverCapabilities::add);

    PtzClient newPtzClient = null;
    // A client is built only if at least one PTZ capability remains. Otherwise newPtzClient stays
    // null and both controller getters will throw.
    if (!Collections.disjoint(driverCapabilities, anyPtzCapabilities)) {
      newPtzClient = new PtzClient(meldavikDriverConfig, host, capabilities, driverCapabilities, quirks, linearPtz);
      // With the UDP_PTZ blacklist, velocity commands on the new client are sent over TCP.
      if (quirks.getBlacklists().contains(BlacklistEnum.UDP_PTZ)) {
        newPtzClient.setForceTcpSetVelocity();
      }
    }

    try {
      if (ptzClient != null) {
        ptzClient.close();
      }
    } finally {
      // The new client is installed even if closing the old one throws; that exception still
      // reaches the caller afterwards.
      this.ptzClient = newPtzClient;
    }
  }

  @Override
  public ImmutableSet<Capabilities> getCapabilities() {
    // Returns a snapshot copy, so callers do not see later changes made by a refresh.
    return ImmutableSet.copyOf(driverCapabilities);
  }

  @Override
  public ImmutableList<VideoDataSource> getVideoDataSources() {
    return dataSourcesBuilder.getVideoDataSources();
  }

  @Override
  public String getId() {
    return cameraDeviceId;
  }

  @Override
  public void setTransportPreference(TransportPreference transportPreference) {
    dataSourcesBuilder.setTransportPreference(transportPreference);
  }

  /**
   * When PTZ is blacklisted, the configuration is never fetched here and cameraConfig stays empty.
   * A model accepted by isUdi therefore starts offline; all other models start online.
   */
  protected void init() {
    try {

      if (!quirks.getBlacklists().contains(BlacklistEnum.PTZ)) {
        refreshPtzConfiguration();
      }

      addStreamSettingsCapabilities();

      isOnline = this.isUdi() ? cameraConfig.isPresent() : true;
    } catch (MeldavikDriverException | IllegalStateException e) {
      LOG.warn("Caught exception while initing camera: {}", e);
      isOnline = false;
    }
  }

  /**
   * The capabilities are added only once, at init, and do not depend on the camera configuration.
   */
  private void addStreamSettingsCapabilities() {
    if (streamConfigurationService.isPresent()
        && !quirks.getBlacklists().contains(BlacklistEnum.STREAM_SETTINGS)) {
      this.driverCapabilities.add(Capabilities.GET_STREAM_SETTINGS);
      this.driverCapabilities.add(Capabilities.SET_STREAM_SETTINGS);
    }
  }

  private void addPanTiltCapabilities(Set<Capabilities> updatedCapabilities) {
    updatedCapabilities.addAll(panTiltCapabilities);
    // The ABSOLUTE_POSITION blacklist leaves the velocity capabilities in place, so the camera
    // remains movable.
    if (quirks.getBlacklists().contains(BlacklistEnum.ABSOLUTE_POSITION)) {
      updatedCapabilities.remove(Capabilities.GET_POSITION);
      updatedCapabilities.remove(Capabilities.SET_POSITION);
    }
  }

  private void addZoomCapabilities(Set<Capabilities> updatedCapabilities) {
    updatedCapabilities.addAll(zoomCapabilities);
    if (quirks.getBlacklists().contains(BlacklistEnum.ZOOM_VELOCITY)) {
      updatedCapabilities.remove(Capabilities.SET_ZOOM_VELOCITY);
      updatedCapabilities.remove(Capabilities.GET_ZOOM_VELOCITY);
    }
  }

  private void addScriptControlCapabilities(Set<Capabilities> updatedCapabilities) {
    updatedCapabilities.addAll(presetAndPatternsCapabilities);

    if (quirks.getBlacklists().contains(BlacklistEnum.PATTERNS)) {
      updatedCapabilities.remove(Capabilities.GET_PTZ_PATTERNS);
      updatedCapabilities.remove(Capabilities.TRIGGER_PTZ_PATTERNS);
    }

    if (quirks.getBlacklists().contains(BlacklistEnum.PRESETS)) {
      updatedCapabilities.remove(Capabilities.GET_PTZ_PRESETS);
      updatedCapabilities.remove(Capabilities.TRIGGER_PTZ_PRESETS);
      updatedCapabilities.remove(Capabilities.PTZ_PRESET_CREATE);
      updatedCapabilities.remove(Capabilities.PTZ_PRESET_DELETE);
      updatedCapabilities.remove(Capabilities.PTZ_PRESET_REPOSITION);
    }

    // This removes only create and delete; listing, triggering and repositioning presets stay
    // unless PRESETS is also blacklisted.
    if (quirks.getBlacklists().contains(BlacklistEnum.PRESET_CREATE)) {
      updatedCapabilities.remove(Capabilities.PTZ_PRESET_DELETE);
      updatedCapabilities.remove(Capabilities.PTZ_PRESET_CREATE);
    }
  }

  private void addRelativePanTiltCapabilities(Set<Capabilities> updatedCapabilities) {
    // The VIEW_OBJECT blacklist suppresses relative pan/tilt in every branch that would otherwise
    // grant it.
    if (!quirks.getBlacklists().contains(BlacklistEnum.VIEW_OBJECT)) {
      updatedCapabilities.add(Capabilities.RELATIVE_PAN_TILT);
    }
  }

  private void determinePresetsAndPatternsCapabilities(Set<Capabilities> updatedCapabilities) {
    // Needs the scripts service and at least one pan/tilt capability in the candidate set.
    // Velocity entries survive the position blacklist, so that blacklist alone does not block
    // presets.
    if (capabilities.supports(MeldavikCapabilities.Service.SCRIPTS)
        && Sets.intersection(panTiltCapabilities, updatedCapabilities).size() != 0) {
      addScriptControlCapabilities(updatedCapabilities);
    }
  }

  private void determineZoomCapabilities(Set<Capabilities> updatedCapabilities) {
    if (!capabilities.supports(MeldavikCapabilities.Service.LENS)) {
      LOG.debug("Camera {} does not have a lens control service", cameraDeviceId);
      return;
    }
    // With a configuration present, zoom needs a non-null control mode other than 0. Without a
    // configuration, zoom is granted whenever the lens service exists.
    if (this.cameraConfig.isPresent()) {
      CameraConfig config = this.cameraConfig.get();
      ConfigurableInt controlMode = config.getControlMode();
      if (controlMode != null && controlMode.getValue() != 0) {
        addZoomCapabilities(updatedCapabilities);
      }
    } else {
      addZoomCapabilities(updatedCapabilities);
    }
  }

  private void determinePanTiltCapabilities(Set<Capabilities> updatedDriverCapabilities) {
    if (!capabilities.supports(MeldavikCapabilities.Service.PTZ)) {
      // Camera has no PTZ service available.
      LOG.debug("Camera {} does not have a positioning control service", cameraDeviceId);
      return;
    }
    // ObjectUtils.compare orders null before any value, so a null fixed flag counts as "not fixed"
    // and grants pan/tilt. Because && binds tighter than ||, the dome test requires dome 1
    // together with a non-zero control mode. Example: fixed 1, ptz 0, dome 1, mode 2 grants
    // pan/tilt; fixed 1, ptz 0, dome 0 grants nothing.
    if (this.cameraConfig.isPresent()) {
      CameraConfig config = this.cameraConfig.get();
      Distinguishers distinguishers = config.getDistinguishers();
      ConfigurableInt controlMode = config.getControlMode();
      ConfigurableInt cameraType = config.getCameraType();
      if (distinguishers != null) {
        // This camera supports the cameraConfiguration with camera-type distinguishers
        if (ObjectUtils.compare(distinguishers.getFixed(), 1) != 0 || // not a fixed camera
            ObjectUtils.compare(distinguishers.getPtz(), 1) == 0 ||
            // Domes must have a control mode that isn't disabled
            ObjectUtils.compare(distinguishers.getDome(), 1) == 0 && controlMode != null
                && controlMode.getValue() != 0) {
          addPanTiltCapabilities(updatedDriverCapabilities);
          // On the distinguishers path, relative pan/tilt needs viewobject equal to 1. On the
          // camera-type path it is added together with pan/tilt.
          if (ObjectUtils.compare(distinguishers.getViewobject(), 1) == 0) {
            addRelativePanTiltCapabilities(updatedDriverCapabilities);
          }
        }
      } else if (controlMode != null && cameraType != null) {
        // Camera type 1 always gets pan/tilt. Type 2 gets it only with a non-zero control mode.
        // Any other type, such as 0, gets nothing.
        switch (cameraType.getValue()) {
          case 1: // PTZ
            addPanTiltCapabilities(updatedDriverCapabilities);
            addRelativePanTiltCapabilities(updatedDriverCapabilities);
            break;
          case 2: // Dome
            // Domes must have a control mode that isn't disabled
            if (controlMode.getValue() != 0) {
              addPanTiltCapabilities(updatedDriverCapabilities);
              addRelativePanTiltCapabilities(updatedDriverCapabilities);
            }
            break;
          default:
            // Do not add PTZ capabilities.
            break;
        }
      } else {
        // This camera doesn't report valid camera configuration data; treat it as a PTZ camera.
        addPanTiltCapabilities(updatedDriverCapabilities);
        addRelativePanTiltCapabilities(updatedDriverCapabilities);
      }
    } else {
      // No camera configuration is available; treat it as a PTZ camera.
      addPanTiltCapabilities(updatedDriverCapabilities);
      addRelativePanTiltCapabilities(updatedDriverCapabilities);
    }
  }

  /**
   * Reads the linear-speed flag using profile token "0". Without ONVIF or a vendor PTZ service the
   * flag keeps its value, and any exception is only logged at debug level.
   */
  private void fetchLinearPtzSetting() {
    try {
      LOG.debug("Setting linear response for newer camera");
      GetOptions options = new GetOptions();
      options.setProfileToken("0");
      this.onvifCapabilities
          .map(c -> c.getMeldavikPTZService())
          .map(s -> s.invoker(options, GetOptionsResponse.class).<GetOptionsResponse> invoke())
          .ifPresent(r -> linearPtz.set(r.isLinearSpeedEnabled()));
    } catch (Exception ex) {
      LOG.debug("Failed to get linear response setting", ex);
    }
  }

  @Override
  public boolean isOnline() {
    return isOnline;
  }

  /**
   * One PtzClient serves both the PTZ controller role and the focus/iris controller role.
   */
  @Override
  public PTZController getPTZController() {

    if (ptzClient != null) {
      return ptzClient;
    }

    throw new UnsupportedOperationException();
  }

  @Override
  public FocusIrisController getFocusIrisController() {

    if (ptzClient != null) {
      return ptzClient;
    }

    throw new UnsupportedOperationException();

  }

  @Override
  protected void shutdown() {
    // The device is marked offline before the cleanup steps, even if those steps fail.
    isOnline = false;
    // The PTZ client is closed only if one exists. The data sources are stopped in either case,
    // and failures go to LOG::warn instead of propagating.
    Suppressor.start()
        .conditionallyDoSuppressed(ptzClient != null, () -> ptzClient.close())
        .doSuppressed(dataSourcesBuilder::stop)
        .suppress(LOG::warn);
  }

  /**
   * Produces one audio input device per audio data source. Each uses the camera's id, the audio
   * legacy id (possibly null) and the name "<friendlyName> - Audio".
   */
  public Stream<MeldavikAudioInputDevice> getAttachedAudio() {
    return dataSourcesBuilder.getAudioDataSources()
          .map(ads -> MeldavikAudioInputDevice.newBuilder()
                                           .add(ads)
                                           .withId(cameraDeviceId)
                                           .withLegacyDataSourceId(audioLegacyDataSourceId)
                                           .withName(friendlyName + " - Audio")
                                           .build());
  }

  @Override
  public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
    // The requested resolution is ignored; the snapshot client is called without it.
    return snapshotClient.getSnapshot();
  }

  @Override
  public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {

    // Media2 support selects the ONVIF path. Without it, the vendor path is used, and that path
    // throws UnsupportedOperationException if the stream-configuration service is missing.
    if (!onvifCapabilities.map(c -> c.supportsMedia2()).orElse(false)) {
      return getStreamSettingsViaMeldavikApi();
    }

    return getStreamSettingsViaOnvif();

  }

  private ImmutableMap<String, VideoStreamSettings> getStreamSettingsViaMeldavikApi() {
    // This check is outside the try block, so the exception is not passed through ResponseUtil.
    if (!streamConfigurationService.isPresent()) {
      throw new UnsupportedOperationException();
    }

    try {
      GetAllCurrentConfiguration getConfigurationRequest = new GetAllCurrentConfiguration();
      getConfigurationRequest.setStreamType(STREAM_TYPE_VIDEO);

      GetAllCurrentConfigurationResponse getConfigurationResponse =
          streamConfigurationService.get().execute(getConfigurationRequest, GetAllCurrentConfigurationResponse.class);

      ConfigurationInfo streamConfigurationInfo = getConfigurationResponse.getResult();

      ImmutableMap.Builder<String, VideoStreamSettings> videoStreamSettings = ImmutableMap.builder();

      // A response without a result gives an empty map. Each stream's data-source id is derived
      // from the stream id the device reports.
      if (null != streamConfigurationInfo) {
        Suppressor.start().doSuppressedForEach(streamConfigurationInfo.getStreamInfo().stream(), streamInfo -> {
          videoStreamSettings.put(dataSourcesBuilder.generateVideoDataSourceId(streamInfo.getStream().getId()),
              MeldavikStreamSettingsUtil.createVideoStreamSettings(streamInfo, streamInfo.getStream().getId(), host.toAddress()));
        }).suppress();
      }

      // If two streams map to the same data-source id, Guava's build() throws
      // IllegalArgumentException, which the catch below converts.
      return videoStreamSettings.build();

    } catch (Exception e) {
      throw ResponseUtil.toProperException(e);
    }
  }

  @Override
  public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting> settingsMap) {

    if (!onvifCapabilities.map(c -> c.supportsMedia2()).orElse(false)) {
      setStreamSettingsViaMeldavikApi(settingsMap);
    }
    else {
      setStreamSettingsViaOnvif(settingsMap);
    }
  }

  /**
   * Works as read-modify-write: the device's current settings are fetched, edited, and saved back
   * together, so streams without entries in settingsMap are resent unchanged.
   */
  private void setStreamSettingsViaMeldavikApi(ImmutableListMultimap<String, DeviceSetting> settingsMap) {
    if (!streamConfigurationService.isPresent()) {
      throw new UnsupportedOperationException("The stream configuration control URL is missing for this device.");
    } else if (settingsMap == null || settingsMap.isEmpty()) {
      return; // Nothing to do
    }

    try {
      // Query all current stream settings, modify them, and then issue a save request.
      GetAllCurrentConfiguration getConfigurationRequest = new GetAllCurrentConfiguration();
      getConfigurationRequest.setStreamType(STREAM_TYPE_VIDEO);

      GetAllCurrentConfigurationResponse getConfigurationResponse =
          streamConfigurationService.get().execute(getConfigurationRequest, GetAllCurrentConfigurationResponse.class);

      ConfigurationInfo streamConfigurationInfo = getConfigurationResponse.getResult();
      StreamIDSettingsList streamIdsettinglist = new StreamIDSettingsList();

      streamConfigurationInfo.getStreamInfo().forEach(si -> {
        // The multimap returns an empty collection for an unknown id, so such a stream keeps its
        // current settings.
        ImmutableCollection<DeviceSetting> newSettings =
            settingsMap.get(dataSourcesBuilder.generateVideoDataSourceId(si.getStream().getId()));
        List<Setting> settingList = si.getResult().getSetting();

        newSettings.forEach(v -> {
          // Null entries and entries without a value are skipped; they never clear an existing
          // setting.
          if (null != v && v.getValue().isPresent()) {
            // Every existing setting whose name matches ignoring case is removed before the new
            // one is added. Example: a bitrate entry replaces any prior entry named for that type,
            // leaving exactly one.
            settingList.removeIf(p -> p.getName().equalsIgnoreCase(MeldavikStreamSettingsUtil.getNameForType(v.getType())));
            settingList.add(MeldavikStreamSettingsUtil.createSetting(v.getType(), v.getValue().get().toString()));
          }
        });
        StreamIDSettings streamIDSettings = new StreamIDSettings();
        streamIDSettings.setStream(si.getStream());

        StreamSettings settings = new StreamSettings();
        // The list is read again from si.getResult(), the same source settingList came from, so
        // the replacements made above are included in the request.
        settings.getSetting().addAll(si.getResult().getSetting());
        streamIDSettings.setSettings(settings);
        streamIdsettinglist.getStreamIDSettings().add(streamIDSettings);
      });

      SaveAllSettings saveRequest = new SaveAllSettings();
      saveRequest.setStreamType(STREAM_TYPE_VIDEO);
      saveRequest.setStreamSettingsList(streamIdsettinglist);
      try {
        streamConfigurationService
            .get()
            .execute(saveRequest, SaveAllSettingsResponse.class, 5000, 60000);
      } catch (Soap11FaultException | Soap12FaultException e) {
        // After a SOAP 1.1 or 1.2 fault, retryWithDefaultGOP is given the same request. The
        // original fault is rethrown only if that method returns false.
        if(!MeldavikStreamSettingsUtil.retryWithDefaultGOP(saveRequest, streamConfigurationService) ) {
          throw e;
        }
      }
    } catch (Exception e) {
      throw ResponseUtil.toProperException(e);
    }

  }

  @Override
  public Optional<String> getMeldavikLegacyId() {
    // This is always present, even when the video service id was missing at construction.
    return Optional.of(this.legacyDataSourceId);
  }

  @Override
  public String getFriendlyName() {
    return friendlyName;
  }

  public void updateMeldavikApiOpenAuth(boolean isMeldavikApiOpenAuth) {
    if (ptzClient != null) {
      ptzClient.updateMeldavikApiOpenAuth(isMeldavikApiOpenAuth);
    }
  }

  private boolean isUdi() {
    // This is evaluated from modelName on every call and is not cached.
    return MeldavikDeviceDriver.isUdi(modelName);
  }

  /* Package-private; only valid for UDI models. */
  void updateUdiOnlineStatus() {
    // Throws IllegalStateException for models not accepted by isUdi. It updates the cached
    // configuration and the online flag but does not touch capabilities.
    Preconditions.checkState(this.isUdi());
    fetchCameraConfig();
    isOnline = cameraConfig.isPresent();
  }

  @Override
  public Settings getSettings() {
    Settings.Builder builder = Settings.builder();
    
    // PTZ settings are exposed only with a cached configuration, the PTZ service and the
    // ENABLE_DISABLE_PTZ whitelist entry.
    if (cameraConfig.isPresent() && capabilities.supports(MeldavikCapabilities.Service.PTZ) &&
            (quirks.getWhitelists().orElseGet(Collections::emptyList).contains(WhitelistEnum.ENABLE_DISABLE_PTZ))) {
      // "Enabled" means SET_PAN_TILT_VELOCITY is currently granted, not a value read from the
      // camera.
      builder.withSetting(DeviceSetting.builder(SettingType.ENCODER_PTZ_ENABLED)
          .setValue(driverCapabilities.contains(Capabilities.SET_PAN_TILT_VELOCITY))
          .build())
      .withSetting(DeviceSetting.builder(SettingType.ENCODER_PTZ_CONTROL_PROTOCOL)
          .setValidValues(PTZ_PROTOCOLS)
          .setValue(PTZ_PROTOCOLS.get(cameraConfig.map(CameraConfig::getControlMode)
              .map(ConfigurableInt::getValue)
              .filter(mode -> mode > 0 && mode < PTZ_PROTOCOLS.size())
              .orElse(0)))
          .build());
    }
    
    // Smart-compression settings are appended to the same builder after any PTZ settings.
    smartCompression.map(s -> s.getSmartCompressionConfiguration())
      .ifPresent(c -> MeldavikSmartCompressionUtil.buildSmartCompressionSettings(c, builder));
    
    return builder.build();
  }

  private ConfigurableInt getConfigurableInt(int value) {
    ConfigurableInt cfgInt = new ConfigurableInt();
    // Every value built here is marked configurable with 1.
    cfgInt.setConfigurable(1);
    cfgInt.setValue(value);
    return cfgInt;
  }

  @Override
  public void setSettings(Settings settings) {
    // Uses the same gate as getSettings. The cached configuration must be present, so PTZ writes
    // happen only after a successful fetch.
    if (cameraConfig.isPresent() && capabilities.supports(MeldavikCapabilities.Service.PTZ) &&
        (quirks.getWhitelists().orElseGet(Collections::emptyList).contains(WhitelistEnum.ENABLE_DISABLE_PTZ))) {
      setPtzSettings(settings);
    }
    
    smartCompression.ifPresent(s -> s.setSmartCompressionConfiguration(settings));

  }

  /**
   * Builds a partial CameraConfig holding only PTZ fields. Enabling sets camera type 1, ptz 1,
   * fixed 0 and control mode 0; disabling sets camera type 0 and fixed 1. A protocol setting, if
   * present, then overrides the control mode.
   */
  private void setPtzSettings(Settings settings) {
    SetConfiguration set = new SetConfiguration();
    CameraConfig cfg = new CameraConfig();
    set.setCameraConfig(cfg);
    
    settings.getSetting(SettingType.ENCODER_PTZ_ENABLED).ifPresent(setting -> {
      boolean enabled = setting.<Boolean>getValue().orElse(false);
      cfg.setCameraType(getConfigurableInt(enabled ? 1 : 0));
      Distinguishers distinguishers = new Distinguishers();
      distinguishers.setPtz(enabled ? 1 : 0);
      distinguishers.setDome(0);
      distinguishers.setFixed(enabled ? 0 : 1);
      cfg.setDistinguishers(distinguishers);
      cfg.setControlMode(getConfigurableInt(0));
    });
    
    settings.getSetting(SettingType.ENCODER_PTZ_CONTROL_PROTOCOL).ifPresent(setting -> {
      // A missing value means "Disabled". A name not in the list gives indexOf -1, which is sent
      // as control mode -1. Example: "P-Protocol" sends mode 4.
      String protocol = setting.<String>getValue().orElse(PTZ_PROTOCOLS.get(0));
      cfg.setControlMode(getConfigurableInt(PTZ_PROTOCOLS.indexOf(protocol)));
    });
    
    // get() has a value here: cameraConfig can only be non-empty after a fetch through this
    // service, and the caller's gate requires it.
    cameraConfigurationService.get().execute(set, SetConfigurationResponse.class);
    // Re-reading the configuration rebuilds the capabilities and the client, so the next
    // getSettings reflects what was written.
    refreshPtzConfiguration();
  }

  private ImmutableMap<String, VideoStreamSettings> getStreamSettingsViaOnvif() {
    ImmutableMap.Builder<String, VideoStreamSettings> resultBuilder = ImmutableMap.builder();

    if (onvifCapabilities.isPresent() && onvifCapabilities.get().supportsMedia2()) {
      AtomicInteger streamId = new AtomicInteger();
      // Primary and secondary share one counter, so ids are assigned in order only to tokens that
      // yield a configuration. Example: an empty primary token gives the secondary stream id 0.
      getMedia2Vec(onvifVecTokens.getLeft(), resultBuilder, streamId);
      getMedia2Vec(onvifVecTokens.getRight(), resultBuilder, streamId);
    } else {
      LOG.warn("Can't get ONVIF encoder configurations: no Media2 support");
    }

    return resultBuilder.build();
  }

  private void getMedia2Vec(String token,
      ImmutableMap.Builder<String, VideoStreamSettings> builder, AtomicInteger streamId) {
    getOnvifVec(token)
      .ifPresent(vec -> {
        // If fetching the options fails, the error is logged and the settings are built from the
        // configuration alone with empty options.
        Optional<VxVideoEncoderOptions> opts = Optional.empty();
        GetVideoEncoderConfigurationOptions gveco =
            new GetVideoEncoderConfigurationOptions();
        gveco.setConfigurationToken(token);
        try {
          opts = this.onvifCapabilities
            .map(c -> c.getMedia2Service())
            .map(s -> s.invoker(gveco, GetVideoEncoderConfigurationOptionsResponse.class)
                    .<GetVideoEncoderConfigurationOptionsResponse>invoke())
            .map(r -> r.getOptions())
            .map(o -> VxVideoEncoderOptions.newInstance(o));
        } catch (Exception ex) {
          LOG.warn("Could not retrieve video encoder configuration options for token {}", token);
        }
        
        // This numbering must match setMedia2Vec, which looks up incoming settings by the same
        // generated ids.
        builder.put(dataSourcesBuilder.generateVideoDataSourceId(streamId.getAndIncrement()),
            OnvifStreamSettingsUtil.getSettings(vec, opts));
      });
  }

  private void setStreamSettingsViaOnvif(ImmutableListMultimap<String, DeviceSetting> settingsMap) {
    if (onvifCapabilities.isPresent() && onvifCapabilities.get().supportsMedia2()) {
      AtomicInteger streamId = new AtomicInteger();
      // The same counter order as getStreamSettingsViaOnvif is used, so each incoming data-source
      // id reaches the same encoder configuration it was read from.
      setMedia2Vec(onvifVecTokens.getLeft(), settingsMap, streamId);
      setMedia2Vec(onvifVecTokens.getRight(), settingsMap, streamId);
    } else {
      LOG.warn("Can't get ONVIF encoder configurations: no Media2 support");
    }
  }

  private void setMedia2Vec(String token,
      ImmutableListMultimap<String, DeviceSetting> settingsMap, AtomicInteger streamId) {
    getOnvifVec(token).ifPresent(vec -> {
      String dataSourceId = dataSourcesBuilder.generateVideoDataSourceId(
          streamId.getAndIncrement());
      Collection<DeviceSetting> settings = settingsMap.get(dataSourceId);
      // Streams with no settings in the map are not written to the device.
      if (!settings.isEmpty()) {
        OnvifStreamSettingsUtil.applySettings(ImmutableList.copyOf(settings), vec);
        vec.setConfiguration(
            onvifCapabilities.map(c -> c.getMedia2Service()).orElse(null));
      }
    });
  }

  private void determineOnvifPtzCapabilities(Set<Capabilities> updatedCapabilities) {
    // Linked PTZ depends only on ONVIF tracking support, independent of the vendor PTZ service.
    if (this.onvifCapabilities.map(c -> c.supportsTracking()).orElse(false)) {
      updatedCapabilities.add(Capabilities.LINKED_PTZ);
    }
  }

  private Optional<VxVideoEncoder> getOnvifVec(String token) {
    // An empty token skips the ONVIF call and yields no configuration.
    if (token.isEmpty()) {
      return Optional.empty();
    }

    GetVideoEncoderConfigurations gvec = new GetVideoEncoderConfigurations();
    gvec.setConfigurationToken(token);

    // Only the first configuration in the response is used, and an empty list yields no value.
    Optional<VxVideoEncoder> vec = this.onvifCapabilities
        .map(c -> c.getMedia2Service())
        .map(s -> s.invoker(gvec, GetVideoEncoderConfigurationsResponse.class)
                   .<GetVideoEncoderConfigurationsResponse>invoke())
        .map(r -> r.getConfigurations())
        .filter(c -> !c.isEmpty())
        .map(c -> c.get(0))
        .map(c -> VxVideoEncoder.newInstance(c));

    if (!vec.isPresent()) {
      LOG.warn("Can't retrieve ONVIF encoder configuration for token {}", token);
    }
    return vec;
  }

  @Override
  public List<Resolution> getAvailableResolutions(boolean isPrimary,String encoding) {
    // The name MJPEG is looked up under the encoding name JPEG.
    if (encoding.contentEquals("MJPEG")) {
      encoding = "JPEG";
    }
    List<VxResolution<?>> vxResList;
    // Media2 is preferred over Media1; with neither, the result is an empty list. Only width and
    // height are copied into each Resolution.
    if (this.onvifCapabilities.map(c -> c.supportsMedia2()).orElse(false)) {
    	vxResList = getAvailableResolutionsViaMedia2(isPrimary, encoding);
    }
    else if (this.onvifCapabilities.map(c -> c.supportsMedia1()).orElse(false)) {
  	    vxResList = 	getAvailableResolutionsViaMedia1(isPrimary, encoding);
        } else {
            return Collections.emptyList();
        }
    
    List<Resolution> list = new ArrayList<>();
    
    vxResList.forEach(res -> {
    	Resolution r = new Resolution(res.getWidth(), res.getHeight());
    	list.add(r);
    	
    });
    
    return list;
    
  }
  
  private List<VxResolution<?>>  getAvailableResolutionsViaMedia1(boolean isPrimary, String encoding) {
	  List<VxResolution<?>> list = new ArrayList<>();

      Optional<VxVideoEncoderOptions> opts = Optional.empty();
      org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptions gveco =
          new org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptions();
      // Primary uses the left token and secondary the right token.
      String token=isPrimary?onvifVecTokens.getLeft():onvifVecTokens.getRight();
      gveco.setConfigurationToken(token);
      
        opts = this.onvifCapabilities
          .map(c -> c.getMedia1Service())
          .map(s -> s.invoker(gveco, org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptionsResponse.class)
                  .<org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptionsResponse>invoke())
          .map(r -> r.getOptions())
          .map(o -> VxVideoEncoderOptions.newInstance(o));
        
        // If the service or the options are missing, opts is empty and get() throws
        // NoSuchElementException to the caller.
        list.addAll(opts.get().getResolutionsAvailable(encoding));
        return list;
  }
  
private List<VxResolution<?>>  getAvailableResolutionsViaMedia2(boolean isPrimary, String encoding) {
    
    List<VxResolution<?>> list = new ArrayList<>();

    Optional<VxVideoEncoderOptions> opts = Optional.empty();
    // The token is chosen as in the Media1 path: left for primary, right for secondary.
    String token=isPrimary?onvifVecTokens.getLeft():onvifVecTokens.getRight();
    
    GetVideoEncoderConfigurationOptions gveco =
        new GetVideoEncoderConfigurationOptions();
    gveco.setConfigurationToken(token);
    
      opts = this.onvifCapabilities
        .map(c -> c.getMedia2Service())
        .map(s -> s.invoker(gveco, GetVideoEncoderConfigurationOptionsResponse.class)
                .<GetVideoEncoderConfigurationOptionsResponse>invoke())
        .map(r -> r.getOptions())
        .map(o -> VxVideoEncoderOptions.newInstance(o));
      
      // As with Media1, an empty result makes get() throw NoSuchElementException.
      list.addAll(opts.get().getResolutionsAvailable(encoding));
      return list;
  }
}
