package com.meldavik.vms.serenity.handler.config;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.NoSuchDeviceException;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.VolumeGroupQueryEnum;
import com.meldavik.vms.serenity.translator.VolumeTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.NewVolumeGroup;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceRel;
import com.meldavik.vms.serenity.types.ResourceRels;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityLinks;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.VolumeGroup;
import com.meldavik.vms.serenity.types.VolumeGroups;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource used for returning collections of volume groups.  Also some CRUD operations.
 */
@Path(VolumeGroupsHandler.PATH)
@Authorized(ResourceTypeEnum.VOLUME_GROUP)
@Component
public class VolumeGroupsHandler implements RestSingleton {

    public static final String PATH = "/system/volume_groups";
    private static final Logger LOG = LoggerFactory.getLogger(VolumeGroupsHandler.class);
    private static final String VOLUME_GROUP_ID_TEMPLATE = "/{id}";
    /*
     * These are sub-paths to this resource used for specific operations.
     */
    private static final String ADD_VOLUME_GROUP_PATH = "/add_volume_group";
    private static final String RESOURCES_PATH = VOLUME_GROUP_ID_TEMPLATE + "/rels";
    /**
     * The two placeholders are filled in order, group ID first and then volume ID.
     */
    private static final String SINGLE_REL_PATH = VOLUME_GROUP_ID_TEMPLATE + "/rels/{volume_id}";
    /**
     * Query filter factory to allows us to filter VolumeGroups based on the allowed fields.
     */
    private static final UltraFilter<VolumeGroup, VolumeGroupInfo> filterFactory =
            UltraFilter.create(VolumeGroup.FieldEnum.class, VolumeGroupQueryEnum.class);
    private DataStore datastore;
    private VolumeTranslator volumesTranslator;
    private VolumeManager volumeManager;
    private Authorization auth;
    private PagingHandler pagingHandler;
    /**
     * Can map database query results to transmitted JSON via the target marshaler.
     */
    private AdvancedPagingSessionFactory<VolumeGroup, VolumeGroupInfo> pagingFactory;

    /**
     * @return Pretty generically, the URI that can be used to POST a new volume grop.
     */
    /**
     * The volume groups of a data storage. Every group stored here belongs to this server's one
     * data storage, so the collection is the same whichever storage is named.
     */
    public static URI createUriForVolumeGroups(String dataStorageId) {
        return UriBuilder.fromUri(PATH).build();
    }

    public static URI createUriForAddVolumeGroup() {
        // For example, /system/volume_groups/add_volume_group.
        return UriBuilder.fromUri(PATH).path(ADD_VOLUME_GROUP_PATH).build();
    }

    /**
     * Generates the URI for the desired resource of a VolumeGroup
     *
     * @param volumeGroupId The ID of the VolumeGroup
     * @return The URI matching the desired VolumeGroup's resources relations
     */
    public static URI createUriForResourceRels(String volumeGroupId) {
        // For example, an ID of g1 gives /system/volume_groups/g1/rels.
        return UriBuilder.fromUri(PATH)
                .path(RESOURCES_PATH)
                .build(volumeGroupId);
    }

    /**
     * Generate the URI for a single VolumeGroup using it's ID.
     *
     * @param volumeGroupId The ID of the VolumeGroup
     * @return The URI matching the specified VolumeGroup
     */
    public static URI createUriForSingleVolumeGroup(String volumeGroupId) {
        // For example, an ID of g1 gives /system/volume_groups/g1.
        return UriBuilder.fromUri(PATH).path(VOLUME_GROUP_ID_TEMPLATE).build(volumeGroupId);
    }

    /**
     * Create the desired resource relation for the VolumeGroup and a contained resource
     *
     * @param volumeGroupId The ID of the VolumeGroup
     * @param volumeId      The ID of the VolumeResource
     * @return The URI for the resource relation
     */
    public static URI createUriForSingleResourceRel(String volumeGroupId, String volumeId) {
        // For example, g1 and v1 give /system/volume_groups/g1/rels/v1.
        return UriBuilder.fromUri(PATH)
                .path(SINGLE_REL_PATH)
                .build(volumeGroupId, volumeId);
    }

    @Inject
    public void setDataStore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Inject
    public void volumesTranslator(VolumeTranslator volumesTranslator) {
        this.volumesTranslator = volumesTranslator;
    }

    @Inject
    public void bindVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingHandler = pagingHandler;
    }

    @Activate
    public void start() {

        // Paging is keyed on the numeric VOLUME_GROUP_ID, and each row goes through
        // translateVolumeGroup. This needs datastore and pagingHandler, which are mandatory
        // references and so are bound before activation.
        this.pagingFactory = AdvancedPagingSessionFactory.builder(VolumeGroupInfo.Field.VOLUME_GROUP_ID, this::translateVolumeGroup)
                .withDataStore(datastore, VolumeGroupInfo.class)
                .withSessionManager(pagingHandler)
                .withFinalizer(this::finalizeCollection)
                .build();
    }

    private VolumeGroups finalizeCollection(List<VolumeGroup> groups, CollectionHeader header) {
        final VolumeGroups.Builder builder = VolumeGroups.builder()
                .addVolumeGroups(groups)
                .collectionHeader(header);

        // The add link is offered only to users allowed to create groups. The collection itself is
        // returned either way.
        if (auth.isPermissible(ResourceTypeEnum.VOLUME_GROUP, CrudOperationEnum.CREATE)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_VOLUME_GROUP, createUriForAddVolumeGroup());
        }
        return builder.build();
    }

    /**
     * Return a single VolumeGroup representing the required ID.
     *
     * @param volumeGroupId The ID of the VolumeGroup.
     * @return The matching VolumeGroup.
     * @throws DataStoreException
     */
    @GET
    @Path(VOLUME_GROUP_ID_TEMPLATE)
    @Produces("application/vnd.meldavik.resource+json")
    public VolumeGroup getVolumeGroup(@PathParam("id") final String volumeGroupId) throws DataStoreException {
        final Optional<VolumeGroupInfo> volumeGroupInfo = datastore.getById(VolumeGroupInfo.class, volumeGroupId);
        // This check is for a missing record.
        Preconditions.checkIsPresent(volumeGroupInfo, Preconditions.NotFound);
        // This check is for a record the user may not read. Translation returns empty in that
        // case, so the caller gets NotFound rather than a hint that the group exists.
        return Preconditions.checkIsPresent(translateVolumeGroup(volumeGroupInfo.get()),
                Preconditions.NotFound);
    }

    /**
     * Return all VolumeGroups represented in the system.
     *
     * @param requestCtx The query parameters used to filter the desired resource set.
     * @return The collection of VolumeGroups.
     * @throws DataStoreException
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getVolumeGroups(@Context final UriInfo requestCtx) throws DataStoreException {

        // The filter is built per request from the query parameters and the calling user.
        final UltraFilter<VolumeGroup, VolumeGroupInfo>.Instance filter =
                filterFactory.newInstance(requestCtx, auth.getContextUser());
        return pagingFactory.getFirstPage(filter);
    }

    /**
     * Delete the single desired VolumeGroup.
     * This is a request to return a 204.  This is a request to remove a VolumeGroup.  This operation is permanent.
     *
     * @param volumeGroupId The ID of the VolumeGroup to delete.
     * @return A response object to return an empty body if successful.
     * @throws DataStoreException
     */
    @DELETE
    @Path(VOLUME_GROUP_ID_TEMPLATE)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response deleteVolumeGroup(@PathParam("id") final String volumeGroupId) throws DataStoreException {
        // removeById returning false means nothing was removed, which gives 404. Logging happens
        // only on a real delete; the volume manager refreshes itself from its database hooks.
        if (datastore.removeById(VolumeGroupInfo.class, volumeGroupId)) {
            AlwaysLogger.log("Removing volume group {}", volumeGroupId);
            return Response.noContent().build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Get all resources related to a VolumeGroup, also known as Volumes (both assigned and unassigned).
     *
     * @param volumeGroupId The ID of the desired VolumeGroup.
     * @return A Collection of ResourceRels that represent the Volumes.
     * @throws NoSuchDeviceException
     * @throws DataStoreException
     * @throws DriverNotFoundException
     */
    @GET
    @Path(RESOURCES_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public ResourceRels getVolumeGroupResourceRels(@PathParam("id") String volumeGroupId)
            throws DataStoreException, NoSuchDeviceException, DriverNotFoundException {
        // Validate parameters
        final Optional<VolumeGroupInfo> volumeGroupInfo = datastore.getById(VolumeGroupInfo.class, volumeGroupId);
        Preconditions.checkIsPresent(volumeGroupInfo, Preconditions.NotFound);
        // The numeric key is separate from the string ID in the path. A stored group that lacks it
        // is answered as not found, not as an empty list.
        final Long volumeGroupIdLong = volumeGroupInfo.get().getVolumeGroupId().orElse(null);
        Preconditions.checkNotNull(volumeGroupIdLong, Preconditions.NotFound, "Not Found");

        final ImmutableList.Builder<ResourceRel> resourceRelList = ImmutableList.builder();
        final ImmutableSet.Builder<VolumeInfo> volumeIdsAssignedToThisGroupBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<VolumeInfo> volumeIdsAssignedToOtherGroupBuilder = ImmutableSet.builder();

        // Filter through the already-assigned volumes
        datastore.readAll(VolumeGroupInfo.class)
                .stream()
                .forEach(vg -> {
                    // Groups with no numeric key are skipped, so their volumes count as neither
                    // here nor elsewhere. Matching is on the numeric key, which is why it was
                    // required above.
                    if (vg.getVolumeGroupId().isPresent()) {
                        if (vg.getVolumeGroupId().get().equals(volumeGroupIdLong)) {
                            volumeIdsAssignedToThisGroupBuilder.addAll(vg.getVolumes());
                        } else {
                            volumeIdsAssignedToOtherGroupBuilder.addAll(vg.getVolumes());
                        }
                    }
                });
        final ImmutableSet<VolumeInfo> volumeIdsAssignedToThisGroup =
                volumeIdsAssignedToThisGroupBuilder.build();
        final ImmutableSet<VolumeInfo> volumeIdsAssignedToOtherGroup =
                volumeIdsAssignedToOtherGroupBuilder.build();

        // Create resource rels
        datastore.readAll(VolumeInfo.class)
                .stream()
                .forEach(volumeInfo -> {
                    // A volume held by another group is left out entirely. A volume in no group is
                    // listed with linked false, and one in this group with linked true. So the
                    // list holds the volumes this group has or could take.
                    if (!volumeIdsAssignedToOtherGroup.contains(volumeInfo)) {
                        resourceRelList.add(translateVolumeRel(
                                volumeGroupId,
                                volumeInfo,
                                volumeIdsAssignedToThisGroup.contains(volumeInfo)));
                    }
                });

        return ResourceRels.builder()
                .addResourceRels(resourceRelList.build())
                .build();
    }

    /**
     * Get a single resource relation for the specified VolumeGroup and Volume.
     *
     * @param volumeGroupId The ID of the VolumeGroup.
     * @param volumeId      The ID of the Volume.
     * @return The ResourceRel for the Volume in the VolumeGroup.
     * @throws DataStoreException
     * @throws NoSuchDeviceException
     */
    @GET
    @Path(SINGLE_REL_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public ResourceRel getVolumeGroupResourceRel(@PathParam("id") String volumeGroupId,
                                                 @PathParam("volume_id") String volumeId)
            throws DataStoreException, NoSuchDeviceException {

        // This stays false unless the volume's own group matches the requested group.
        Boolean isAssigned = false;

        // Validate parameters
        final Optional<VolumeInfo> volumeInfo = datastore.getById(VolumeInfo.class, volumeId);
        Preconditions.checkIsPresent(volumeInfo, Preconditions.NotFound);
        final Optional<VolumeGroupInfo> volumeGroupInfo = datastore.getById(VolumeGroupInfo.class, volumeGroupId);
        Preconditions.checkIsPresent(volumeGroupInfo, Preconditions.NotFound);

        final VolumeGroupInfo volumeGroupInfoForRel = volumeInfo.get().getVolumeGroup().orElse(null);
        // Assignment is decided by the volume's own group reference, compared on the string ID. A
        // volume in another group still returns a rel, with linked false.
        if (volumeGroupInfoForRel != null && volumeGroupInfoForRel.getId().equals(volumeGroupInfo.get().getId())) {
            isAssigned = true;
        }

        return translateVolumeRel(volumeGroupId, volumeInfo.get(), isAssigned);
    }

    /**
     * Update a single resource relation in a VolumeGroup.
     *
     * @param volumeGroupId The ID of the VolumeGroup to be updated.
     * @param volumeId      The ID of the Volume resource to be updated.
     * @param patch         Attribute to be updated.
     * @return A response object with a 204 response code.
     * @throws DataStoreException
     * @throws NoSuchDeviceException
     */

    @PATCH
    @Path(SINGLE_REL_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateVolumeGroupResourceRel(@PathParam("id") String volumeGroupId,
                                                 @PathParam("volume_id") String volumeId,
                                                 @PatchReader.Validate(ResourceRel.FieldEnum.class) ResourceRel.Patch patch)
            throws DataStoreException, NoSuchDeviceException {
        // A missing body is a bad request, rejected before any transaction opens.
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            final VolumeGroupInfo volumeGroupInfo = Preconditions.checkIsPresent(
                    datastore.getById(VolumeGroupInfo.class, volumeGroupId), Preconditions.NotFound);
            final VolumeInfo volumeInfo = Preconditions.checkIsPresent(
                    datastore.getById(VolumeInfo.class, volumeId), Preconditions.NotFound);
            // Reads and isolates the "patched" attribute.
            if (patch.isLinkedSet()) {
                // This is used later to determine which action to take.
                final Boolean link = patch.isLinked().orElse(false);
                if (link) {
                    /* add volume to volume group if true */
                    LOG.info("Linking volume {} to volume group {}",
                            volumeInfo.getPath(),
                            volumeGroupInfo.getName());
                    volumeGroupInfo.addVolumes(volumeInfo);
                } else {
                    /* remove volume from volume group if false */
                    LOG.info("Unlinking volume {} from volume group {}",
                            volumeInfo.getPath(),
                            volumeGroupInfo.getName());
                    volumeGroupInfo.removeVolumes(volumeInfo);
                }
                // The commit is reached only when the patch sets linked. Any other valid patch
                // ends the try block without commit and still gets 204.
                tx.commitAndClose();
            }
        }
        return Response.noContent().build();
    }

    @POST
    @Path(ADD_VOLUME_GROUP_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addVolume(NewVolumeGroup newVolumeGroup) throws DataStoreException {
        Preconditions.checkNotNull(newVolumeGroup, Preconditions.BadRequest, "Must provide a NewVolumeGroup");
        // check if there is already an archive volume group
        if (newVolumeGroup.isArchive().orElse(Boolean.FALSE)) {
            Preconditions.checkCondition(
                    datastore.readAll(VolumeGroupInfo.class).stream().filter(vg ->
                            vg.isArchive()).count() == 0,
                    Preconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "archive"),
                    "There is already an archive volume group.  Please remove it before adding a new one."
            );
        }
        final VolumeGroupInfo.Builder volumeGroupInfoBuilder = VolumeGroupInfo.builder();
        volumeGroupInfoBuilder.archive(newVolumeGroup.isArchive().orElse(Boolean.FALSE));
        // The server always assigns the string ID as a random UUID, so clients cannot choose it.
        volumeGroupInfoBuilder.id(UUID.randomUUID().toString());
        volumeGroupInfoBuilder.name(newVolumeGroup.getName());
        // The insert result carries the stored ID for the Location URI.
        final VolumeGroupInfo insertedVolume = datastore.insert(volumeGroupInfoBuilder.build());
        // The Location header carries the new group's URI, for example
        // /system/volume_groups/<uuid>.
        return Response.created(createUriForSingleVolumeGroup(insertedVolume.getId())).build();
    }

    /**
     * @param volumeGroupId The ID of the VolumeGroup.
     * @param volumeInfo    The VolumeInfo
     * @param linked        Boolean used for linking or unlinking
     * @return ResourceRel
     */
    private ResourceRel translateVolumeRel(String volumeGroupId, VolumeInfo volumeInfo, Boolean linked) {

        // A volume without a numeric ID throws NotFound. Inside the rels listing, that one volume
        // fails the whole request, not just its own entry.
        Preconditions.checkIsPresent(volumeInfo.getVolumeId(), Preconditions.NotFound);

        final ResourceRel.Builder resourceRel = ResourceRel.builder();

        // The string ID, not the numeric one, is used in the resource ref and the links.
        final String volumeId = volumeInfo.getId();
        // Builds the ResourceRel response.
        resourceRel
                // Toggles whether the VolumeInfo is linked or not.
                .linked(linked)
                // Sets information needed to access the VolumeResource resource.
                .resourceRef(new ResourceRef(volumeInfo.getId(), ResourceTypeEnum.VOLUME))
                // Builds SerenityLinks for the ResourceRel
                .addLinks(buildResourceRelLinks(volumeGroupId, volumeId));
        return resourceRel.build();
    }

    private ImmutableMap<SerenityRelationEnum, URI> buildResourceRelLinks(String volumeGroupId, String volumeId) {
        // SELF and EDIT share one URI, since the same path serves GET and PATCH.
        return SerenityLinks.<SerenityRelationEnum, URI>builder()
                .put(SerenityRelationEnum.SELF, createUriForSingleResourceRel(volumeGroupId, volumeId))
                .put(SerenityRelationEnum.EDIT, createUriForSingleResourceRel(volumeGroupId, volumeId))
                .put(SerenityRelationEnum.MELDAVIK_REL_RESOURCE, VolumesHandler.createUriForSingleVolume(volumeId))
                .build();
    }

    /**
     * Update a VolumeGroup.
     *
     * @param volumeGroupId The ID of the VolumeGroup
     * @param patch         New values for the VolumeGroup or VoluemGroup attributes to be updated.
     * @return A response object with a 204 response code if successful.
     * @throws DataStoreException
     */
    @PATCH
    @Path(VOLUME_GROUP_ID_TEMPLATE)
    @Produces("application/vnd.meldavik.resource+json")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateVolumeGroup(@PathParam("id") String volumeGroupId,
                                      @PatchReader.Validate(VolumeGroup.FieldEnum.class) VolumeGroup.Patch patch)
            throws DataStoreException {
        Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a patch");
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {

            final VolumeGroupInfo volumeGroupInfo = Preconditions.checkIsPresent(
                    datastore.getById(VolumeGroupInfo.class, volumeGroupId), Preconditions.NotFound);

            // The flag must be read before the patch is applied, because the patch changes it in
            // place.
            boolean wasArchiveBefore = volumeGroupInfo.isArchive();
            buildPatchedVolumeGroup(volumeGroupInfo, patch);
            // Cameras are detached only on a false to true change. Every camera whose record group
            // is this one gets RECORD_VOLUME_GROUP set to null, inside the same transaction as the
            // flag change. Clearing the flag, or setting it again, leaves cameras alone.
            if (volumeGroupInfo.isArchive() && !wasArchiveBefore) {
                datastore.update(
                        DeviceInfo.class,
                        DeviceInfo.Field.RECORD_VOLUME_GROUP.isEqualTo(volumeGroupInfo),
                        DeviceInfo.Field.RECORD_VOLUME_GROUP.set(null));
            }
            // The timestamp is bumped on every successful patch, even one that changes nothing.
            volumeGroupInfo.setLastModified(DateTime.now());
            tx.commitAndClose();
        }
        return Response.noContent().build();
    }

    private void buildPatchedVolumeGroup(VolumeGroupInfo existing, VolumeGroup.Patch patch) throws DataStoreException {
        // A group with no numeric key cannot be patched. The request fails with NotFound before
        // any field changes.
        Preconditions.checkIsPresent(existing.getVolumeGroupId(), Preconditions.NotFound);
        if (patch.isArchiveSet()) {
            // If archive is set but has no value, it counts as false and clears the flag.
            final Boolean archive = patch.isArchive().orElse(Boolean.FALSE);
            // A group that is already the archive group may keep that flag
            if (archive && !existing.isArchive()) {
                // Because the existing group is not archive, any archive group found is another
                // one. At most one group may be archive.
                Preconditions.checkCondition(
                        datastore.readAll(VolumeGroupInfo.class).stream().filter(vg ->
                                vg.isArchive()).count() == 0,
                        Preconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "archive"),
                        "There is already an archive volume group.  Please remove it before adding a new one.");
            }
            existing.setArchive(archive);
        }
        if (patch.getName().isPresent()) {
            existing.setName(patch.getName().get());
        }
    }

    private Optional<VolumeGroup> translateVolumeGroup(VolumeGroupInfo volumeGroupInfo) {

        // An unreadable group gives an empty result instead of an error. Callers decide how to
        // report it.
        if (!auth.isPermissible(ResourceTypeEnum.VOLUME_GROUP, volumeGroupInfo, volumeGroupInfo.getId(),
                CrudOperationEnum.READ)) {
            return Optional.empty();
        }

        final VolumeGroup.Builder volumeGroup = VolumeGroup.builder();

        volumeGroup
                .systemId(SystemIdProvider.getSystemId())
                .lastModified(volumeGroupInfo.getLastModified());
        // Links are built only for groups with a numeric key. Others are returned without SELF,
        // EDIT, DELETE or rels links.
        if (volumeGroupInfo.getVolumeGroupId().isPresent()) {
            volumeGroup.addLinks(buildVolumeGroupLinks(volumeGroupInfo.getId()));
        }

        volumeGroup.archive(volumeGroupInfo.isArchive());
        volumeGroup.id(volumeGroupInfo.getId());
        volumeGroup.name(volumeGroupInfo.getName());
        // Each volume is translated through the volume translator in stored order.
        volumeGroupInfo.getVolumes()
                .stream()
                .map(volumesTranslator::translateVolume)
                .forEach(volumeGroup::addVolumes);

        return Optional.of(volumeGroup.build());
    }

    private ImmutableMap<SerenityRelationEnum, URI> buildVolumeGroupLinks(String volumeGroupId) {
        // SELF, EDIT and DELETE share one URI, since the single-group path serves GET, PATCH and
        // DELETE.
        return SerenityLinks.<SerenityRelationEnum, URI>builder()
                .put(SerenityRelationEnum.SELF, createUriForSingleVolumeGroup(volumeGroupId))
                .put(SerenityRelationEnum.EDIT, createUriForSingleVolumeGroup(volumeGroupId))
                .put(SerenityRelationEnum.MELDAVIK_REL_DELETE, createUriForSingleVolumeGroup(volumeGroupId))
                .put(SerenityRelationEnum.MELDAVIK_REL_RESOURCE_RELS, createUriForResourceRels(volumeGroupId))
                .build();
    }
}
