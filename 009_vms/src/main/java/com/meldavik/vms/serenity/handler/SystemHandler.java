/*
 * Serves the "/system" REST resource. A GET returns the system id, the system name and links to
 * other handlers. A PATCH renames the system. Other REST singletons that carry a SystemLink
 * annotation are bound dynamically, and their relation and path go into a shared concurrent map,
 * which each GET filters by license and authorization. Activation builds two datastore-backed
 * caches, one for the id and one for the name, each refreshed at most once a day. The PATCH writes
 * the name in a transaction and then invalidates the name cache, so the next GET reads it again.
 */
package com.meldavik.vms.serenity.handler;

import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.DatastoreQueryCache;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.config.OperatingMode;
import com.meldavik.vms.vxs.db.types.PropertyInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.net.URI;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/system")
@SystemLink(SerenityRelationEnum.SELF)
@Authorized(ResourceTypeEnum.SYSTEM)
@Component(immediate = true)
public class SystemHandler implements RestSingleton {

  /**
   * Key of the PropertyInfo row that holds the user-set system name; the name cache reads it and
   * updateSystemName writes it.
   */
  private static final String SYSTEM_NAME = "system_name";
  private static final Logger LOG = LoggerFactory.getLogger(SystemHandler.class);
  /**
   * Links with these relations skip the license check in filter, but they still go through the
   * authorization check.
   */
  private static final Set<SerenityRelationEnum> RELS_THAT_BYPASS_LICENSE_CHECK = EnumSet
      .of(SerenityRelationEnum.MELDAVIK_REL_DEVICE, SerenityRelationEnum.MELDAVIK_REL_LICENSE);

  /**
   * Keyed by the annotation instance, and annotations are equal when all their members match. Two
   * handlers with the same relation and modes therefore share one entry, and the later bind
   * replaces the earlier URI. The map is concurrent because bind and unbind calls can run while
   * requests read it.
   */
  private final Map<SystemLink, URI> links = new ConcurrentHashMap<>();

  @SuppressWarnings("unchecked")
  private ServiceTracker<DataStore> datastore = new ServiceTracker(DataStore.class, this);
  @SuppressWarnings("unchecked")
  private ServiceTracker<Authorization> authRef = new ServiceTracker(Authorization.class, this);
  /**
   * Both caches are created in start and stay null until activation has run.
   */
  private DatastoreQueryCache<String> systemId;
  private DatastoreQueryCache<String> systemName;

  private JudiConfiguration config;

  @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
  public void bindHandler(final RestSingleton handler) {
    final Class<? extends RestSingleton> clazz = handler.getClass();
    // A handler without SystemLink adds no link. For a handler with one, the URI is its
    // class-level Path value, so a class annotated with Path("/system") gives /system.
    if (clazz.isAnnotationPresent(SystemLink.class)) {
      links.put(clazz.getAnnotation(SystemLink.class),
          URI.create(clazz.getAnnotation(Path.class).value()));
    }
  }

  public void unbindHandler(final RestSingleton handler) {
    final Class<? extends RestSingleton> clazz = handler.getClass();
    if (clazz.isAnnotationPresent(SystemLink.class)) {
      // Removal goes by the equal annotation, so it drops whatever URI is stored under that key,
      // even one put there by another handler with an equal annotation.
      links.remove(clazz.getAnnotation(SystemLink.class));
    }
  }

  @Reference
  protected void setJudiConfiguration(final JudiConfiguration config) {
    this.config = config;
  }

  @Activate
  public void start() {
    // Gives "VxPro System" in VXPRO mode and "VxStorage System" in any other mode. This default is
    // served until a name property is found. The mandatory static reference sets config before
    // this method runs.
    String defaultName = config.getOperatingMode() == OperatingMode.VXPRO ? "VxPro" : "VxStorage";
    defaultName += " System";

    // The random UUID made here is served until the lookup finds a local recorder. Without one,
    // clients see a new id after every activation.
    systemId = new DatastoreQueryCache<>(datastore,
        d -> d
            .readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true))
            .map(RecorderDeviceInfo::getSystemId)
            .orElse(null),
        UUID.randomUUID().toString(), 1, TimeUnit.DAYS);
    systemName = new DatastoreQueryCache<>(datastore,
        d -> d
            .readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(SYSTEM_NAME))
            .map(PropertyInfo::getValue)
            .orElse(null),
        defaultName, 1, TimeUnit.DAYS);
  }

  @Deactivate
  public void stop() {
    LOG.debug("Stopping system handler");
    datastore.close();
  }

  @GET
  @Produces("application/vnd.meldavik.resource+json")
  public SystemRepresentation getSystem(@HeaderParam("Accept") String accept) {
    // With no Accept header, the version check is skipped.
    if (accept != null) {
      // Gathers every "version" parameter from the comma-separated media types;
      // "application/vnd.meldavik.resource+json; version=4.0" gives {"4.0"}.
      Set<String> vers = Arrays.stream(accept.split(","))
          .map(MediaType::parse)
          .flatMap(m -> m.parameters().get("version").stream())
          .collect(Collectors.toSet());
      if (vers.isEmpty()) {
        throw new NotAcceptableException("No version requested");
      }
      // At least one requested version must be in VersionsHandler.supportedVersions, or the
      // NotImplemented condition is raised.
      Preconditions.checkCondition(!Sets.intersection(vers, VersionsHandler.supportedVersions).isEmpty(), Preconditions.NotImplemented, "Requested version is not implemented");
    }

    SystemRepresentation.Builder builder = SystemRepresentation
        .builder()
        .id(systemId.get())
        .systemId(systemId.get())
        .name(systemName.get())
        .addLinks(getFilteredLinks())
        .addLinks(SerenityRelationEnum.SELF, URI.create("/system"));

    // The EDIT link is added only when the authorization service is bound and permits SYSTEM
    // UPDATE.
    if (authRef.get().map(auth -> auth.isPermissible(ResourceTypeEnum.SYSTEM, CrudOperationEnum.UPDATE)).orElse(false)) {
      builder.addLinks(SerenityRelationEnum.EDIT, URI.create("/system"));
    }

    return builder.build();
  }

  @PATCH
  @Consumes("application/vnd.meldavik.patch+json")
  public void updateSystemName(
      @PatchReader.Validate(SystemRepresentation.FieldEnum.class)
      SystemRepresentation.Patch patch) {

    // An unbound authorization service fails with ServiceUnavailable before permission is checked.
    Authorization auth = Preconditions.checkIsPresent(authRef.get(), Preconditions.ServiceUnavailable);
    Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.SYSTEM, CrudOperationEnum.UPDATE));

    // A patch without a name changes nothing and returns normally.
    if (patch.getName().isPresent()) {
      String value = patch.getName().get();
      // Names longer than 64 characters are rejected before the datastore is touched.
      Preconditions.checkLength(value, 64, "name");

      DataStore dataStore = Preconditions.checkIsPresent(datastore.get(), Preconditions.ServiceUnavailable);

      // Reads and writes in one read-write transaction: an existing row is updated in place,
      // otherwise a new row is inserted.
      try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
        final Optional<PropertyInfo> propOpt = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(SYSTEM_NAME));
        if (propOpt.isPresent()) {
          propOpt.get().setValue(value);
        } else {
          dataStore.insert(new PropertyInfo(SYSTEM_NAME, value));
        }
        tx.commit();
        // Runs only after a successful commit. If commit throws, the cache keeps serving the old
        // name until it expires.
        systemName.invalidate();
      }
    }
  }

  /**
   * Keeps the links that pass filter and keys them by relation alone, dropping the modes held in
   * the annotation.
   */
  private Map<SerenityRelationEnum, URI> getFilteredLinks() {
    return links
        .entrySet()
        .stream()
        .filter(e -> filter(e.getKey()))
        .collect(Collectors.toMap(e -> e.getKey().value(), Map.Entry::getValue));
  }

  /**
   * Returns false when the relation is not in the bypass set and LicensingGuard.check, given 5 ms
   * and the link's modes, fails. After that, if both the authorization service and a relation
   * class are present, the result is that permission check. In every other case the link is kept.
   */
  private boolean filter(final SystemLink link) {
    SerenityRelationEnum rel = link.value();
    if (!RELS_THAT_BYPASS_LICENSE_CHECK.contains(rel) &&
        !LicensingGuard.check(5, TimeUnit.MILLISECONDS, link.modes())) {
      return false;
    }

    Optional<Authorization> authOpt = authRef.get();
    if (authOpt.isPresent()
        && rel.getRelationClass().isPresent()) {
      return authOpt.get().isPermissible(ResourceTypeEnum.fromRelClass(rel.getRelationClass().get()), rel.getCrudOperationEnum());
    }

    return true;
  }

}
