package com.meldavik.vms.serenity.handler;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.Versions;

import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advertises the current version and the set SystemHandler accepts in an Accept header.
 */
@Path(VersionsHandler.PATH)
@Component
public class VersionsHandler implements RestSingleton {
  
  public static final String PATH = "/system/versions";
  /**
   * Also read by SystemHandler.getSystem to validate requested versions; "4.7", reported as
   * current, is in this set.
   */
  public static final Set<String> supportedVersions = ImmutableSet.of("4.7", "4.6", "4.5", "4.4", "4.3", "4.2", "4.1", "4.0");
  
  private static final Logger LOG = LoggerFactory.getLogger(VersionsHandler.class);


  @GET
  @Produces("application/vnd.meldavik.resource+json")
  public Versions getVersions() {
    LOG.trace("Getting versions");
    return Versions
        .builder()
        .currentVersion("4.7")
        .addSupportedVersions(supportedVersions)
        .systemId(SystemIdProvider.getSystemId())
        .build();
  }

  public Set<String> getSupportedVersions() {
    return supportedVersions;
  }
}
