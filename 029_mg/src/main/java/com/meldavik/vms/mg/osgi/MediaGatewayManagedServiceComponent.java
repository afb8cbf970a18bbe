/*
 * Runs the media gateway as an OSGi component: configuration properties arrive through the setters
 * into a pending Configuration, and an update notification copies that into the active
 * Configuration, restarting the server if the settings changed while it was running. When the
 * component is validated, start builds the RTSP and HTTP addresses, a Hazelcast member and a CPU
 * usage poller. The member is configured from a classpath XML file with the active settings laid
 * over it. Start then creates a Guice injector from these and the bound services, starts the RTSP
 * server and registers the MJPEG pull and GIA servlets. An AtomicBoolean makes repeated start or
 * stop calls do nothing, and stop runs the shutdown runnable that the last successful start
 * stored. Nearly every method is split into a wrapper and a __M_ body, and a registered method
 * reports entry, exit and errors to the instance manager, while registered fields are read and
 * written through it.
 */
package com.meldavik.vms.mg.osgi;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.net.HostAndPort;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.instance.HazelcastInstanceFactory;
import com.meldavik.cia.client.CommissionMonitor;
import com.meldavik.cia.client.CoreGateway;
import com.meldavik.stargate.media.rtsp.server.RtspServer;
import com.meldavik.vms.util.network.Validators;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.common.util.SystemUtils;
import com.meldavik.vms.mg.MgModule;
import com.meldavik.vms.mg.gia.GiaServlet;
import com.meldavik.vms.mg.gia.jaxrs.GiaJerseyApplication;
import com.meldavik.vms.mg.mjpegpull.MjpegPullServlet;
import com.meldavik.vms.mg.redirection.OwnerLocations;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletException;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Bind;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Instantiate;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Property;
import org.apache.felix.ipojo.annotations.Updated;
import org.apache.felix.ipojo.annotations.Validate;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains configuration for the Stargate RTSP server and handles starting the server.
 */
@SuppressWarnings({"unchecked", "all"})
@Component(managedservice = "com.meldavik.stargate.rtsp.server", propagation = true)
@Instantiate
public class MediaGatewayManagedServiceComponent implements Pojo {
  // Instance manager that intercepts calls and field access. It is null when the object is built
  // through the public constructor, in which case _setInstanceManager returns early, every
  // interception flag stays false and the wrappers call straight through.
  InstanceManager __IM;

  // Interception flags used by the shutdown runnable and the uncaught exception handler.
  boolean __M2___uncaughtException$java_lang_Thread$java_lang_Throwable;
  // Raised like the flag above, when the manager's registered-method set contains the matching
  // key.
  boolean __M1___run;

  static final Logger LOG = LoggerFactory.getLogger(MediaGatewayManagedServiceComponent.class);
  // Alias under which start registers the MJPEG pull servlet with the HttpService.
  private static final String MJPEG_PULL_PATH = "/mjpeg-pull";
  // Alias for the GIA Jersey servlet. The HttpService refuses a second registration under an alias
  // already in use by throwing a NamespaceException, and start then fails.
  private static final String GIA_PATH = "/gia";
  // Each __F flag, when true, sends reads and writes of the field that follows it through the
  // instance manager instead of the plain field.
  private boolean __FactiveConfig;
  // Configuration the running server was built from. onConfigNotification replaces it with a copy
  // of pendingConfig, and start, initHazelcast and getSocketAddress read it.
  private Configuration activeConfig;
  private boolean __FpendingConfig;
  // Target of every property setter; its values reach the server only when onConfigNotification
  // copies it into activeConfig.
  private Configuration pendingConfig;
  private boolean __FshutdownRunnable;
  // Stored only at the end of a successful start; stop runs it to tear down what that start
  // created.
  private Runnable shutdownRunnable;
  private boolean __FcoreGateway;
  // Service references stored by the bind methods and handed to the injector module when start
  // runs.
  private CoreGateway coreGateway;
  private boolean __FcommissionMonitor;
  private CommissionMonitor commissionMonitor;
  private boolean __FhttpService;
  private HttpService httpService;
  private boolean __FisStarted;
  // start and stop use getAndSet on this flag, so a second start while running, or a stop while
  // stopped, does nothing.
  private AtomicBoolean isStarted;

  private boolean __Fcontext;
  // Bundle context used in start to look up the HttpService registration and read its port
  // property.
  private BundleContext context;

  // Method interception flags. _setInstanceManager raises each one when the manager's
  // registered-method set holds the matching key: the method name, then each parameter type with
  // dots turned into underscores, joined by $.
  boolean __MsetServerPort$int;
  boolean __MsetServerHost$java_lang_String;
  boolean __MsetHazelcastGroupPassword$java_lang_String;
  boolean __MsetHazelcastGroupName$java_lang_String;
  boolean __MsetHazelcastMulticastDiscoveryEnabled$boolean;
  boolean __MsetHazelcastMemberAddresses$java_lang_String;
  boolean __MsetHazelcastNetworkInterfacesEnabled$boolean;
  boolean __MsetHazelcastNetworkInterfaces$java_lang_String;
  boolean __MsetHazelcastCommunicationPort$int;
  boolean __MsetHazelcastDiscoveryPort$int;
  boolean __MsetCachedSessionProxyHealthCheckSeconds$int;
  boolean __MsetRecordedSessionProxyHealthCheckSeconds$int;
  boolean __MsetCachedSessionProxyCleanupSeconds$int;
  boolean __MsetMaximumStreamingMegabits$int;
  boolean __MsetCpuUsagePollingSeconds$int;
  boolean __MsetMaximumCpuUsageDataPoints$int;
  boolean __MsetMaximumCpuUsageForMjpegPull$double;
  boolean __MsetMediaPermissionsCacheTimeoutInSeconds$int;
  boolean __MsetLiveReplicatorQueueSize$int;
  boolean __MsetMaxMjpegStreams$int;
  boolean __MsetRtspClientSessionTimeoutSeconds$int;
  boolean __MbindCoreGateway$com_meldavik_cia_client_CoreGateway;
  boolean __MbindHttpService$org_osgi_service_http_HttpService;
  boolean __MbindCommissionMonitor$com_meldavik_cia_client_CommissionMonitor;
  boolean __Mstart;
  boolean __MstartGia$com_google_inject_Injector$org_osgi_service_http_HttpService;
  boolean __MgetInjectorModule$com_meldavik_vms_mg_redirection_OwnerLocations$com_hazelcast_core_HazelcastInstance$com_meldavik_vms_common_util_SystemUtils$PeriodicSystemCpuUsagePoller$com_meldavik_cia_client_CoreGateway$com_meldavik_cia_client_CommissionMonitor$com_meldavik_vms_mg_osgi_Configuration;
  boolean __MinitHazelcastNetworkConfig$com_hazelcast_config_Config;
  boolean __MinitHazelcast;
  boolean __MsetupDefaultUncaughtExceptionHandler;
  boolean __MgetSocketAddress$com_meldavik_vms_mg_osgi_Configuration;
  boolean __Mstop;
  boolean __MonConfigNotification;
  boolean __MgetActiveConfig;
  boolean __MparseCommaSeparatedList$java_lang_String;

  // Entry point for callers outside the instance manager: it passes a null manager, so no
  // interception is set up.
  public MediaGatewayManagedServiceComponent(final BundleContext context) {
    this(null, context);
  }

  // The manager is installed first, so that when it registers these fields the four initial values
  // below are stored through it rather than into the plain fields.
  private MediaGatewayManagedServiceComponent(final InstanceManager manager, final BundleContext context) {
    _setInstanceManager(manager);
    // Both configs start as fresh Configuration objects, so a notification before any property
    // arrives compares two defaults.
    __setactiveConfig(new Configuration());
    __setpendingConfig(new Configuration());
    __setisStarted(new AtomicBoolean(false));
    __setcontext(context);
  }

  // Wrapper pattern shared by the methods below. With the flag clear, the body runs directly. With
  // it set, the manager is told of entry with the arguments and of exit with the result (null for
  // void), or of the error, which is then rethrown unchanged.
  public void setServerPort(final int port) {
    if (!__MsetServerPort$int) {
      __M_setServerPort(port);
      return;
    }
    try {
      __IM.onEntry(this, "setServerPort$int", new Object[] {port});
      __M_setServerPort(port);
      __IM.onExit(this, "setServerPort$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setServerPort$int", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.port")
  private void __M_setServerPort(final int port) {
    // Rejects an invalid port with IllegalArgumentException before anything is written, so
    // pendingConfig keeps its previous port.
    Preconditions.checkArgument(Validators.isValidPort(port));

    __getpendingConfig().getServer().setPort(port);
  }

  public void setServerHost(final String host) {
    if (!__MsetServerHost$java_lang_String) {
      __M_setServerHost(host);
      return;
    }
    try {
      __IM.onEntry(this, "setServerHost$java_lang_String", new Object[] {host});
      __M_setServerHost(host);
      __IM.onExit(this, "setServerHost$java_lang_String", null);
    } catch (Throwable e) {
      __IM.onError(this, "setServerHost$java_lang_String", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.host")
  private void __M_setServerHost(final String host) {
    // Same check for the host; a rejected host leaves the pending host as it was.
    Preconditions.checkArgument(Validators.isValidHost(host));

    __getpendingConfig().getServer().setHost(host);
  }

  public void setHazelcastGroupPassword(final String password) {
    if (!__MsetHazelcastGroupPassword$java_lang_String) {
      __M_setHazelcastGroupPassword(password);
      return;
    }
    try {
      __IM.onEntry(this, "setHazelcastGroupPassword$java_lang_String", new Object[] {password});
      __M_setHazelcastGroupPassword(password);
      __IM.onExit(this, "setHazelcastGroupPassword$java_lang_String", null);
    } catch (Throwable e) {
      __IM.onError(this, "setHazelcastGroupPassword$java_lang_String", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.hazelcast.group.password")
  private void __M_setHazelcastGroupPassword(final String password) {
    // initHazelcast reads this back as an Optional and applies it only when present.
    __getpendingConfig().getServer().setHazelcastGroupPassword(password);
  }

  public void setHazelcastGroupName(final String groupName) {
    if (!__MsetHazelcastGroupName$java_lang_String) {
      __M_setHazelcastGroupName(groupName);
      return;
    }
    try {
      __IM.onEntry(this, "setHazelcastGroupName$java_lang_String", new Object[] {groupName});
      __M_setHazelcastGroupName(groupName);
      __IM.onExit(this, "setHazelcastGroupName$java_lang_String", null);
    } catch (Throwable e) {
      __IM.onError(this, "setHazelcastGroupName$java_lang_String", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.hazelcast.group.name")
  private void __M_setHazelcastGroupName(final String groupName) {
    // A present group name or password makes initHazelcast replace the whole group config loaded
    // from XML.
    __getpendingConfig().getServer().setHazelcastGroupName(groupName);
  }

  public void setHazelcastMulticastDiscoveryEnabled(final boolean enabled) {
    if (!__MsetHazelcastMulticastDiscoveryEnabled$boolean) {
      __M_setHazelcastMulticastDiscoveryEnabled(enabled);
      return;
    }
    try {
      __IM.onEntry(this, "setHazelcastMulticastDiscoveryEnabled$boolean", new Object[] {enabled});
      __M_setHazelcastMulticastDiscoveryEnabled(enabled);
      __IM.onExit(this, "setHazelcastMulticastDiscoveryEnabled$boolean", null);
    } catch (Throwable e) {
      __IM.onError(this, "setHazelcastMulticastDiscoveryEnabled$boolean", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.hazelcast.multicast.discovery.enabled")
  private void __M_setHazelcastMulticastDiscoveryEnabled(final boolean enabled) {
    // If this value is present at start, it switches multicast joining on or off and TCP-IP
    // joining the opposite way.
    __getpendingConfig().getServer().setHazelcastMulticastDiscoveryEnabled(enabled);
  }

  public void setHazelcastMemberAddresses(final String membersString) {
    if (!__MsetHazelcastMemberAddresses$java_lang_String) {
      __M_setHazelcastMemberAddresses(membersString);
      return;
    }
    try {
      __IM.onEntry(this, "setHazelcastMemberAddresses$java_lang_String", new Object[] {membersString});
      __M_setHazelcastMemberAddresses(membersString);
      __IM.onExit(this, "setHazelcastMemberAddresses$java_lang_String", null);
    } catch (Throwable e) {
      __IM.onError(this, "setHazelcastMemberAddresses$java_lang_String", e);
      throw e;
    }
  }

  /**
   * Allows setting a list of TCP-IP address combinations for Hazelcast in the form of
   * IP-ADDRESS, IP-ADDRESS:PORT
   *
   * @param membersString Member addresses as a string in comma-separated form.
   */
  @Property(name = "com.meldavik.stargate.rtsp.server.hazelcast.member.addresses")
  private void __M_setHazelcastMemberAddresses(final String membersString) {
    ImmutableList<String> members = parseCommaSeparatedList(membersString);
    __getpendingConfig().getServer().setHazelcastMemberAddresses(members);
  }

  public void setHazelcastNetworkInterfacesEnabled(final boolean enabled) {
    if (!__MsetHazelcastNetworkInterfacesEnabled$boolean) {
      __M_setHazelcastNetworkInterfacesEnabled(enabled);
      return;
    }
    try {
      __IM.onEntry(this, "setHazelcastNetworkInterfacesEnabled$boolean", new Object[] {enabled});
      __M_setHazelcastNetworkInterfacesEnabled(enabled);
      __IM.onExit(this, "setHazelcastNetworkInterfacesEnabled$boolean", null);
    } catch (Throwable e) {
      __IM.onError(this, "setHazelcastNetworkInterfacesEnabled$boolean", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.hazelcast.network.interfaces.enabled")
  private void __M_setHazelcastNetworkInterfacesEnabled(final boolean enabled) {
    // Applied at start only when present; otherwise the interface-enabled setting from the XML
    // file stays.
    __getpendingConfig().getServer().setHazelcastNetworkInterfacesEnabled(enabled);
  }

  public void setHazelcastNetworkInterfaces(final String interfacesString) {
    if (!__MsetHazelcastNetworkInterfaces$java_lang_String) {
      __M_setHazelcastNetworkInterfaces(interfacesString);
      return;
    }
    try {
      __IM.onEntry(this, "setHazelcastNetworkInterfaces$java_lang_String", new Object[] {interfacesString});
      __M_setHazelcastNetworkInterfaces(interfacesString);
      __IM.onExit(this, "setHazelcastNetworkInterfaces$java_lang_String", null);
    } catch (Throwable e) {
      __IM.onError(this, "setHazelcastNetworkInterfaces$java_lang_String", e);
      throw e;
    }
  }

  /**
   * Allows setting a list of network interface specifiers for Hazelcast in the form of IP addresses. May be
   * wildcarded. Examples:
   * <ul>
   * <li>10.3.4.13-24</li>
   * <li>10.1-2.3-4.*</li>
   * <li>10.3.4.10</li>
   * </ul>
   *
   * See the Hazelcast reference documentation for more information and syntax.
   *
   * @param interfacesString The network interfaces as a string in comma-separated form.
   */
  @Property(name = "com.meldavik.stargate.rtsp.server.hazelcast.network.interfaces")
  private void __M_setHazelcastNetworkInterfaces(final String interfacesString) {
    // An empty result makes initHazelcastNetworkConfig fall back to the local primary address as
    // the single interface.
    ImmutableList<String> interfaces = parseCommaSeparatedList(interfacesString);
    __getpendingConfig().getServer().setHazelcastNetworkInterfaces(interfaces);
  }

  public void setHazelcastCommunicationPort(final int port) {
    if (!__MsetHazelcastCommunicationPort$int) {
      __M_setHazelcastCommunicationPort(port);
      return;
    }
    try {
      __IM.onEntry(this, "setHazelcastCommunicationPort$int", new Object[] {port});
      __M_setHazelcastCommunicationPort(port);
      __IM.onExit(this, "setHazelcastCommunicationPort$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setHazelcastCommunicationPort$int", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.hazelcast.communication.port")
  private void __M_setHazelcastCommunicationPort(final int port) {
    // Written to the Hazelcast network port at every start, replacing whatever the XML file set.
    __getpendingConfig().getServer().setHazelcastCommunicationPort(port);
  }

  public void setHazelcastDiscoveryPort(final int port) {
    if (!__MsetHazelcastDiscoveryPort$int) {
      __M_setHazelcastDiscoveryPort(port);
      return;
    }
    try {
      __IM.onEntry(this, "setHazelcastDiscoveryPort$int", new Object[] {port});
      __M_setHazelcastDiscoveryPort(port);
      __IM.onExit(this, "setHazelcastDiscoveryPort$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setHazelcastDiscoveryPort$int", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.hazelcast.discovery.port")
  private void __M_setHazelcastDiscoveryPort(final int port) {
    // Also written unconditionally at start, as the multicast port.
    __getpendingConfig().getServer().setHazelcastDiscoveryPort(port);
  }

  public void setCachedSessionProxyHealthCheckSeconds(final int healthCheckSeconds) {
    if (!__MsetCachedSessionProxyHealthCheckSeconds$int) {
      __M_setCachedSessionProxyHealthCheckSeconds(healthCheckSeconds);
      return;
    }
    try {
      __IM.onEntry(this, "setCachedSessionProxyHealthCheckSeconds$int", new Object[] {healthCheckSeconds});
      __M_setCachedSessionProxyHealthCheckSeconds(healthCheckSeconds);
      __IM.onExit(this, "setCachedSessionProxyHealthCheckSeconds$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setCachedSessionProxyHealthCheckSeconds$int", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.cached.session.proxy.health.check.seconds")
  private void __M_setCachedSessionProxyHealthCheckSeconds(final int healthCheckSeconds) {
    // No check is made here or in the setters that follow; each value goes to the pending server
    // config as given.
    __getpendingConfig().getServer().setCachedSessionProxyHealthCheckSeconds(healthCheckSeconds);
  }

  public void setRecordedSessionProxyHealthCheckSeconds(final int healthCheckSeconds) {
    if (!__MsetRecordedSessionProxyHealthCheckSeconds$int) {
      __M_setRecordedSessionProxyHealthCheckSeconds(healthCheckSeconds);
      return;
    }
    try {
      __IM.onEntry(this, "setRecordedSessionProxyHealthCheckSeconds$int", new Object[] {healthCheckSeconds});
      __M_setRecordedSessionProxyHealthCheckSeconds(healthCheckSeconds);
      __IM.onExit(this, "setRecordedSessionProxyHealthCheckSeconds$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setRecordedSessionProxyHealthCheckSeconds$int", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.recorded.session.proxy.health.check.seconds")
  private void __M_setRecordedSessionProxyHealthCheckSeconds(final int healthCheckSeconds) {
    __getpendingConfig().getServer().setRecordedSessionProxyHealthCheckSeconds(healthCheckSeconds);
  }

  public void setCachedSessionProxyCleanupSeconds(final int cleanupSeconds) {
    if (!__MsetCachedSessionProxyCleanupSeconds$int) {
      __M_setCachedSessionProxyCleanupSeconds(cleanupSeconds);
      return;
    }
    try {
      __IM.onEntry(this, "setCachedSessionProxyCleanupSeconds$int", new Object[] {cleanupSeconds});
      __M_setCachedSessionProxyCleanupSeconds(cleanupSeconds);
      __IM.onExit(this, "setCachedSessionProxyCleanupSeconds$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setCachedSessionProxyCleanupSeconds$int", e);
      throw e;
    }
  }

  @Property(name = "com.meldavik.stargate.rtsp.server.cached.session.proxy.cleanup.seconds")
  private void __M_setCachedSessionProxyCleanupSeconds(final int cleanupSeconds) {
    __getpendingConfig().getServer().setCachedSessionProxyCleanupSeconds(cleanupSeconds);
  }

  public void setMaximumStreamingMegabits(final int megabits) {
    if (!__MsetMaximumStreamingMegabits$int) {
      __M_setMaximumStreamingMegabits(megabits);
      return;
    }
    try {
      __IM.onEntry(this, "setMaximumStreamingMegabits$int", new Object[] {megabits});
      __M_setMaximumStreamingMegabits(megabits);
      __IM.onExit(this, "setMaximumStreamingMegabits$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setMaximumStreamingMegabits$int", e);
      throw e;
    }
  }

  // Unlike the settings above, this property name has no "com.meldavik.stargate.rtsp.server." prefix,
  // and neither do the ones that follow.
  @Property(name = "maximumStreamingMegabits")
  private void __M_setMaximumStreamingMegabits(final int megabits) {
    __getpendingConfig().getServer().setMaximumStreamingMegabits(megabits);
  }

  public void setCpuUsagePollingSeconds(final int cpuUsagePollingSeconds) {
    if (!__MsetCpuUsagePollingSeconds$int) {
      __M_setCpuUsagePollingSeconds(cpuUsagePollingSeconds);
      return;
    }
    try {
      __IM.onEntry(this, "setCpuUsagePollingSeconds$int", new Object[] {cpuUsagePollingSeconds});
      __M_setCpuUsagePollingSeconds(cpuUsagePollingSeconds);
      __IM.onExit(this, "setCpuUsagePollingSeconds$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setCpuUsagePollingSeconds$int", e);
      throw e;
    }
  }

  @Property(name = "cpuUsagePollingSeconds")
  private void __M_setCpuUsagePollingSeconds(final int cpuUsagePollingSeconds) {
    // Read at start as the polling interval, in seconds, of the CPU usage poller.
    __getpendingConfig().getServer().setCpuUsagePollingSeconds(cpuUsagePollingSeconds);
  }

  public void setMaximumCpuUsageDataPoints(final int maximumCpuUsageDataPoints) {
    if (!__MsetMaximumCpuUsageDataPoints$int) {
      __M_setMaximumCpuUsageDataPoints(maximumCpuUsageDataPoints);
      return;
    }
    try {
      __IM.onEntry(this, "setMaximumCpuUsageDataPoints$int", new Object[] {maximumCpuUsageDataPoints});
      __M_setMaximumCpuUsageDataPoints(maximumCpuUsageDataPoints);
      __IM.onExit(this, "setMaximumCpuUsageDataPoints$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setMaximumCpuUsageDataPoints$int", e);
      throw e;
    }
  }

  @Property(name = "maximumCpuUsageDataPoints")
  private void __M_setMaximumCpuUsageDataPoints(final int maximumCpuUsageDataPoints) {
    // Passed at start as the first argument to createPeriodicSystemCpuUsagePoller, ahead of the
    // polling interval.
    __getpendingConfig().getServer().setMaximumCpuUsageDataPoints(maximumCpuUsageDataPoints);
  }

  public void setMaximumCpuUsageForMjpegPull(final double maximumCpuUsageForMjpegPull) {
    if (!__MsetMaximumCpuUsageForMjpegPull$double) {
      __M_setMaximumCpuUsageForMjpegPull(maximumCpuUsageForMjpegPull);
      return;
    }
    try {
      __IM.onEntry(this, "setMaximumCpuUsageForMjpegPull$double", new Object[] {maximumCpuUsageForMjpegPull});
      __M_setMaximumCpuUsageForMjpegPull(maximumCpuUsageForMjpegPull);
      __IM.onExit(this, "setMaximumCpuUsageForMjpegPull$double", null);
    } catch (Throwable e) {
      __IM.onError(this, "setMaximumCpuUsageForMjpegPull$double", e);
      throw e;
    }
  }

  @Property(name = "maximumCpuUsageForMjpegPull")
  private void __M_setMaximumCpuUsageForMjpegPull(final double maximumCpuUsageForMjpegPull) {
    __getpendingConfig().getServer().setMaximumCpuUsageForMjpegPull(maximumCpuUsageForMjpegPull);
  }

  public void setMediaPermissionsCacheTimeoutInSeconds(final int mediaPermissionsCacheTimeoutInSeconds) {
    if (!__MsetMediaPermissionsCacheTimeoutInSeconds$int) {
      __M_setMediaPermissionsCacheTimeoutInSeconds(mediaPermissionsCacheTimeoutInSeconds);
      return;
    }
    try {
      __IM.onEntry(this, "setMediaPermissionsCacheTimeoutInSeconds$int",
          new Object[] {mediaPermissionsCacheTimeoutInSeconds});
      __M_setMediaPermissionsCacheTimeoutInSeconds(mediaPermissionsCacheTimeoutInSeconds);
      __IM.onExit(this, "setMediaPermissionsCacheTimeoutInSeconds$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setMediaPermissionsCacheTimeoutInSeconds$int", e);
      throw e;
    }
  }

  @Property(name = "mediaPermissionsCacheTimeoutInSeconds")
  private void __M_setMediaPermissionsCacheTimeoutInSeconds(final int mediaPermissionsCacheTimeoutInSeconds) {
    __getpendingConfig().getServer().setMediaPermissionsCacheTimeoutInSeconds(mediaPermissionsCacheTimeoutInSeconds);
  }

  public void setLiveReplicatorQueueSize(final int liveReplicatorQueueSize) {
    if (!__MsetLiveReplicatorQueueSize$int) {
      __M_setLiveReplicatorQueueSize(liveReplicatorQueueSize);
      return;
    }
    try {
      __IM.onEntry(this, "setLiveReplicatorQueueSize$int", new Object[] {liveReplicatorQueueSize});
      __M_setLiveReplicatorQueueSize(liveReplicatorQueueSize);
      __IM.onExit(this, "setLiveReplicatorQueueSize$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setLiveReplicatorQueueSize$int", e);
      throw e;
    }
  }

  @Property(name = "liveReplicatorQueueSize")
  private void __M_setLiveReplicatorQueueSize(final int liveReplicatorQueueSize) {
    __getpendingConfig().getServer().setLiveReplicatorQueueSize(liveReplicatorQueueSize);
  }

  public void setMaxMjpegStreams(final int count) {
    if (!__MsetMaxMjpegStreams$int) {
      __M_setMaxMjpegStreams(count);
      return;
    }
    try {
      __IM.onEntry(this, "setMaxMjpegStreams$int", new Object[] {count});
      __M_setMaxMjpegStreams(count);
      __IM.onExit(this, "setMaxMjpegStreams$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setMaxMjpegStreams$int", e);
      throw e;
    }
  }

  @Property(name = "maxMjpegStreams")
  private void __M_setMaxMjpegStreams(final int count) {
    __getpendingConfig().getServer().setMaxMjpegStreams(count);
  }

  public void setRtspClientSessionTimeoutSeconds(final int rtspClientSessionTimeoutSeconds) {
    if (!__MsetRtspClientSessionTimeoutSeconds$int) {
      __M_setRtspClientSessionTimeoutSeconds(rtspClientSessionTimeoutSeconds);
      return;
    }
    try {
      __IM.onEntry(this, "setRtspClientSessionTimeoutSeconds$int", new Object[] {rtspClientSessionTimeoutSeconds});
      __M_setRtspClientSessionTimeoutSeconds(rtspClientSessionTimeoutSeconds);
      __IM.onExit(this, "setRtspClientSessionTimeoutSeconds$int", null);
    } catch (Throwable e) {
      __IM.onError(this, "setRtspClientSessionTimeoutSeconds$int", e);
      throw e;
    }
  }

  @Property(name = "rtspClientSessionTimeoutSeconds")
  private void __M_setRtspClientSessionTimeoutSeconds(final int rtspClientSessionTimeoutSeconds) {
    __getpendingConfig().getServer().setRtspClientSessionTimeoutSeconds(rtspClientSessionTimeoutSeconds);
  }

  // The bind callbacks, start, stop and onConfigNotification all synchronize on the instance, so a
  // service arriving cannot interleave with a start in progress.
  public synchronized void bindCoreGateway(final CoreGateway coreGateway) {
    if (!__MbindCoreGateway$com_meldavik_cia_client_CoreGateway) {
      __M_bindCoreGateway(coreGateway);
      return;
    }
    try {
      __IM.onEntry(this, "bindCoreGateway$com_meldavik_cia_client_CoreGateway", new Object[] {coreGateway});
      __M_bindCoreGateway(coreGateway);
      __IM.onExit(this, "bindCoreGateway$com_meldavik_cia_client_CoreGateway", null);
    } catch (Throwable e) {
      __IM.onError(this, "bindCoreGateway$com_meldavik_cia_client_CoreGateway", e);
      throw e;
    }
  }

  @Bind
  private void __M_bindCoreGateway(final CoreGateway coreGateway) {
    // Only stores the reference; start reads it when building the injector module.
    __setcoreGateway(coreGateway);
  }

  public synchronized void bindHttpService(final HttpService httpService) {
    if (!__MbindHttpService$org_osgi_service_http_HttpService) {
      __M_bindHttpService(httpService);
      return;
    }
    try {
      __IM.onEntry(this, "bindHttpService$org_osgi_service_http_HttpService", new Object[] {httpService});
      __M_bindHttpService(httpService);
      __IM.onExit(this, "bindHttpService$org_osgi_service_http_HttpService", null);
    } catch (Throwable e) {
      __IM.onError(this, "bindHttpService$org_osgi_service_http_HttpService", e);
      throw e;
    }
  }

  @Bind
  private void __M_bindHttpService(final HttpService httpService) {
    // start uses this service to register both servlets, and also looks up its registration
    // through the bundle context to read the HTTP port.
    __sethttpService(httpService);
  }

  public synchronized void bindCommissionMonitor(final CommissionMonitor commissionMonitor) {
    if (!__MbindCommissionMonitor$com_meldavik_cia_client_CommissionMonitor) {
      __M_bindCommissionMonitor(commissionMonitor);
      return;
    }
    try {
      __IM.onEntry(this, "bindCommissionMonitor$com_meldavik_cia_client_CommissionMonitor",
          new Object[] {commissionMonitor});
      __M_bindCommissionMonitor(commissionMonitor);
      __IM.onExit(this, "bindCommissionMonitor$com_meldavik_cia_client_CommissionMonitor", null);
    } catch (Throwable e) {
      __IM.onError(this, "bindCommissionMonitor$com_meldavik_cia_client_CommissionMonitor", e);
      throw e;
    }
  }

  @Bind
  private void __M_bindCommissionMonitor(final CommissionMonitor commissionMonitor) {
    __setcommissionMonitor(commissionMonitor);
  }

  public synchronized void start() {
    if (!__Mstart) {
      __M_start();
      return;
    }
    try {
      __IM.onEntry(this, "start", new Object[0]);
      __M_start();
      __IM.onExit(this, "start", null);
    } catch (Throwable e) {
      __IM.onError(this, "start", e);
      throw e;
    }
  }

  /**
   * Invoked once the required services are bound in order to configure and start the application.
   */
  @Validate
  private void __M_start() {
    // The flag is set before any work and cleared again on failure. A running instance therefore
    // makes this call a no-op, and a failed start can be retried by the next call.
    LOG.info("Starting MediaGatewayManagedServiceComponent");

    // After all Media Gateway Service are bound, mark the component as started.
    if (!__getisStarted().getAndSet(true)) {
      // Declared outside the try so that a failed start can release what it had started.
      HazelcastInstance mgHazelcastInstance = null;
      // Created after the Hazelcast member, so whenever the member is still null the poller is
      // null too, and the cleanup below needs no separate poller-only branch.
      SystemUtils.PeriodicSystemCpuUsagePoller cpuPoller = null;
      Injector injector = null;
      try {
        // Covers the steps up to the GIA registration; creating the shutdown runnable falls
        // outside the timing.
        Stopwatch startupTimer = Stopwatch.createStarted();

        // Installed first so that threads started by the steps below report to the media gateway
        // handler. It replaces any JVM-wide default handler set earlier.
        setupDefaultUncaughtExceptionHandler();

        // The port comes from the service properties of the HttpService registration and is parsed
        // below. A non-numeric value makes Integer.parseInt throw NumberFormatException, which the
        // catch turns into a failed start.
        String httpPort = __getcontext().getServiceReference(HttpService.class.getName())
            .getProperty("org.osgi.service.http.port").toString();

        HostAndPort rtspHostAndPort = getSocketAddress(__getactiveConfig());
        HostAndPort httpHostAndPort = HostAndPort.fromParts(rtspHostAndPort.getHost(),
            Integer.parseInt(httpPort));
        OwnerLocations ownerLocations = new OwnerLocations(httpHostAndPort, rtspHostAndPort);

        // Joins or forms the cluster from the active settings; from here on, a failure must shut
        // this member down.
        mgHazelcastInstance = initHazelcast();

        // Built from the active settings and started asynchronously before the injector exists, so
        // the module receives a running poller.
        cpuPoller = SystemUtils.createPeriodicSystemCpuUsagePoller(
            __getactiveConfig().getServer().getMaximumCpuUsageDataPoints(),
            __getactiveConfig().getServer().getCpuUsagePollingSeconds(), TimeUnit.SECONDS);
        cpuPoller.startAsync();

        // getInjectorModule is protected, so a subclass can substitute the bindings. The stored
        // services, the cluster member, the poller and the addresses all reach the server through
        // this module.
        injector = Guice.createInjector(getInjectorModule(ownerLocations, mgHazelcastInstance, cpuPoller,
            __getcoreGateway(), __getcommissionMonitor(), __getactiveConfig()));

        RtspServer rtspServer = injector.getInstance(RtspServer.class);
        // Started before the servlets are registered. If a registration fails after this point,
        // the catch hands cleanup to a MediaGatewayShutdownRunnable built on the same injector.
        rtspServer.start();

        MjpegPullServlet mjpegPullServlet = injector.getInstance(MjpegPullServlet.class);
        // Registered with no init params and a null HttpContext, so the HttpService creates and
        // uses a default context.
        __gethttpService().registerServlet(MJPEG_PULL_PATH, mjpegPullServlet, null, null);

        startGia(injector, __gethttpService());

        startupTimer.stop();
        LOG.info("Finished starting MediaGatewayManagedServiceComponent. Startup took {} seconds.",
            startupTimer.elapsed(TimeUnit.SECONDS));

        // Stored only after every step above succeeded. A failed start clears isStarted, so stop
        // then skips the runnable.
        __setshutdownRunnable(new MediaGatewayShutdownRunnable(this, injector));

      } catch (Exception ex) {
        LOG.error("Caught exception while starting MediaGatewayManagedServiceComponent.", ex);
        // Cleared before cleanup so the component counts as stopped even if the cleanup itself
        // throws.
        __getisStarted().set(false);
        // What was started is released: through the injector once it exists, else the poller and
        // the cluster member.
        try {
          // Once an injector exists, the shutdown runnable handles teardown. Without one, only the
          // poller and the Hazelcast member can exist, and they are stopped directly. If the
          // member is null, nothing was started.
          if (injector != null) {
            new MediaGatewayShutdownRunnable(this, injector).run();
          } else if (mgHazelcastInstance != null) {
            if (cpuPoller != null) {
              cpuPoller.stopAsync();
            }
            mgHazelcastInstance.shutdown();
          }
        } catch (RuntimeException shutdownEx) {
          // A cleanup failure is attached to the startup exception instead of replacing it, so the
          // startup error is the one rethrown.
          ex.addSuppressed(shutdownEx);
        }
        // Rethrows a RuntimeException as it is and wraps a checked one, such as a
        // NamespaceException from a servlet registration, in a RuntimeException.
        Throwables.propagate(ex);
      }
    }
  }

  private void startGia(final Injector injector, final HttpService osgiHttpService)
      throws ServletException, NamespaceException {
    if (!__MstartGia$com_google_inject_Injector$org_osgi_service_http_HttpService) {
      __M_startGia(injector, osgiHttpService);
      return;
    }
    try {
      __IM.onEntry(this, "startGia$com_google_inject_Injector$org_osgi_service_http_HttpService",
          new Object[] {injector, osgiHttpService});
      __M_startGia(injector, osgiHttpService);
      __IM.onExit(this, "startGia$com_google_inject_Injector$org_osgi_service_http_HttpService", null);
    } catch (Throwable e) {
      __IM.onError(this, "startGia$com_google_inject_Injector$org_osgi_service_http_HttpService", e);
      throw e;
    }
  }

  private void __M_startGia(final Injector injector, final HttpService osgiHttpService)
      throws ServletException, NamespaceException {
    // Init params tell the Jersey container which JAX-RS Application class to load and turn on
    // POJO-to-JSON mapping.
    Dictionary<String, String> servletParams = new Hashtable<>();
    servletParams.put("javax.ws.rs.Application", GiaJerseyApplication.class.getName());
    servletParams.put("com.sun.jersey.api.json.POJOMappingFeature", "true");
    // Taken from the injector, so the servlet is wired from the same module bindings as the RTSP
    // server.
    GiaServlet giaServlet = injector.getInstance(GiaServlet.class);
    osgiHttpService.registerServlet(GIA_PATH, giaServlet, servletParams, null);
  }

  // Protected hook that start calls once per attempt, with the newly created Hazelcast member,
  // poller and address pair.
  protected Module getInjectorModule(final OwnerLocations ownerLocations,
      final HazelcastInstance mgHazelcastInstance,
      final SystemUtils.PeriodicSystemCpuUsagePoller cpuPoller, final CoreGateway gateway,
      final CommissionMonitor commissionMonitor, final Configuration config) {
    if (!__MgetInjectorModule$com_meldavik_vms_mg_redirection_OwnerLocations$com_hazelcast_core_HazelcastInstance$com_meldavik_vms_common_util_SystemUtils$PeriodicSystemCpuUsagePoller$com_meldavik_cia_client_CoreGateway$com_meldavik_cia_client_CommissionMonitor$com_meldavik_vms_mg_osgi_Configuration) {
      return __M_getInjectorModule(ownerLocations, mgHazelcastInstance, cpuPoller, gateway, commissionMonitor, config);
    }
    try {
      __IM.onEntry(this, "getInjectorModule$com_meldavik_vms_mg_redirection_OwnerLocations$com_hazelcast_core_HazelcastInstance$com_meldavik_vms_common_util_SystemUtils$PeriodicSystemCpuUsagePoller$com_meldavik_cia_client_CoreGateway$com_meldavik_cia_client_CommissionMonitor$com_meldavik_vms_mg_osgi_Configuration",
          new Object[] {ownerLocations, mgHazelcastInstance, cpuPoller, gateway, commissionMonitor, config});
      Module module = __M_getInjectorModule(ownerLocations, mgHazelcastInstance, cpuPoller, gateway,
          commissionMonitor, config);
      __IM.onExit(this, "getInjectorModule$com_meldavik_vms_mg_redirection_OwnerLocations$com_hazelcast_core_HazelcastInstance$com_meldavik_vms_common_util_SystemUtils$PeriodicSystemCpuUsagePoller$com_meldavik_cia_client_CoreGateway$com_meldavik_cia_client_CommissionMonitor$com_meldavik_vms_mg_osgi_Configuration",
          module);
      return module;
    } catch (Throwable e) {
      __IM.onError(this, "getInjectorModule$com_meldavik_vms_mg_redirection_OwnerLocations$com_hazelcast_core_HazelcastInstance$com_meldavik_vms_common_util_SystemUtils$PeriodicSystemCpuUsagePoller$com_meldavik_cia_client_CoreGateway$com_meldavik_cia_client_CommissionMonitor$com_meldavik_vms_mg_osgi_Configuration",
          e);
      throw e;
    }
  }

  private Module __M_getInjectorModule(final OwnerLocations ownerLocations,
      final HazelcastInstance mgHazelcastInstance,
      final SystemUtils.PeriodicSystemCpuUsagePoller cpuPoller, final CoreGateway gateway,
      final CommissionMonitor commissionMonitor, final Configuration config) {
    // MgModule takes the Hazelcast member before the owner locations, the reverse of this method's
    // parameter order.
    return new MgModule(mgHazelcastInstance, ownerLocations, config, gateway,
        commissionMonitor, cpuPoller);
  }

  private void initHazelcastNetworkConfig(final Config hazelcastConfig) {
    if (!__MinitHazelcastNetworkConfig$com_hazelcast_config_Config) {
      __M_initHazelcastNetworkConfig(hazelcastConfig);
      return;
    }
    try {
      __IM.onEntry(this, "initHazelcastNetworkConfig$com_hazelcast_config_Config", new Object[] {hazelcastConfig});
      __M_initHazelcastNetworkConfig(hazelcastConfig);
      __IM.onExit(this, "initHazelcastNetworkConfig$com_hazelcast_config_Config", null);
    } catch (Throwable e) {
      __IM.onError(this, "initHazelcastNetworkConfig$com_hazelcast_config_Config", e);
      throw e;
    }
  }

  // Lays activeConfig over the network section of a config already loaded from XML. Settings whose
  // Optional is absent leave the XML values alone, while the two ports and the interface list are
  // overwritten every time.
  private void __M_initHazelcastNetworkConfig(final Config hazelcastConfig) {
    hazelcastConfig.getNetworkConfig().setPort(__getactiveConfig().getServer().getHazelcastCommunicationPort());
    hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig()
        .setMulticastPort(__getactiveConfig().getServer().getHazelcastDiscoveryPort());
    LOG.info(
        "Starting hz with {} and {}",
        hazelcastConfig.getNetworkConfig().getPort(),
        hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig().getMulticastPort()
    );

    Optional<Boolean> multicastDiscoveryEnabled =
        __getactiveConfig().getServer().getHazelcastMulticastDiscoveryEnabled();
    LOG.debug("Hazelcast Multicast Discovery Enabled {}", multicastDiscoveryEnabled);
    if (multicastDiscoveryEnabled.isPresent()) {
      hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(multicastDiscoveryEnabled.get());

      TcpIpConfig tcpIpConfig =
          hazelcastConfig.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(!multicastDiscoveryEnabled.get());
      Optional<List<String>> memberAddresses = __getactiveConfig().getServer().getHazelcastMemberAddresses();
      LOG.debug("Using Hazelcast TCP-IP Addresses {}", memberAddresses);
      if (memberAddresses.isPresent() && !memberAddresses.get().isEmpty()) {
        tcpIpConfig.setMembers(memberAddresses.get());
      }
    }
    LOG.trace("Hazelcast Multicast Config {}", hazelcastConfig.getNetworkConfig().getJoin().getMulticastConfig());
    LOG.trace("Hazelcast TCP-IP Config {}", hazelcastConfig.getNetworkConfig().getJoin().getTcpIpConfig());

    Optional<Boolean> networkInterfacesEnabled =
        __getactiveConfig().getServer().getHazelcastNetworkInterfacesEnabled();
    LOG.debug("Hazelcast Network Interfaces Enabled {}", networkInterfacesEnabled);
    // The enabled switch is applied only when present, but the interface list below is set either
    // way.
    if (networkInterfacesEnabled.isPresent()) {
      hazelcastConfig.getNetworkConfig().getInterfaces().setEnabled(networkInterfacesEnabled.get());
    }

    Optional<List<String>> networkInterfaces = __getactiveConfig().getServer().getHazelcastNetworkInterfaces();
    LOG.debug("Using Hazelcast Network Interfaces Address(es) {}", networkInterfaces);
    if (!networkInterfaces.isPresent()
        || networkInterfaces.isPresent() && networkInterfaces.get().isEmpty()) {
      try {
        InetAddress address = NetworkUtil.getLocalPrimaryAddress().get();
        networkInterfaces = Optional.of(Arrays.asList(address.getHostAddress()));
      } catch (Exception ex) {
        // Any exception from the lookup is wrapped, so start's catch sees an IllegalStateException
        // with the cause kept, and the start fails.
        throw new IllegalStateException("Unable to get local primary host address", ex);
      }
    }
    hazelcastConfig.getNetworkConfig().getInterfaces().setInterfaces(networkInterfaces.get());
    LOG.trace("Hazelcast Network Interfaces Config {}", hazelcastConfig.getNetworkConfig().getInterfaces());
  }

  // Protected, so a subclass may supply its own member. start shuts down any non-null result if a
  // later step fails.
  protected HazelcastInstance initHazelcast() {
    if (!__MinitHazelcast) {
      return __M_initHazelcast();
    }
    try {
      __IM.onEntry(this, "initHazelcast", new Object[0]);
      HazelcastInstance instance = __M_initHazelcast();
      __IM.onExit(this, "initHazelcast", instance);
      return instance;
    } catch (Throwable e) {
      __IM.onError(this, "initHazelcast", e);
      throw e;
    }
  }

  // Builds the member from a classpath XML file, then applies group, port, join and interface
  // settings from activeConfig before creating the instance.
  private HazelcastInstance __M_initHazelcast() {
    HazelcastInstance mgHazelcastInstance;
    // Resolved through this class's class loader, so the file must be visible on that loader's
    // class path.
    String hazelcastXmlPath = "resources/config/hazelcast-media-gateway.xml";

    // See if there's a XML config file sitting in the classpath that we can use.
    LOG.info("Attempting to use the embedded hazelcast XML config file '{}'.", hazelcastXmlPath);

    InputStream is = null;
    try {
      is = getClass().getClassLoader().getResourceAsStream(hazelcastXmlPath);
      Config hazelcastConfig;
      try {
        // The IllegalArgumentException branch below reports any such exception from this block as
        // a missing file, which is how a null stream from an absent resource is handled.
        hazelcastConfig = new XmlConfigBuilder(is).build();

        // Classes the cluster needs are resolved through the same loader that found the XML.
        hazelcastConfig.setClassLoader(getClass().getClassLoader());
        // A random suffix gives every start a new instance name, so getOrCreateHazelcastInstance
        // creates a new member rather than returning one left over from an earlier start.
        hazelcastConfig.setInstanceName("rtsp-server-" + UUID.randomUUID().toString());

        Optional<String> groupName = __getactiveConfig().getServer().getHazelcastGroupName();
        Optional<String> groupPassword = __getactiveConfig().getServer().getHazelcastGroupPassword();
        // A fresh GroupConfig replaces the one from XML when either value is present. A value that
        // is absent then keeps the GroupConfig default, not the XML value. With neither present,
        // the XML group stays.
        if (groupName.isPresent() || groupPassword.isPresent()) {
          GroupConfig groupConfig = new GroupConfig();
          if (groupName.isPresent()) {
            groupConfig.setName(groupName.get());
          }
          if (groupPassword.isPresent()) {
            groupConfig.setPassword(groupPassword.get());
          }
          hazelcastConfig.setGroupConfig(groupConfig);
        }

        // Must run before the instance is created from this config.
        initHazelcastNetworkConfig(hazelcastConfig);

        mgHazelcastInstance = HazelcastInstanceFactory.getOrCreateHazelcastInstance(hazelcastConfig);
      } catch (IllegalArgumentException ex) {
        LOG.error(
            "The embedded hazelcast XML config file [{}] was not found. Aborting RTSP server startup.",
            hazelcastXmlPath);
        throw ex;
      } catch (HazelcastException ex) {
        LOG.error("Hazelcast configuration resource file at [{}] contains invalid content. "
            + "Aborting RTSP server startup.", hazelcastXmlPath);
        throw Throwables.propagate(ex);
      }
    } finally {
      // The stream is closed in finally, and a close failure only logs a warning, so it does not
      // hide the created instance or the startup exception.
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException ex) {
        String errorMessage = String.format("Unable to close input stream used to load [%s].",
            hazelcastXmlPath);
        LOG.warn(errorMessage, ex);
      }
    }
    return mgHazelcastInstance;
  }

  private void setupDefaultUncaughtExceptionHandler() {
    if (!__MsetupDefaultUncaughtExceptionHandler) {
      __M_setupDefaultUncaughtExceptionHandler();
      return;
    }
    try {
      __IM.onEntry(this, "setupDefaultUncaughtExceptionHandler", new Object[0]);
      __M_setupDefaultUncaughtExceptionHandler();
      __IM.onExit(this, "setupDefaultUncaughtExceptionHandler", null);
    } catch (Throwable e) {
      __IM.onError(this, "setupDefaultUncaughtExceptionHandler", e);
      throw e;
    }
  }

  private void __M_setupDefaultUncaughtExceptionHandler() {
    // Sets the JVM-wide default for all threads that have no handler of their own, replacing any
    // earlier default; each start installs a new handler instance.
    Thread.setDefaultUncaughtExceptionHandler(new MediaGatewayUncaughtExceptionHandler(this));
  }

  private HostAndPort getSocketAddress(final Configuration config) {
    if (!__MgetSocketAddress$com_meldavik_vms_mg_osgi_Configuration) {
      return __M_getSocketAddress(config);
    }
    try {
      __IM.onEntry(this, "getSocketAddress$com_meldavik_vms_mg_osgi_Configuration", new Object[] {config});
      HostAndPort hostAndPort = __M_getSocketAddress(config);
      __IM.onExit(this, "getSocketAddress$com_meldavik_vms_mg_osgi_Configuration", hostAndPort);
      return hostAndPort;
    } catch (Throwable e) {
      __IM.onError(this, "getSocketAddress$com_meldavik_vms_mg_osgi_Configuration", e);
      throw e;
    }
  }

  private HostAndPort __M_getSocketAddress(final Configuration config) {
    Optional<String> host = config.getServer().getHost();
    int port = config.getServer().port();
    if (host.isPresent()) {
      return HostAndPort.fromParts(host.get(), port);
    } else {
      try {
        InetAddress address = NetworkUtil.getLocalPrimaryAddress().get();
        String chosenHost = address.getHostAddress();
        return HostAndPort.fromParts(chosenHost, port);
      } catch (Exception ex) {
        // Wrapped so start's catch sees an IllegalStateException with the cause kept.
        throw new IllegalStateException("Unable to find appropriate host address", ex);
      }
    }
  }

  public synchronized void stop() {
    if (!__Mstop) {
      __M_stop();
      return;
    }
    try {
      __IM.onEntry(this, "stop", new Object[0]);
      __M_stop();
      __IM.onExit(this, "stop", null);
    } catch (Throwable e) {
      __IM.onError(this, "stop", e);
      throw e;
    }
  }

  /**
   * Invoked during deactivation to stop the Stargate RTSP service (if running).
   */
  @Invalidate
  private void __M_stop() {
    LOG.info("Stopping MediaGatewayManagedServiceComponent");

    try {
      // getAndSet(false) makes a repeated stop, or a stop after a failed start, a no-op. The flag
      // is already false if the runnable throws, so the next start proceeds.
      if (__getisStarted().getAndSet(false)) {
        Stopwatch shutdownTimer = Stopwatch.createStarted();

        // Runs on the calling thread and blocks until teardown is done, which the timer measures.
        __getshutdownRunnable().run();

        shutdownTimer.stop();
        LOG.info("RTSP Managed Service shutdown completed in {} seconds.", shutdownTimer.elapsed(TimeUnit.SECONDS));
      }
    } catch (Exception ex) {
      LOG.error("Caught exception while stopping MediaGatewayManagedServiceComponent.", ex);
      // Shutdown errors are logged and then rethrown: unchecked ones unchanged, checked ones
      // wrapped in a RuntimeException.
      Throwables.propagate(ex);
    }
  }

  public synchronized void onConfigNotification() {
    if (!__MonConfigNotification) {
      __M_onConfigNotification();
      return;
    }
    try {
      __IM.onEntry(this, "onConfigNotification", new Object[0]);
      __M_onConfigNotification();
      __IM.onExit(this, "onConfigNotification", null);
    } catch (Throwable e) {
      __IM.onError(this, "onConfigNotification", e);
      throw e;
    }
  }

  /**
   * Invoked on configuration properties modified notification and triggers the server to be re-started if the provided
   * configuration has changed and we are currently started.
   */
  @Updated
  private void __M_onConfigNotification() {
    LOG.info("Received configuration update notification");
    // Relies on Configuration.equals, so an update that repeats the current values triggers no
    // restart.
    if (__getactiveConfig().equals(__getpendingConfig())) {
      LOG.debug("Provided configuration has not changed, ignoring update.");
    } else {
      // A copy is stored, so setter calls after this one change only pendingConfig until the next
      // notification.
      LOG.debug("Provided configuration has changed, updating accordingly.");

      // Build the new configuration based on the pending config settings.
      __setactiveConfig(__getpendingConfig().copy());

      LOG.debug("New server configuration is {}", __getactiveConfig().getServer().toString());
      // A stopped component only records the new config, and its next start uses it. A running one
      // is restarted on this thread, and the nested synchronized calls re-enter the monitor it
      // already holds.
      if (__getisStarted().get()) {
        stop();
        start();
      }
    }
  }

  // Returns the live active Configuration rather than a copy; a caller sees a later replacement
  // only by calling again.
  synchronized Configuration getActiveConfig() {
    if (!__MgetActiveConfig) {
      return __M_getActiveConfig();
    }
    try {
      __IM.onEntry(this, "getActiveConfig", new Object[0]);
      Configuration configuration = __M_getActiveConfig();
      __IM.onExit(this, "getActiveConfig", configuration);
      return configuration;
    } catch (Throwable e) {
      __IM.onError(this, "getActiveConfig", e);
      throw e;
    }
  }

  /**
   * Retrieves the active configuration for the RTSP server.
   */
  private Configuration __M_getActiveConfig() {
    return __getactiveConfig();
  }

  private ImmutableList<String> parseCommaSeparatedList(final String commaSeparatedList) {
    if (!__MparseCommaSeparatedList$java_lang_String) {
      return __M_parseCommaSeparatedList(commaSeparatedList);
    }
    try {
      __IM.onEntry(this, "parseCommaSeparatedList$java_lang_String", new Object[] {commaSeparatedList});
      ImmutableList<String> list = __M_parseCommaSeparatedList(commaSeparatedList);
      __IM.onExit(this, "parseCommaSeparatedList$java_lang_String", list);
      return list;
    } catch (Throwable e) {
      __IM.onError(this, "parseCommaSeparatedList$java_lang_String", e);
      throw e;
    }
  }

  // Splits on commas only; the entries are not checked as addresses here.
  private ImmutableList<String> __M_parseCommaSeparatedList(final String commaSeparatedList) {
    if (!Strings.isNullOrEmpty(commaSeparatedList)) {
      return ImmutableList.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(commaSeparatedList));
    } else {
      return ImmutableList.of();
    }
  }

  // Accessor pattern for each managed field: with its flag clear the plain field is used, and with
  // it set the instance manager supplies or stores the value instead.
  Configuration __getactiveConfig() {
    if (!__FactiveConfig) {
      return activeConfig;
    }
    return (Configuration) __IM.onGet(this, "activeConfig");
  }

  void __setactiveConfig(Configuration value) {
    if (!__FactiveConfig) {
      activeConfig = value;
      return;
    }
    __IM.onSet(this, "activeConfig", value);
  }

  Configuration __getpendingConfig() {
    if (!__FpendingConfig) {
      return pendingConfig;
    }
    return (Configuration) __IM.onGet(this, "pendingConfig");
  }

  void __setpendingConfig(Configuration value) {
    if (!__FpendingConfig) {
      pendingConfig = value;
      return;
    }
    __IM.onSet(this, "pendingConfig", value);
  }

  // Returns null until the first successful start, since the constructor does not set this field.
  Runnable __getshutdownRunnable() {
    if (!__FshutdownRunnable) {
      return shutdownRunnable;
    }
    return (Runnable) __IM.onGet(this, "shutdownRunnable");
  }

  void __setshutdownRunnable(Runnable value) {
    if (!__FshutdownRunnable) {
      shutdownRunnable = value;
      return;
    }
    __IM.onSet(this, "shutdownRunnable", value);
  }

  CoreGateway __getcoreGateway() {
    if (!__FcoreGateway) {
      return coreGateway;
    }
    return (CoreGateway) __IM.onGet(this, "coreGateway");
  }

  void __setcoreGateway(CoreGateway value) {
    if (!__FcoreGateway) {
      coreGateway = value;
      return;
    }
    __IM.onSet(this, "coreGateway", value);
  }

  CommissionMonitor __getcommissionMonitor() {
    if (!__FcommissionMonitor) {
      return commissionMonitor;
    }
    return (CommissionMonitor) __IM.onGet(this, "commissionMonitor");
  }

  void __setcommissionMonitor(CommissionMonitor value) {
    if (!__FcommissionMonitor) {
      commissionMonitor = value;
      return;
    }
    __IM.onSet(this, "commissionMonitor", value);
  }

  HttpService __gethttpService() {
    if (!__FhttpService) {
      return httpService;
    }
    return (HttpService) __IM.onGet(this, "httpService");
  }

  void __sethttpService(HttpService value) {
    if (!__FhttpService) {
      httpService = value;
      return;
    }
    __IM.onSet(this, "httpService", value);
  }

  AtomicBoolean __getisStarted() {
    if (!__FisStarted) {
      return isStarted;
    }
    return (AtomicBoolean) __IM.onGet(this, "isStarted");
  }

  void __setisStarted(AtomicBoolean value) {
    if (!__FisStarted) {
      isStarted = value;
      return;
    }
    __IM.onSet(this, "isStarted", value);
  }

  BundleContext __getcontext() {
    if (!__Fcontext) {
      return context;
    }
    return (BundleContext) __IM.onGet(this, "context");
  }

  void __setcontext(BundleContext value) {
    if (!__Fcontext) {
      context = value;
      return;
    }
    __IM.onSet(this, "context", value);
  }

  // Called once from the constructor. It records which fields and methods the manager asks to
  // intercept by matching their names, and unlisted members keep direct access. A null manager or
  // a null name set leaves the corresponding flags false.
  private void _setInstanceManager(final InstanceManager manager) {
    if (manager == null) {
      return;
    }
    __IM = manager;
    // Field keys are the plain field names.
    Set registredFields = __IM.getRegistredFields();
    if (registredFields != null) {
      if (registredFields.contains("activeConfig")) {
        __FactiveConfig = true;
      }
      if (registredFields.contains("commissionMonitor")) {
        __FcommissionMonitor = true;
      }
      if (registredFields.contains("context")) {
        __Fcontext = true;
      }
      if (registredFields.contains("coreGateway")) {
        __FcoreGateway = true;
      }
      if (registredFields.contains("httpService")) {
        __FhttpService = true;
      }
      if (registredFields.contains("isStarted")) {
        __FisStarted = true;
      }
      if (registredFields.contains("pendingConfig")) {
        __FpendingConfig = true;
      }
      if (registredFields.contains("shutdownRunnable")) {
        __FshutdownRunnable = true;
      }
    }
    Set registredMethods = __IM.getRegistredMethods();
    if (registredMethods != null) {
      // Method keys encode parameter types, so each key must match the string its wrapper passes
      // to onEntry exactly, or interception for that method stays off.
      if (registredMethods.contains("2___uncaughtException$java_lang_Thread$java_lang_Throwable")) {
        __M2___uncaughtException$java_lang_Thread$java_lang_Throwable = true;
      }
      if (registredMethods.contains("1___run")) {
        __M1___run = true;
      }
      if (registredMethods.contains("setServerPort$int")) {
        __MsetServerPort$int = true;
      }
      if (registredMethods.contains("setServerHost$java_lang_String")) {
        __MsetServerHost$java_lang_String = true;
      }
      if (registredMethods.contains("setHazelcastGroupPassword$java_lang_String")) {
        __MsetHazelcastGroupPassword$java_lang_String = true;
      }
      if (registredMethods.contains("setHazelcastGroupName$java_lang_String")) {
        __MsetHazelcastGroupName$java_lang_String = true;
      }
      if (registredMethods.contains("setHazelcastMulticastDiscoveryEnabled$boolean")) {
        __MsetHazelcastMulticastDiscoveryEnabled$boolean = true;
      }
      if (registredMethods.contains("setHazelcastMemberAddresses$java_lang_String")) {
        __MsetHazelcastMemberAddresses$java_lang_String = true;
      }
      if (registredMethods.contains("setHazelcastNetworkInterfacesEnabled$boolean")) {
        __MsetHazelcastNetworkInterfacesEnabled$boolean = true;
      }
      if (registredMethods.contains("setHazelcastNetworkInterfaces$java_lang_String")) {
        __MsetHazelcastNetworkInterfaces$java_lang_String = true;
      }
      if (registredMethods.contains("setHazelcastCommunicationPort$int")) {
        __MsetHazelcastCommunicationPort$int = true;
      }
      if (registredMethods.contains("setHazelcastDiscoveryPort$int")) {
        __MsetHazelcastDiscoveryPort$int = true;
      }
      if (registredMethods.contains("setCachedSessionProxyHealthCheckSeconds$int")) {
        __MsetCachedSessionProxyHealthCheckSeconds$int = true;
      }
      if (registredMethods.contains("setRecordedSessionProxyHealthCheckSeconds$int")) {
        __MsetRecordedSessionProxyHealthCheckSeconds$int = true;
      }
      if (registredMethods.contains("setCachedSessionProxyCleanupSeconds$int")) {
        __MsetCachedSessionProxyCleanupSeconds$int = true;
      }
      if (registredMethods.contains("setMaximumStreamingMegabits$int")) {
        __MsetMaximumStreamingMegabits$int = true;
      }
      if (registredMethods.contains("setCpuUsagePollingSeconds$int")) {
        __MsetCpuUsagePollingSeconds$int = true;
      }
      if (registredMethods.contains("setMaximumCpuUsageDataPoints$int")) {
        __MsetMaximumCpuUsageDataPoints$int = true;
      }
      if (registredMethods.contains("setMaximumCpuUsageForMjpegPull$double")) {
        __MsetMaximumCpuUsageForMjpegPull$double = true;
      }
      if (registredMethods.contains("setMediaPermissionsCacheTimeoutInSeconds$int")) {
        __MsetMediaPermissionsCacheTimeoutInSeconds$int = true;
      }
      if (registredMethods.contains("setLiveReplicatorQueueSize$int")) {
        __MsetLiveReplicatorQueueSize$int = true;
      }
      if (registredMethods.contains("setMaxMjpegStreams$int")) {
        __MsetMaxMjpegStreams$int = true;
      }
      if (registredMethods.contains("setRtspClientSessionTimeoutSeconds$int")) {
        __MsetRtspClientSessionTimeoutSeconds$int = true;
      }
      if (registredMethods.contains("bindCoreGateway$com_meldavik_cia_client_CoreGateway")) {
        __MbindCoreGateway$com_meldavik_cia_client_CoreGateway = true;
      }
      if (registredMethods.contains("bindHttpService$org_osgi_service_http_HttpService")) {
        __MbindHttpService$org_osgi_service_http_HttpService = true;
      }
      if (registredMethods.contains("bindCommissionMonitor$com_meldavik_cia_client_CommissionMonitor")) {
        __MbindCommissionMonitor$com_meldavik_cia_client_CommissionMonitor = true;
      }
      if (registredMethods.contains("start")) {
        __Mstart = true;
      }
      if (registredMethods.contains("startGia$com_google_inject_Injector$org_osgi_service_http_HttpService")) {
        __MstartGia$com_google_inject_Injector$org_osgi_service_http_HttpService = true;
      }
      if (registredMethods.contains("getInjectorModule$com_meldavik_vms_mg_redirection_OwnerLocations$com_hazelcast_core_HazelcastInstance$com_meldavik_vms_common_util_SystemUtils$PeriodicSystemCpuUsagePoller$com_meldavik_cia_client_CoreGateway$com_meldavik_cia_client_CommissionMonitor$com_meldavik_vms_mg_osgi_Configuration")) {
        __MgetInjectorModule$com_meldavik_vms_mg_redirection_OwnerLocations$com_hazelcast_core_HazelcastInstance$com_meldavik_vms_common_util_SystemUtils$PeriodicSystemCpuUsagePoller$com_meldavik_cia_client_CoreGateway$com_meldavik_cia_client_CommissionMonitor$com_meldavik_vms_mg_osgi_Configuration = true;
      }
      if (registredMethods.contains("initHazelcastNetworkConfig$com_hazelcast_config_Config")) {
        __MinitHazelcastNetworkConfig$com_hazelcast_config_Config = true;
      }
      if (registredMethods.contains("initHazelcast")) {
        __MinitHazelcast = true;
      }
      if (registredMethods.contains("setupDefaultUncaughtExceptionHandler")) {
        __MsetupDefaultUncaughtExceptionHandler = true;
      }
      if (registredMethods.contains("getSocketAddress$com_meldavik_vms_mg_osgi_Configuration")) {
        __MgetSocketAddress$com_meldavik_vms_mg_osgi_Configuration = true;
      }
      if (registredMethods.contains("stop")) {
        __Mstop = true;
      }
      if (registredMethods.contains("onConfigNotification")) {
        __MonConfigNotification = true;
      }
      if (registredMethods.contains("getActiveConfig")) {
        __MgetActiveConfig = true;
      }
      if (registredMethods.contains("parseCommaSeparatedList$java_lang_String")) {
        __MparseCommaSeparatedList$java_lang_String = true;
      }
    }
  }

  // Returns the manager as the component instance handle; it is null when the object was built
  // through the public constructor.
  public ComponentInstance getComponentInstance() {
    return __IM;
  }
}
