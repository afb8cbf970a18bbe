/*
 * Serves REST endpoints under /system/volumes that list, read, add, patch and delete volume
 * records kept in the DataStore as VolumeInfo. Requests are checked with the Preconditions helpers
 * before records are read or written, and records read back are turned into API Volume objects by
 * the translator. The full list goes to a paging factory, whose finalizer wraps each page and,
 * only for callers allowed to create volumes, adds an add-volume link. Add and patch share the
 * same path check, and patch also checks a new buffer against the live volume manager.
 */
package com.meldavik.vms.serenity.handler.config;

import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.NotFound;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkCondition;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkIsPresent;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkNotNull;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkValid;
import static com.meldavik.vms.serenity.handler.common.Preconditions.serenityErrorThrower;
import static com.meldavik.vms.serenity.types.SerenityCode.INVALID_VALUE;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSessionFactory;
import com.meldavik.vms.serenity.translator.VolumeTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.NewVolume;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.Volume;
import com.meldavik.vms.serenity.types.Volume.Patch;
import com.meldavik.vms.serenity.types.Volumes;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(VolumesHandler.PATH)
@Authorized(ResourceTypeEnum.VOLUME)
public class VolumesHandler implements RestSingleton {

    public static final String PATH = "/system/volumes";
    private static final Logger LOG = LoggerFactory.getLogger(VolumesHandler.class);

    private static final String ADD_VOLUME_PATH = "/add_volume";

    /**
     * Built in bindPagingHandler rather than injected directly; its finalizer reads the auth
     * field, so authorization must be bound before any page is produced.
     */
    private SimplePagingSessionFactory<Volume> pagingFactory;
    private VolumeManager volumeManager;
    private DataStore datastore;
    private VolumeTranslator volumesTranslator;
    private Authorization auth;

    /**
     * The volumes of a data storage. Every volume stored here belongs to this server's one data
     * storage, so the collection is the same whichever storage is named.
     */
    public static URI createUriForVolumes(String dataStorageId) {
        return UriBuilder.fromUri(PATH).build();
    }

    public static URI createUriForAddVolume() {
        return UriBuilder.fromUri(PATH).path(ADD_VOLUME_PATH).build();
    }

    public static URI createUriForSingleVolume(String volumeId) {
        return UriBuilder.fromUri(PATH).path(volumeId).build();
    }

    @Inject
    public void setDataStore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Inject
    public void setVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    @Inject
    public void volumesTranslator(VolumeTranslator volumesTranslator) {
        this.volumesTranslator = volumesTranslator;
    }

    @Inject
    public void bindPagingHandler(PagingHandler pagingHandler) {
        this.pagingFactory = SimplePagingSessionFactory.<Volume>builder(this::finalizeCollection)
                .withSessionManager(pagingHandler)
                .build();
    }

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    /**
     * Called back by the paging factory for each page; the add-volume link appears only when the
     * current caller may CREATE volumes, so read-only callers get no link.
     */
    private Volumes finalizeCollection(List<Volume> volumes, CollectionHeader header) {

        Volumes.Builder builder = Volumes.builder()
                .addVolumes(volumes)
                .collectionHeader(header);

        if (auth.isPermissible(ResourceTypeEnum.VOLUME, CrudOperationEnum.CREATE)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_VOLUME, createUriForAddVolume());
        }

        return builder.build();
    }

    @GET
    @Path("/{id}")
    @Produces("application/vnd.meldavik.resource+json")
    public Volume getVolume(@PathParam("id") String volumeId) throws DataStoreException, IOException {
        // Reads outside any transaction; a missing id makes checkIsPresent answer 404 before the
        // translator is reached.
        Optional<VolumeInfo> volumeInfo = datastore.getById(VolumeInfo.class, volumeId);
        checkIsPresent(volumeInfo, NotFound);
        return volumesTranslator.translateVolume(volumeInfo.get());
    }

    @PATCH
    @Path("/{id}")
    @Produces("application/vnd.meldavik.resource+json")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateVolume(@PathParam("id") String volumeId,
                                 @PatchReader.Validate(Volume.FieldEnum.class) Patch patch) throws DataStoreException {
        checkNotNull(patch, BadRequest, "Must provide a patch");

        // The lookup, the validation inside buildPatchedVolume and the commit all run in one
        // read-write transaction; if any check throws, commitAndClose is skipped and the changed
        // fields are not committed.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            Optional<VolumeInfo> volumeInfo = datastore.getById(VolumeInfo.class, volumeId);
            checkIsPresent(volumeInfo, NotFound);
            // Mutates the loaded record in place, so the commit on the next line is what persists
            // the patch.
            buildPatchedVolume(volumeInfo.get(), patch);
            tx.commitAndClose();
        }

        // The volume manager refreshes itself from its database hooks once the record is
        // committed.

        return Response.noContent().build();
    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public SerenityResource getVolumes(@QueryParam("count") Integer count) throws DataStoreException {

        // Every stored volume is read and translated before paging, so the whole collection is
        // built on each request.
        List<Volume> volumes = datastore.readAll(VolumeInfo.class)
                .stream()
                .map(volumesTranslator::translateVolume)
                .collect(Collectors.toList());

        // A missing count asks for a page size of Integer.MAX_VALUE, which in effect puts all
        // volumes on the first page.
        return pagingFactory.getFirstPage(Optional.ofNullable(count).orElse(Integer.MAX_VALUE), volumes);
    }

    @POST
    @Path(ADD_VOLUME_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response addVolume(NewVolume newVolume) throws DataStoreException {

        checkNotNull(newVolume, BadRequest, "Must provide a NewVolume");
        // A null path becomes an empty Optional, which validatePath rejects, so a path is required
        // to add a volume.
        checkCondition(validatePath(Optional.ofNullable(newVolume.getPath())), serenityErrorThrower(INVALID_VALUE,
                "path"), "Invalid path specified.");

        LOG.info("Adding new volume {}", newVolume);

        // Each new volume gets a random UUID as its id; an unset buffer defaults to 0.0, reserve
        // bandwidth to false, and an unset username, password or domain to null; it belongs to this
        // server's local data storage.
        VolumeInfo volumeInfo = VolumeInfo.builder()
                .id(UUID.randomUUID().toString())
                .path(newVolume.getPath())
                .freeSpace(newVolume.getBuffer().orElse(0.0))
                .reserveBandwidth(newVolume.isReserveBandwidth().orElse(false))
                .username(newVolume.getUsername().orElse(null))
                .password(newVolume.getPassword().map(CryptoUtil::encryptString).orElse(null))
                .domain(newVolume.getDomain().orElse(null))
                .dataStorage(datastore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true)).get())
                .build();

        // The id in the Location header comes from the record returned by insert.
        VolumeInfo insertedVolume = datastore.insert(volumeInfo);

        // Answers 201 Created with a Location such as /system/volumes/{id}.
        return Response.created(createUriForSingleVolume(insertedVolume.getId())).build();
    }

    @DELETE
    @Path("/{id}")
    @Consumes("application/vnd.meldavik.resource+json")
    public Response deleteVolume(@PathParam("id") String volumeId) throws DataStoreException {

        // An unknown id returns 404. The volume manager refreshes itself from its database hooks
        // when a record is removed.
        if (datastore.removeById(VolumeInfo.class, volumeId)) {
            return Response.noContent().build();
        }

        return Response.status(Status.NOT_FOUND).build();
    }

    /**
     * A path that starts with two backslashes is accepted without parsing; any other path must
     * parse on the host's file system and be absolute there. For example, on a Unix host
     * "/data/video" is valid, "video" is not, and an empty Optional or a string Paths.get cannot
     * parse gives false.
     */
    boolean validatePath(Optional<String> path) {
        boolean pathIsValid = false;
        try {
            if (path.isPresent()) {
                pathIsValid = (path.get().startsWith("\\\\") || Paths.get(path.get()).isAbsolute());
            }
        } catch (InvalidPathException e) {
            pathIsValid = false;
        }

        return pathIsValid;
    }

    /**
     * Accepts an absent buffer, or a buffer that exactly equals one of the percents the live
     * volume's snapshot lists as acceptable; if the acceptable set were 5.0 and 10.0, then 7.5
     * would be rejected. Any buffer, even an absent one, is refused when the volume manager does
     * not know the volume's id.
     */
    boolean validateBuffer(Optional<Double> buffer, VolumeInfo volumeInfo) {
        boolean bufferWithinLimits = false;

        Optional<com.meldavik.vms.recorder.api.Volume> currentVolume = volumeManager.getVolume(volumeInfo.getId());

        /*
         * A buffer can only be accepted for a volume the volume manager currently knows about.
         */
        if (currentVolume.isPresent()) {
            if (!buffer.isPresent()) {
                bufferWithinLimits = true;
            } else if (buffer.isPresent() && (currentVolume.get().getSnapshot().acceptableVolumeBufferPercents().contains(buffer.get()))) {
                bufferWithinLimits = true;
            }
        }

        return bufferWithinLimits;
    }

    /**
     * Copies only the fields set in the patch onto the existing record, validating path and buffer
     * first; called inside updateVolume's transaction.
     */
    void buildPatchedVolume(VolumeInfo existing, Patch volumePatch) throws DataStoreException {

        // A record whose volume id is empty is treated as not found; JAX-RS maps NotFoundException
        // to 404.
        if (!existing.getVolumeId().isPresent()) {
            throw new NotFoundException();
        }

        // Path and buffer are checked with isPresent, while the later fields use isSet, so only
        // those later fields can be set to null through a patch.
        if (volumePatch.getPath().isPresent()) {
            OptionallySet<String> path = volumePatch.getPath();
            checkCondition(validatePath(path.asOptional()), serenityErrorThrower(INVALID_VALUE,
                    "path"), "Invalid path specified.");
            existing.setPath(path.get());
        }

        if (volumePatch.getBuffer().isPresent()) {
            OptionallySet<Double> buffer = volumePatch.getBuffer();
            // The buffer check depends on the volume manager's current state, so the same patch
            // can pass or fail depending on whether that volume is loaded.
            checkValid(validateBuffer(buffer.asOptional(), existing), "buffer", "Buffer Value too large.");
            existing.setFreeSpace(buffer.get());
        }

        if (volumePatch.isReserveBandwidthSet()) {
            // An explicitly set but null reserve bandwidth is stored as false.
            existing.setReserveBandwidth(volumePatch.isReserveBandwidth().orElse(false));
        }

        if (volumePatch.getUsername().isSet()) {
            existing.setUsername(volumePatch.getUsername().orElseNull());
        }

        if (volumePatch.getPassword().isSet()) {
            // Passwords are stored only in encrypted form; a set but null password clears the
            // stored one.
            existing.setPassword(volumePatch.getPassword().map(CryptoUtil::encryptString).orElse(null));
        }

        if (volumePatch.getDomain().isSet()) {
            existing.setDomain(volumePatch.getDomain().orElseNull());
        }

        // Always updated, even if the patch changed no field.
        existing.setLastModified(DateTime.now());

    }

}
