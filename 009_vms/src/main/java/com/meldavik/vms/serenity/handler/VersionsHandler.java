/*
 * Serves GET "/system/versions" and reports the implemented Serenity version as current, the
 * supported versions and the system id. The supported set is built once when the class loads, and
 * SystemHandler uses the same set to accept or reject requested versions.
 */
package com.meldavik.vms.serenity.handler;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.Versions;
import com.meldavik.vms.serenity.util.SerenityVersion;

import java.util.Arrays;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(VersionsHandler.PATH)
@Component
public class VersionsHandler implements RestSingleton {
  
  public static final String PATH = "/system/versions";
  /**
   * Also read by SystemHandler.getSystem to validate requested versions: 4.0 up to the implemented
   * version, which is reported as current.
   */
  public static final Set<String> supportedVersions = Arrays.stream(SerenityVersion.values())
      .filter(v -> v.compareTo(SerenityVersion.V4_0) >= 0 && v.compareTo(SerenityVersion.IMPLEMENTED_VERSION) <= 0)
      .map(SerenityVersion::toString).collect(ImmutableSet.toImmutableSet());
  
  private static final Logger LOG = LoggerFactory.getLogger(VersionsHandler.class);


  @GET
  @Produces("application/vnd.meldavik.resource+json")
  public Versions getVersions() {
    LOG.trace("Getting versions");
    return Versions
        .builder()
        .currentVersion(SerenityVersion.IMPLEMENTED_VERSION.toString())
        .addSupportedVersions(supportedVersions)
        .systemId(SystemIdProvider.getSystemId())
        .build();
  }

  /**
   * Returns the shared immutable set itself, so callers cannot change it.
   */
  public Set<String> getSupportedVersions() {
    return supportedVersions;
  }
}
