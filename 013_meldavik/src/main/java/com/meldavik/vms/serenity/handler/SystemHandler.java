/*
 * Serves the system resource: GET returns the system id, the name and a set of links, and PATCH
 * renames the system. bindHandlers gathers link candidates at injection time from each
 * RestSingleton that carries a SystemLink annotation. Each request then filters them by version
 * range, licensing, datastore availability, system configuration and permissions. getSystem picks
 * the version from the Accept header; that version both drives the filter and fills the {version}
 * placeholder in each kept path. The name is read through a cache of the local SystemInfo record
 * and falls back to a default.
 */
package com.meldavik.vms.serenity.handler;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotImplemented;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkLength;

import com.google.common.base.Predicates;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreUnavailableException;
import com.meldavik.vms.db.api.SingletonDataCache;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.aggregation.AggregationEnabledIndicator;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.URI;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/system")
@Component
@SystemLink(SerenityRelationEnum.SELF)
@Authorized(ResourceTypeEnum.SYSTEM)
public class SystemHandler implements RestSingleton {

    /**
     * Returned whenever no local name is stored or the datastore cannot be reached.
     */
    private static final String DEFAULT_SYSTEM_NAME = "Vx System";
    private static final Logger LOG = LoggerFactory.getLogger(SystemHandler.class);
    /**
     * Relations whose links are shown without consulting LicensingGuard; every other relation must
     * pass LicensingGuard.check with the link's modes.
     */
    private static final Set<SerenityRelationEnum> RELS_THAT_BYPASS_LICENSE_CHECK = EnumSet.of(
            SerenityRelationEnum.MELDAVIK_REL_DEVICE,
            SerenityRelationEnum.MELDAVIK_REL_CLUSTER,
            SerenityRelationEnum.MELDAVIK_REL_LICENSE
    );

    /**
     * Keyed by the SystemLink annotation instance and valued with the handler's Path value, which
     * may hold a {version} template; bindHandlers fills it and each GET reads it.
     */
    private final Map<SystemLink, String> links = new ConcurrentHashMap<>();
    private SingletonDataCache<SystemInfo> systemCache;
    private DataStore dataStore;
    private Authorization auth;
    private AggregationEnabledIndicator aggregationEnabledIndicator;
    private Optional<Licensing> licensing;
    private VersionsHandler versionsHandler;
    private SystemConfiguredCache systemConfigured;
    private ProductInformation productInfo;

    @Inject
    public SystemHandler(DataStore dataStore, Cluster cluster, Authorization auth,
            AggregationEnabledIndicator aggregationEnabledIndicator, Optional<Licensing> licensing,
            VersionsHandler versionsHandler, SystemConfiguredCache systemConfigured, ProductInformation productInfo) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.licensing = licensing;
        this.aggregationEnabledIndicator = aggregationEnabledIndicator;
        this.versionsHandler = versionsHandler;
        this.systemConfigured = systemConfigured;
        this.productInfo = productInfo;

        // The cache is scoped to the SystemInfo record whose LOCAL field is true, the same
        // selector updateSystemName writes through; cluster is used only here.
        systemCache = new SingletonDataCache<>(dataStore, cluster, "SystemHandlerSystemCache",
                SystemInfo.class, SystemInfo.Field.LOCAL.isEqualTo(true));
    }

    /**
     * Guice runs this injected method after the constructor. Handlers without SystemLink are
     * skipped, and a later handler with an equal annotation replaces the earlier path.
     */
    @Inject
    public void bindHandlers(Set<RestSingleton> handlers) {
        handlers.forEach((handler) -> {
            Class<?> clazz = handler.getClass();
            if (clazz.isAnnotationPresent(SystemLink.class)) {
                links.put(clazz.getAnnotation(SystemLink.class), clazz.getAnnotation(Path.class).value());
            }
        });
    }
    /**
     * Returns the current system. Without an Accept header the implemented
     * version is used; otherwise a version that is both requested and
     * supported is chosen.
     *
     * @return System Repesentation that represents the current System
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SystemRepresentation getSystem(@HeaderParam(HttpHeaders.ACCEPT) String accept) {
        SerenityVersion version = SerenityVersion.IMPLEMENTED_VERSION;

        if (accept != null) {
            // Each comma-separated entry is parsed with Guava's MediaType, which throws
            // IllegalArgumentException on a malformed entry, and only version parameters are kept.
            // For example, one entry carrying a version plus a plain application/json entry yields
            // a one-element set.
            Set<String> vers = Arrays.stream(accept.split(","))
                .map(String::trim)
                .map(MediaType::parse)
                .flatMap(m -> m.parameters().get("version").stream())
                .collect(Collectors.toSet());

            // An Accept header that is present but carries no version parameter is rejected with
            // 406 instead of falling back to the implemented version.
            if (vers.isEmpty()) {
                throw new NotAcceptableException("No version requested");
            }

            // At least one requested string must be in the supported set, otherwise the request
            // fails as not implemented.
            checkCondition(!Sets.intersection(vers, versionsHandler.getSupportedVersions()).isEmpty(),
                NotImplemented, "Requested version is not implemented");

            //Sort the supported versions and grab the first
            version = vers.stream()
                .filter(versionsHandler.getSupportedVersions()::contains)
                .map(s -> SerenityVersion.fromString(s).orElse(null))
                .filter(Predicates.notNull())
                .sorted()
                .findFirst()
                .get();
        }

        // The chosen version selects which links appear and is substituted into their paths; the
        // SELF link is added unconditionally.
        SystemRepresentation.Builder builder = SystemRepresentation.builder()
                .id(SystemIdProvider.getSystemId())
                .systemId(SystemIdProvider.getSystemId())
                .name(getSystemName())
                .addLinks(getFilteredLinks(version))
                .addLinks(SerenityRelationEnum.SELF, URI.create("/system"));

        // EDIT is offered only to callers allowed to update the system, which is the same check
        // updateSystemName enforces.
        if (auth.isPermissible(ResourceTypeEnum.SYSTEM, CrudOperationEnum.UPDATE)) {
            builder.addLinks(SerenityRelationEnum.EDIT, URI.create("/system"));
        }

        return builder.build();
    }

    private String getSystemName() {
        String name;

        // An absent cache entry and a stored record without a name both fall through to
        // DEFAULT_SYSTEM_NAME. Only DataStoreUnavailableException is caught, so other failures
        // propagate.
        try {
            name = systemCache.get()
                    .flatMap(SystemInfo::getName)
                    .orElse(DEFAULT_SYSTEM_NAME);

        } catch (DataStoreUnavailableException e) {
            LOG.debug("DataStore offline, returning default system name");
            name = DEFAULT_SYSTEM_NAME;
        }

        return name;
    }
    /**
     * Update system's name
     */
    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    public void updateSystemName(@PatchReader.Validate(SystemRepresentation.FieldEnum.class) SystemRepresentation.Patch patch) {
        // Authorization is checked before the patch is inspected, so an unauthorized caller is
        // refused even for a patch without a name.
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.SYSTEM, CrudOperationEnum.UPDATE));

        // A patch without a name does nothing; a name must first pass checkLength against 64, and
        // then the SystemInfo rows with LOCAL true are updated.
        if (patch.getName().isPresent()) {
            String value = patch.getName().get();
            checkLength(value, 64, "name");
            dataStore.update(SystemInfo.class, SystemInfo.Field.LOCAL.isEqualTo(true), SystemInfo.Field.NAME.set(value));
        }
    }

    /**
     * UriBuilder.build fills the path's templates with the version, so
     * /system/{version}/accesspoints gets the version's string form; a path without templates
     * comes back unchanged.
     */
    private URI addVersionToLink(SerenityVersion version, String linkWithVersionParameter) {
        return UriBuilder.fromUri(linkWithVersionParameter)
                .build(version);
    }

    /**
     * Keeps the links that pass filter and keys them by relation; if two kept links share a
     * relation, Collectors.toMap throws IllegalStateException.
     */
    private Map<SerenityRelationEnum, URI> getFilteredLinks(SerenityVersion version) {
        return links.entrySet().stream()
                .filter(e -> filter(e.getKey(), version))
                .collect(Collectors.toMap(
                        entry -> (entry.getKey()).value(), (entry) ->
                            addVersionToLink(version, entry.getValue())));
    }

    /**
     * Decides whether a link is shown: the version must lie in
     * since <= version < until, and licensing, datastore state,
     * system configuration and permissions must allow it.
     */
    private boolean filter(SystemLink link, SerenityVersion version) {
        // Range.closedOpen includes since and excludes until, so a link with since V5_1 is hidden
        // for any version that compares below V5_1.
        if (!Range.closedOpen(link.since(), link.until()).contains(version)) {
            return false;
        }

        SerenityRelationEnum rel = link.value();
        // Device, cluster and license links skip the license check
        if (!RELS_THAT_BYPASS_LICENSE_CHECK.contains(rel) && !LicensingGuard.check(link.modes())) {
            return false;
        }

        if (link.hideWhenDatastoreOffline() && !dataStore.isAvailable()) {
            return false;
        }

        if (!systemConfigured.isSystemConfigured() && link.hideWhenSystemUnconfigured()) {
            return false;
        }

        // Only relations with a relation class go through the permission check; any other relation
        // that got this far is shown.
        if (rel.getRelationClass().isPresent()) {

            // The members link also needs aggregation capability.
            if (link.value() == SerenityRelationEnum.MELDAVIK_REL_MEMBERS
                    && !aggregationEnabledIndicator.hasAggregationCapability()) {
                return false;
            }

            // Analytic sessions are shown on Pro and Core with an active Traffic Xpert license,
            // or on an analytics server
            if (link.value() == SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_SESSIONS) {
                // This branch returns directly, so the analytic sessions link skips the permission
                // check below.
                if ((isProOrCore() && hasActiveTrafficXpertLicense()) || isAnalyticServer()) {
                    return true;
                } else {
                    return false;
                }
            }
            // The resource type is derived from the relation class and paired with the relation's
            // own CRUD operation.
            return auth.isPermissible(ResourceTypeEnum.fromRelClass(rel.getRelationClass().get()),
                    rel.getCrudOperationEnum());
        } else {
            return true;
        }
    }

    /**
     * True only for the VXCORE and VXPRO product types.
     */
    private boolean isProOrCore() {
        if (productInfo.getProductType() == ProductInformation.ProductType.VXCORE
            || productInfo.getProductType() == ProductInformation.ProductType.VXPRO) {
            return true;
        }
        return false;
    }

    /**
     * An empty licensing Optional counts as no active license.
     */
    private boolean hasActiveTrafficXpertLicense() {
        if (licensing.isPresent() && licensing.get().hasActiveTrafficXpertLicense()) {
            return true;
        }
        return false;
    }

    private boolean isAnalyticServer() {
        if (productInfo.getProductType() == ProductInformation.ProductType.VXANALYTICS) {
            return true;
        }
        return false;
    }
}
