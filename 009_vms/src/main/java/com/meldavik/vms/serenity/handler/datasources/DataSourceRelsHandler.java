/*
 * Serves REST endpoints under /system/datasources/rels that show and change the association rows
 * pairing a video data source with an audio or metadata data source. The list endpoints load the
 * requested source and its association rows, pick the candidate partners, run them through the
 * per-request filter and translator, and return one rel per partner marked linked when an
 * association row already exists. The single-rel GET reports one pair, and PATCH inserts or
 * removes that pair's row inside a read-write transaction. Reads run in read-only blocks. Every
 * endpoint relies on the injected datastore, authorization and translator, and the list endpoints
 * also use one static filter factory.
 */
package com.meldavik.vms.serenity.handler.datasources;

import static com.meldavik.vms.serenity.handler.common.Preconditions.BadRequest;
import static com.meldavik.vms.serenity.handler.common.Preconditions.NotFound;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkAuthorization;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkCondition;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkIsPresent;
import static com.meldavik.vms.serenity.handler.common.Preconditions.checkNotNull;
import static com.meldavik.vms.serenity.translator.DataSourceTranslator.buildRel;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.NoSuchDeviceException;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ResourceFilterRemapper;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DataSourceQueryEnum;
import com.meldavik.vms.serenity.translator.DataSourceTranslator;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceRel;
import com.meldavik.vms.serenity.types.ResourceRels;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Authorized(ResourceTypeEnum.DATA_SOURCE)
@Path(DataSourceRelsHandler.PATH)
@Component
public class DataSourceRelsHandler implements RestSingleton {

    static final String PATH = "/system/datasources/rels";
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceRelsHandler.class);
    private static final String AUDIO = "audio/{data_source_id}";
    private static final String METADATA = "metadata/{data_source_id}";
    private static final String VIDEO = "video/{data_source_id}";
    private static final String REL = "rel/{data_source_id}/{id}";
    /**
     * One factory is shared by all requests; each list call takes its own Instance from it, bound
     * to that request's URI query and the current user, so the query clauses added in one request
     * never reach another.
     */
    private static final UltraFilter<DataSource,DataSourceInfo> filterFactory = UltraFilter.create(DataSource.FieldEnum.class, DataSourceQueryEnum.class, new ResourceFilterRemapper());
    
    private DataStore datastore;
    private Authorization auth;
    private DataSourceTranslator dataSourceTranslator;
    
    @Inject
    public void setDataStore(DataStore datastore) {
        this.datastore = datastore;
    }

    @Inject
    public void bindAuthorization(Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindDataSourceTranslator(DataSourceTranslator dataSourceTranslator) {
        this.dataSourceTranslator = dataSourceTranslator;
    }

    /**
     * Example: createUriForAudioRels("d1") builds /system/datasources/rels/audio/d1, the same
     * template getAudioRels is mapped to.
     */
    public static URI createUriForAudioRels(String dataSourceId) {
        return UriBuilder.fromPath(PATH).path(AUDIO).build(dataSourceId);
    }

    public static URI createUriForMetadataRels(String dataSourceId) {
        return UriBuilder.fromPath(PATH).path(METADATA).build(dataSourceId);
    }

    public static URI createUriForVideoRels(String dataSourceId) {
        return UriBuilder.fromPath(PATH).path(VIDEO).build(dataSourceId);
    }

    /**
     * The first argument fills {data_source_id} and the second fills {id}, so ("v1", "a1") gives
     * /system/datasources/rels/rel/v1/a1, which getResourceRel and updateResourceRel then read as
     * owner and target.
     */
    public static URI createUriForResourceRel(String parentDataSourceId, String linkedDataSourceId) {
        return UriBuilder.fromUri(PATH).path(REL).build(parentDataSourceId, linkedDataSourceId);
    }

    @GET
    @Path(AUDIO)
    @Produces("application/vnd.meldavik.resource+json")
    public ResourceRels getAudioRels(@Context UriInfo uri, @PathParam("data_source_id") String dataSourceId, @QueryParam("linked") Boolean linked) throws DataStoreException {
        // The audio and metadata endpoints differ only in the stream type passed here, which
        // selects both the candidate sources and which associated targets count.
        return getTargetRels(uri, dataSourceId, linked, DataSourceTypeEnum.AUDIO);
    }

    @GET
    @Path(METADATA)
    @Produces("application/vnd.meldavik.resource+json")
    public ResourceRels getMetadataRels(@Context UriInfo uri, @PathParam("data_source_id") String dataSourceId, @QueryParam("linked") Boolean linked) throws DataStoreException {
        return getTargetRels(uri, dataSourceId, linked, DataSourceTypeEnum.METADATA);
    }

    /**
     * The audio or metadata sources a video source is, or may be, associated with.
     */
    private ResourceRels getTargetRels(UriInfo uri, String dataSourceId, Boolean linked, DataSourceTypeEnum targetType) throws DataStoreException {
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            DataSourceInfo dataSource = checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId), NotFound);
            // A source whose parent device is deleted is reported as not found, the same as a
            // missing id.
            checkCondition(!dataSource.getParent().isDeleted(), NotFound, "No such data source");
            // The requested data source is the video side here, so its partners are the target
            // (audio or metadata) ends of these associations.
            List<DataSourceAssociationInfo> associations = datastore.readAll(DataSourceAssociationInfo.class, DataSourceAssociationInfo.Field.VIDEO.isEqualTo(dataSource));

            UltraFilter<DataSource,DataSourceInfo>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());
            List<DataSourceInfo> audioDataSources;
            // With linked=true only sources already associated are candidates, so no datastore
            // query is built. The stream type is checked in Java here because a video source can
            // be associated with both audio and metadata targets.
            if (linked == Boolean.TRUE) {
                audioDataSources = associations.stream()
                    .map(DataSourceAssociationInfo::getTarget)
                    .filter(target -> target.getStreamType() == targetType)
                    .collect(ImmutableListCollector.create());
            } else {
                // Otherwise every source of the target type is a candidate. These two clauses are
                // added to the filter's own query, so one readAll applies the client's filter
                // terms and the restriction to live devices together.
                filter.getQuery().addOperation(DataSourceInfo.Field.STREAM_TYPE.isEqualTo(targetType));
                filter.getQuery().addOperation(DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)));
                audioDataSources = datastore.readAll(DataSourceInfo.class, filter.getQuery());
            }

            // Holds the ids of every associated target, of any stream type, and decides each rel's
            // linked flag below. Example: with associations to a1 and m1, candidate a1 becomes
            // linked and a2 does not.
            Set<String> currentlyAssociatedDataSources = associations.stream()
                .map(DataSourceAssociationInfo::getTarget)
                .map(DataSourceInfo::getId)
                .collect(Collectors.toSet());

            ResourceRels.Builder builder = ResourceRels.builder();
            // One permission check on the requested source, for UPDATE, sets the edit flag on
            // every rel in the response, since changing a rel changes this source's associations.
            boolean editLink = auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, dataSource, dataSource.getId(), CrudOperationEnum.UPDATE);
            
            filter.process(audioDataSources.stream(), dataSourceTranslator::translate)
                .map(DataSource::getId)
                .map(id -> buildRel(dataSourceId, id, currentlyAssociatedDataSources.contains(id), editLink))
                .filter(rel -> linked == null || linked == rel.isLinked())
                .forEach(builder::addResourceRels);
            ResourceRels rels = builder.build();
            return rels;
        }
    }

    @GET
    @Path(VIDEO)
    @Produces("application/vnd.meldavik.resource+json")
    public ResourceRels getVideoRels(@Context UriInfo uri, @PathParam("data_source_id") String dataSourceId, @QueryParam("linked") Boolean linked) throws DataStoreException {
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            DataSourceInfo dataSource = checkIsPresent(datastore.getById(DataSourceInfo.class, dataSourceId), NotFound);
            checkCondition(!dataSource.getParent().isDeleted(), NotFound, "No such data source");
            // This mirrors the target case: the requested data source is the target side, and its
            // partners are the video ends.
            List<DataSourceAssociationInfo> associations = datastore.readAll(DataSourceAssociationInfo.class, DataSourceAssociationInfo.Field.TARGET.isEqualTo(dataSource));

            UltraFilter<DataSource,DataSourceInfo>.Instance filter = filterFactory.newInstance(uri, auth.getContextUser());
            List<DataSourceInfo> videoDataSources;
            // Only the video ends of this source's associations are used here, with no stream-type
            // check, because the association query already matched this source on the TARGET side.
            if (linked == Boolean.TRUE) {
                videoDataSources = associations.stream()
                    .map(DataSourceAssociationInfo::getVideo)
                    .collect(ImmutableListCollector.create());
            } else {
                // As in the target case, the video stream type and the live-device clause are
                // added to the client's filter query before the one read.
                filter.getQuery().addOperation(DataSourceInfo.Field.STREAM_TYPE.isEqualTo(DataSourceTypeEnum.VIDEO));
                filter.getQuery().addOperation(DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)));
                videoDataSources = datastore.readAll(DataSourceInfo.class, filter.getQuery());
            }

            Set<String> currentlyAssociatedDataSources = associations.stream()
                .map(DataSourceAssociationInfo::getVideo)
                .map(DataSourceInfo::getId)
                .collect(Collectors.toSet());

            // The edit flag again comes from UPDATE permission on the requested source, the audio
            // or metadata end in this endpoint.
            boolean editLink = auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, dataSource, dataSource.getId(), CrudOperationEnum.UPDATE);
            ResourceRels.Builder builder = ResourceRels.builder();
            filter.process(videoDataSources.stream(), dataSourceTranslator::translate)
                .map(DataSource::getId)
                .map(id -> buildRel(dataSourceId, id, currentlyAssociatedDataSources.contains(id), editLink))
                .filter(rel -> linked == null || linked == rel.isLinked())
                .forEach(builder::addResourceRels);
            return builder.build();
        }
    }

    @GET
    @Path(REL)
    @Produces("application/vnd.meldavik.resource+json")
    public ResourceRel getResourceRel(@PathParam("data_source_id") String ownerDataSourceId,
                                        @PathParam("id") String targetDataSourceId)
        throws DataStoreException, NoSuchDeviceException {

        // Stays false unless the association lookup below finds a row.
        Boolean linked = false;
        try (Resource tx = datastore.beginReadOnlyBlock()) {
            DataSourceInfo ownerDataSource = checkIsPresent(datastore.getById(DataSourceInfo.class, ownerDataSourceId), NotFound);
            DataSourceInfo targetDataSource = checkIsPresent(datastore.getById(DataSourceInfo.class, targetDataSourceId), NotFound);
            // The video end is matched as the video side and the other end as the target side,
            // whichever URL slot names it. No deleted-parent check is done here.
            DataSourceInfo videoSide = ownerDataSource;
            DataSourceInfo otherSide = targetDataSource;
            // The swap happens only when the target is video and the owner is not. Example: owner
            // a1 (audio), target v1 (video) searches VIDEO=v1, TARGET=a1. Owner v1 with target a1
            // is already in storage order, and two sources of the same kind are searched
            // unchanged.
            if (targetDataSource.getStreamType() == DataSourceTypeEnum.VIDEO && ownerDataSource.getStreamType() != DataSourceTypeEnum.VIDEO) {
                videoSide = targetDataSource;
                otherSide = ownerDataSource;
            }
            Query<DataSourceAssociationInfo> q = Query.and(DataSourceAssociationInfo.Field.VIDEO.isEqualTo(videoSide),
                                                           DataSourceAssociationInfo.Field.TARGET.isEqualTo(otherSide));
            Optional<DataSourceAssociationInfo> association = datastore.readOne(DataSourceAssociationInfo.class, q);
            if (association.isPresent()) {
                linked = true;
            }
            // Permission is checked on the owner as named in the URL, not on the swapped video
            // side.
            boolean editLink = auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, ownerDataSource, ownerDataSource.getId(), CrudOperationEnum.UPDATE);
            // The rel keeps the URL's id order, so the caller gets back the pair as requested even
            // when the lookup was swapped.
            return DataSourceTranslator.buildRel(ownerDataSourceId, targetDataSourceId, linked, editLink);
        }
    }

    @PATCH
    @Path(REL)
    @Produces("application/vnd.meldavik.resource+json")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response updateResourceRel(@PathParam("data_source_id") String ownerDataSourceId,
                                        @PathParam("id") String targetDataSourceId,
                                        @PatchReader.Validate(ResourceRel.FieldEnum.class) ResourceRel.Patch patch)
        throws DataStoreException, NoSuchDeviceException {
        
        // A null body is rejected before any transaction is opened.
        checkNotNull(patch, BadRequest, "Must provide a patch");
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            DataSourceInfo ownerDataSource = checkIsPresent(datastore.getById(DataSourceInfo.class, ownerDataSourceId), NotFound);
            checkCondition(!ownerDataSource.getParent().isDeleted(), NotFound, "No such owner data source");

            LOG.info("Linking rel from {} to {}", ownerDataSourceId, targetDataSourceId);
            
            // Authorization is checked on the owner as named in the URL, before the target is
            // loaded and before any swap, so a caller without UPDATE rights on it is refused
            // without the target being looked up.
            checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, ownerDataSource, ownerDataSource.getId(), CrudOperationEnum.UPDATE));

            DataSourceInfo targetDataSource = checkIsPresent(datastore.getById(DataSourceInfo.class, targetDataSourceId), NotFound);
            // Both ends must exist and sit on live devices, unlike the GET for a single rel, which
            // checks neither device.
            checkCondition(!targetDataSource.getParent().isDeleted(), NotFound, "No such target data source");
            
            // Associations are stored with video in VIDEO and audio or metadata in TARGET. The swap
            // lets a client patch from either end's URL and still hit the same row.
            if (targetDataSource.getStreamType() == DataSourceTypeEnum.VIDEO && ownerDataSource.getStreamType() != DataSourceTypeEnum.VIDEO) {

                LOG.debug("Patching an video rel for {}", ownerDataSource);

                // Swap the data sources
                DataSourceInfo tmp = ownerDataSource;
                ownerDataSource = targetDataSource;
                targetDataSource = tmp;
                
            }
            
            // When the patch does not set linked, nothing is read, changed or committed, and the
            // request still answers 204.
            if (patch.isLinkedSet()) {

                Query<DataSourceAssociationInfo> q = Query.and(DataSourceAssociationInfo.Field.VIDEO.isEqualTo(ownerDataSource),
                                                            DataSourceAssociationInfo.Field.TARGET.isEqualTo(targetDataSource));

                // After the swap, this VIDEO/TARGET lookup matches the stored row whichever URL
                // slot held the video source.
                Optional<DataSourceAssociationInfo> association = datastore.readOne(DataSourceAssociationInfo.class, q);
            
                // A linked field that is set but has no value is treated as false, so it removes
                // an existing association.
                Boolean link = patch.isLinked().orElse(false);

                // The manually-set flags go on both ends even when the row already matches the
                // request. Any target type other than METADATA, including video when both ends are
                // video, sets the audio flag.
                if (targetDataSource.getStreamType() == DataSourceTypeEnum.METADATA) {
                    targetDataSource.setMetadataAssociationManuallySet(true);
                    ownerDataSource.setMetadataAssociationManuallySet(true);
                } else {
                    targetDataSource.setAudioAssociationManuallySet(true);
                    ownerDataSource.setAudioAssociationManuallySet(true);
                }

                // A request that matches the current state neither inserts nor removes anything,
                // so repeating the same PATCH does not create a duplicate row.
                if (association.isPresent() && !link) {

                    // If there is an existing association and they intend to delete it, do so
                    datastore.remove(association.get());

                } else if (!association.isPresent() && link) {

                    // If they want to establish a binding and it doesn't exist, do so
                    DataSourceAssociationInfo newAssociation = DataSourceAssociationInfo.builder()
                        .video(ownerDataSource)
                        .target(targetDataSource)
                        .build();

                    datastore.insert(newAssociation);

                }

                // The flag changes and the insert or remove are committed together. The commit is
                // reached only when linked was set.
                tx.commit();

            }
        }

        // A success always returns 204 with no body, whether or not the association changed.
        return Response.noContent().build();
        
    }
}
