/*
 * Converts stored data-source records, each with its parent device record, into API DataSource
 * resources carrying links, capabilities, data interfaces, permission flags and optional embedded
 * related resources. The public translate and translateForEmbed first run a deleted-device and
 * rejection check, then call the shared private translateNoAuth builder. The public one-argument
 * translateNoAuth skips that check. Links collect in a LinkBuilder and fields in a
 * DataSource.Builder, and both are finished at the end of the private builder. When not embedding,
 * preEmbedRelsIfNeeded adds embedded relations, the device and the member, with the device handled
 * by a DeviceTranslator this class owns.
 */
package com.meldavik.vms.serenity.translator;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.hardware.api.HardwareSupport;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.scheduling.api.ManualRecordingManager;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.aggregation.MembersHandler;
import com.meldavik.vms.serenity.handler.aggregation.RemoteDataSourcesHandler;
import com.meldavik.vms.serenity.handler.aggregation.RemotePtzHandler;
import com.meldavik.vms.serenity.handler.analyticsessions.AnalyticSessionsHandler;
import com.meldavik.vms.serenity.handler.common.EmbedUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.config.ConfigMotionHandler;
import com.meldavik.vms.serenity.handler.config.DataStoragesHandler;
import com.meldavik.vms.serenity.handler.datasources.DataInterfaceAdapter;
import com.meldavik.vms.serenity.handler.datasources.DataSourceRelsHandler;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.datasources.LiveSnapshotHandler;
import com.meldavik.vms.serenity.handler.datasources.media.ClipsHandler;
import com.meldavik.vms.serenity.handler.datasources.EdgeStorageHandler;
import com.meldavik.vms.serenity.handler.datasources.media.GapsHandler;
import com.meldavik.vms.serenity.handler.datasources.media.MetadataSnapshotHandler;
import com.meldavik.vms.serenity.handler.devices.DeviceRefreshHandler;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.mjpegpull.MjpegPullCommon;
import com.meldavik.vms.serenity.handler.ptz.PtzControllerHandler;
import com.meldavik.vms.serenity.handler.ui.BookmarksHandler;
import com.meldavik.vms.serenity.handler.ui.MultiviewHandler;
import com.meldavik.vms.serenity.handler.ui.TagsHandler;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.DataSourceCapabilityEnum;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.LimitString;
import com.meldavik.vms.serenity.types.LinkedPtzInfo;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceRel;
import com.meldavik.vms.serenity.types.ResourceRels;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.types.legacy.DataInterfaceV49;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.server.common.caches.MemberInfoCache;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.MemberInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are created by injection; the base class is told it translates DATA_SOURCE resources.
 */
@Component
public class DataSourceTranslator extends TranslatorBase {

    /**
     * A capability set equal to exactly this one-element set is not copied into the resource.
     * Because the set is not empty, it still counts as PTZ support when the PTZ controller link is
     * chosen.
     */
    private static final EnumSet<DataSourceCapabilityEnum> UNKNOWN_CAPABILITIES = EnumSet.of(DataSourceCapabilityEnum.UNKNOWN);
    private static final Logger LOG = LoggerFactory.getLogger(DataSourceTranslator.class);

    private Authorization auth;
    /**
     * When no manual recording manager is bound, every translated source reports manualRecording
     * as false.
     */
    private Optional<ManualRecordingManager> manualRecordingManager;
    /**
     * Built in the constructor rather than injected, and used only to embed the parent device.
     */
    private DeviceTranslator deviceTranslator;
    private DataInterfaceAdapter dataInterfaceAdapter;
    /**
     * Read only to decide whether the MJPEG pull data interface is added and in which variant.
     */
    private ProductInformation productInfo;

    /**
     * Consulted only for aggregated sources, to resolve the member that owns the source's system
     * ID.
     */
    private MemberInfoCache memberCache;

    @Inject
    public DataSourceTranslator(Authorization auth,
            ProductInformation productInfo,
            Optional<ManualRecordingManager> manualRecordingManager,
            DataInterfaceAdapter dataInterfaceAdapter,
            MemberInfoCache memberCache,
            DeviceRefreshHandler deviceRefreshHandler,
            Optional<Licensing> licensing,
            HardwareSupport hardwareSupport) {
        super(ResourceTypeEnum.DATA_SOURCE);
        this.auth = auth;
        this.productInfo = productInfo;
        this.manualRecordingManager = manualRecordingManager;
        this.dataInterfaceAdapter = dataInterfaceAdapter;
        this.memberCache = memberCache;
        // The device translator receives this instance, so both translators share one
        // authorization. The refresh handler, licensing and hardware support are only passed on to
        // it.
        deviceTranslator = new DeviceTranslator(auth, this, productInfo, deviceRefreshHandler, licensing, hardwareSupport);
    }

    /**
     * Hands the injected authorization to the base class.
     */
    @Override
    protected Authorization getAuth() {
        return auth;
    }

    /**
     * Uses the record's own parent device; the result is empty when that device is deleted or the
     * base class rejects the item.
     */
    public Optional<DataSource> translate(DataSourceInfo dataSource) {
        return translateInternal(dataSource.getParent(), dataSource, false);
    }

    /**
     * Same as translate, except that nested embedded resources are not added to the result.
     */
    public Optional<DataSource> translateForEmbed(DataSourceInfo dataSource) {
        return translateInternal(dataSource.getParent(), dataSource, true);
    }

    /**
     * True when at least one assignment is capturing; a source with no assignments is never
     * capturing.
     */
    private boolean isCapturing(DataSourceInfo dataSource) {
        return dataSource.getAssignments().stream().anyMatch(DataSourceAssignmentInfo::isCapturing);
    }

    /**
     * True when at least one assignment is recording; with no assignments the result is false.
     */
    private boolean isRecording(DataSourceInfo dataSource) {
        return dataSource.getAssignments().stream().anyMatch(DataSourceAssignmentInfo::isRecording);
    }

    private Optional<DataSource> translateInternal(DeviceInfo device, DataSourceInfo dataSource, boolean embedding) {
        String dataSourceId = dataSource.getId();

        // The deleted-device test comes first, so rejectItem is not consulted for sources of
        // deleted devices. rejectItem gets the device ID as the parent of the item.
        if (device.isDeleted() || rejectItem(dataSource, dataSourceId, Optional.of(device.getId()))) {
            return Optional.empty();
        }

        DataSource ret = translateNoAuth(device, dataSource, embedding, dataSourceId);

        return Optional.of(ret);
    }

    /**
     * Skips the deleted-device and rejection checks and always pre-embeds. The permission checks
     * inside the builder still decide PTZ, interface, live and playback content.
     */
    public DataSource translateNoAuth(DataSourceInfo dataSource) {
        return translateNoAuth(dataSource.getParent(), dataSource, false, dataSource.getId());
    }

    /**
     * Builds the resource in a fixed order: base links, stream-type-specific links, member lookup,
     * data interfaces and flags, scalar fields, optional embeds, then version-filtered interfaces.
     * Only the final build call produces the result.
     */
    private DataSource translateNoAuth(DeviceInfo device, DataSourceInfo dataSource, boolean embedding, String dataSourceId) {
        boolean isEnabled = dataSource.isEnabled();
        boolean isAggregated = dataSource.isAggregated();
        // This system ID is used both for the member lookup of aggregated sources and as the
        // resource's systemId field.
        String systemId = SystemIdProvider.getSystemId(dataSource);
        List<DataInterface> dataInterfaces = new ArrayList<>();

        LOG.trace("Building data sources for {}", dataSource);

        DataSource.Builder builder = DataSource.builder();

        LinkBuilder serenityLinkBuilder = new LinkBuilder(dataSource, dataSourceId, Optional.of(device.getId()));
        // For aggregated sources the edit, clips, gaps and multiview links use remote URIs. Where
        // no remote URI exists, null is passed as the link target.
        serenityLinkBuilder
            .addOwnLink(SerenityRelationEnum.SELF, DataSourcesHandler.createUriForDataSourceById(dataSourceId))
            .addOwnLink(SerenityRelationEnum.EDIT, 
                    isAggregated ? RemoteDataSourcesHandler.createUriForEdit(dataSource).orElse(null) :
                                   DataSourcesHandler.createUriForDataSourceById(dataSourceId))
            .addCollectionLink(ResourceTypeEnum.ANALYTIC_SESSIONS, SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_SESSIONS,
                    AnalyticSessionsHandler.createUriForSingleDataSource(dataSourceId))
            .addCollectionLink(ResourceTypeEnum.BOOKMARK, SerenityRelationEnum.MELDAVIK_REL_BOOKMARKS,
                BookmarksHandler.createUriForBookmarksOfADataSource(dataSourceId))
            .addCollectionLink(ResourceTypeEnum.TAG, SerenityRelationEnum.MELDAVIK_REL_TAGS,
                TagsHandler.createUriForTagsOfAResource(dataSourceId))
            .addCollectionLink(ResourceTypeEnum.CLIPS, SerenityRelationEnum.MELDAVIK_REL_CLIPS,
                    isAggregated ? RemoteDataSourcesHandler.createUriForClips(dataSource, false).orElse(null) :
                                   ClipsHandler.createUriForClipsByDataSource(dataSourceId))
            .addCollectionLink(ResourceTypeEnum.GAPS, SerenityRelationEnum.MELDAVIK_REL_GAPS,
                    isAggregated ? RemoteDataSourcesHandler.createUriForGaps(dataSource).orElse(null) :
                                   GapsHandler.createUriForGapsByDataSource(dataSourceId))
            .addCollectionLink(ResourceTypeEnum.DATA_STORAGES, SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGES,
                DataStoragesHandler.createUriForSingleDataSource(dataSourceId))
            .addCollectionLink(ResourceTypeEnum.DATA_STORAGES, SerenityRelationEnum.MELDAVIK_REL_ALL_DATA_STORAGES,
                DataStoragesHandler.createUriForDataSourceAllStorages(dataSourceId))
            .addChildLink(ResourceTypeEnum.MULTIVIEW, SerenityRelationEnum.MELDAVIK_REL_MULTIVIEW,
                    isAggregated ? RemoteDataSourcesHandler.createUriForMultiview(dataSource).orElse(null) :
                                   MultiviewHandler.createUriForDatasource(dataSourceId))
            .addOtherLink(ResourceTypeEnum.DEVICE, 
                          device,
                          device.getId(), 
                          Optional.empty(), 
                          SerenityRelationEnum.MELDAVIK_REL_DEVICE,
                          DevicesHandler.createUriForSingleDevice(device.getId()));

        // The whole PTZ block needs a video source and UPDATE permission on the PTZ controller for
        // this ID. Otherwise no capabilities, linked PTZ info or PTZ controller link is added,
        // even for an enabled video source.
        if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO && auth.isPermissible(ResourceTypeEnum.PTZ_CONTROLLER, dataSourceId,
            CrudOperationEnum.UPDATE)) {

            // Any non-empty capability set counts. For example, {UNKNOWN} gives supportsPtz true
            // but adds no capabilities list, and {} gives false.
            boolean supportsPtz = !dataSource.getCapabilities().isEmpty();

            if (!dataSource.getCapabilities().equals(UNKNOWN_CAPABILITIES)) {
                builder.capabilities(ImmutableList.copyOf(dataSource.getCapabilities()));
            }

            // Each linked PTZ host is reduced to its IP and wrapped, and the list is set only when
            // it is non-empty.
            boolean supportsLinkedPtz = !dataSource.getLinkedPtzInfo().isEmpty();
            if (supportsLinkedPtz) {
                ImmutableList<LinkedPtzInfo> linkedCameras = dataSource.getLinkedPtzInfo().stream()
                        .map(Host::toIp).map(LinkedPtzInfo::new).collect(ImmutableList.toImmutableList());
                builder.linkedPtzInfo(linkedCameras);
            }

            // For an enabled source, capabilities select the full controller URI and their absence
            // selects the minimal URI, which is told whether linked PTZ exists. Aggregated sources
            // get the same remote URI either way. Disabled sources get no controller link.
            if (isEnabled && supportsPtz) {
                serenityLinkBuilder.addChildLink(ResourceTypeEnum.PTZ_CONTROLLER,SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER,
                    isAggregated ? RemotePtzHandler.createUriForPtzController(dataSource).orElse(null) :
                                   PtzControllerHandler.createUri(device.getId(), dataSourceId));
            } else if (isEnabled) {
                serenityLinkBuilder.addChildLink(ResourceTypeEnum.PTZ_CONTROLLER,SerenityRelationEnum.MELDAVIK_REL_PTZ_CONTROLLER,
                    isAggregated ? RemotePtzHandler.createUriForPtzController(dataSource).orElse(null) :
                                   PtzControllerHandler.createMinimalPtzControllerUri(device.getId(), dataSourceId, supportsLinkedPtz));
            }
        }

        // An edge clips link needs an enabled source and a device with data storage. It also needs
        // the source to be aggregated or to have at least one assignment whose storage type is
        // VXS.
        if (isEnabled && device.getDataStorage().isPresent() &&
                (isAggregated || dataSource.getAssignments().stream().anyMatch(a -> a.getDataStorageType() == DataStorageTypeEnum.VXS)) ) {
            serenityLinkBuilder.addChildLink(ResourceTypeEnum.CLIPS, SerenityRelationEnum.MELDAVIK_REL_EDGE_CLIPS,
                    isAggregated ? RemoteDataSourcesHandler.createUriForClips(dataSource, true).orElse(null) :
                                   EdgeStorageHandler.createUriForClipsByDataSource(dataSourceId));
        }

        // Both flags are derived from the assignments and go into the capturing, recording and
        // manualRecording fields below.
        boolean capturing = isCapturing(dataSource);
        boolean recording = isRecording(dataSource);
        
        builder.type(dataSource.getStreamType());

        // Only metadata sources get the metadata snapshot link.
        if (dataSource.getStreamType() == DataSourceTypeEnum.METADATA) {
            serenityLinkBuilder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_METADATA_SNAPSHOT,
                    MetadataSnapshotHandler.createMetadaSnapshotUriForDataSource(dataSourceId));
        }

        // Video sources get snapshot, optional pixel search, audio and metadata relation links,
        // and, when local, a motion config link. Every non-video type gets the video relations
        // link instead.
        if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO) {
            serenityLinkBuilder
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_SNAPSHOT,
                        isAggregated ? RemoteDataSourcesHandler.createUriForLiveSnapshot(dataSource).orElse(null) :
                                       LiveSnapshotHandler.createUriForSnapshotForDataSource(dataSourceId));

            // The pixel search link always uses the local clips URI, even for aggregated sources.
            if (dataSource.isPixelSearchable()) {
                serenityLinkBuilder.addChildLink(ResourceTypeEnum.PIXEL_SEARCH, SerenityRelationEnum.MELDAVIK_REL_PIXEL_SEARCH,
                    ClipsHandler.createPixelSearchUri(dataSourceId));
            }
            
            serenityLinkBuilder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_AUDIO_RELS, DataSourceRelsHandler.createUriForAudioRels(dataSourceId))
                    .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_METADATA_RELS, DataSourceRelsHandler.createUriForMetadataRels(dataSourceId)) ;
            
            if (!isAggregated) { 
                serenityLinkBuilder.addOtherLink(ResourceTypeEnum.CONFIG_MOTION,
                                                 dataSource,
                                                 dataSourceId, 
                                                 Optional.of(device.getId()),
                                                 SerenityRelationEnum.MELDAVIK_REL_CONFIG_MOTION, 
                                                 ConfigMotionHandler.createUriForConfigMotion(dataSourceId));
            }
        } else {
            serenityLinkBuilder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_VIDEO_RELS, DataSourceRelsHandler.createUriForVideoRels(dataSourceId));
        }
        
        // The member stays empty for local sources, which keeps both the member link and the
        // member embed out of their output.
        Optional<MemberInfo> member;
        if (isAggregated) {
            member = memberCache.getMemberBySystemId(systemId);
            if (!member.isPresent()) {
                // A missing member is only logged; the resource is still built, without a member
                // link.
                LOG.warn("Could not find member for system ID {}", systemId); 
            }
            member.ifPresent( m -> serenityLinkBuilder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_MEMBER, MembersHandler.buildMemberLink(m)));
        } else {
            member = Optional.empty();
        }

        // Don't build data interfaces if the source is disabled or not authorized.
        if (isEnabled && auth.isPermissible(ResourceTypeEnum.DATA_INTERFACE, CrudOperationEnum.READ)) {
            // Interfaces from the adapter come first. The MJPEG interface, when added, is appended
            // after them.
            dataInterfaces.addAll(dataInterfaceAdapter.buildDataInterfaces(dataSource));

            // Add the MJPEG over HTTP Pull video Data Interface
            final boolean thisIsVxPro = productInfo.getProductType() == ProductInformation.ProductType.VXPRO;
            // The MJPEG pull interface is offered only for video sources on VXPRO or VXCORE
            // products. The flag passed along tells the helper whether the product is VXPRO.
            if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO &&
                    (thisIsVxPro || (productInfo.getProductType() == ProductInformation.ProductType.VXCORE))) {
                dataInterfaces.add(MjpegPullCommon.createDataInterfaceForDatasource(dataSource, thisIsVxPro));
            }

            // Live and recorded are checked separately against this source ID. A disabled source,
            // or a caller without interface read permission, gets both set false in the branch
            // below.
            boolean authorizedForLive = auth.isPermissible(ResourceTypeEnum.MEDIA_LIVE, dataSourceId, CrudOperationEnum.READ);
            boolean authorizedForPlayback = auth.isPermissible(ResourceTypeEnum.MEDIA_PLAYBACK, dataSourceId, CrudOperationEnum.READ);

            builder
                .live(authorizedForLive)
                .recorded(authorizedForPlayback);
        } else {
            builder
                .live(false)
                .recorded(false);
        }

        // The stored name wins. Without it, the device name, or else the host's string form, is
        // followed by " - " and the stream type's string form. For example, a nameless video
        // source on a device named "Lobby" gets "Lobby - " plus the video type's text.
        String datasourceName = dataSource.getName()
            .orElse(device.getName().orElse(device.getHost().toString()) + " - " + dataSource.getStreamType());

        builder
            .name(datasourceName)
            .number(dataSource.getNumber().orElse(null))
            .capturing(capturing)
            .enabled(isEnabled)
            .state(dataSource.getState())
            .recording(recording)
            .retentionLimit(dataSource.getRetentionLimit())
            .manualRecording(recording && manualRecordingManager
                    .map(mr -> mr.isDataSourceManuallyRecording(dataSourceId))
                    .orElse(false))
            .id(dataSourceId)
            .encoding(dataSource.getMimeType().orElse(null))
            .endpoint(dataSource.getEndpoint().orElse(null))
            .ip(device.getIp())
            .systemId(systemId)
            .lastModified(dataSource.getLastModified())
            .addLinks(serenityLinkBuilder.build())
            .addLimits("name", LimitString.builder().fieldName("name").build())
            .addLimits("number", LimitInteger.builder().fieldName("number").build());

        // The index is set only when the record has a positional index.
        dataSource.getPositionalIndex().ifPresent(builder::index);

        // Embeds are skipped when this resource is itself being embedded, so an embedded data
        // source carries no nested embeds.
        if (!embedding) {
            preEmbedRelsIfNeeded(device, dataSource, member, builder);
        }

        // The 5.0 test must come before the 5.3 test, because every version below 5.0 is also
        // below 5.3. Swapping them would skip the legacy conversion for pre-5.0 clients.
        if (RequestContext.isVersionLessThan(SerenityVersion.V5_0)) {
            // don't send WSS data interfaces if the client is using an API older than 5.0
            dataInterfaces.stream().filter(d -> d.getProtocol() != StreamProtocolEnum.RTSP_RTP_WSS)
                .map(DataInterfaceV49::buildCompatible)
                .forEach(builder::addDataInterfaces);
        } else if (RequestContext.isVersionLessThan(SerenityVersion.V5_3)) {
            // don't send WSS data interfaces if the client is using an API older than 5.3
            dataInterfaces.stream().filter(d -> d.getProtocol() != StreamProtocolEnum.RTSP_RTP_WSS)
                    .forEach(builder::addDataInterfaces);
        } else {
            // Clients at 5.3 or later receive every collected interface unchanged.
            builder.addDataInterfaces(dataInterfaces);
        }

        return builder.build();
    }

    /**
     * Edit permission on this source is evaluated once and reused for every embedded relation
     * entry.
     */
    private void preEmbedRelsIfNeeded(DeviceInfo device, DataSourceInfo dataSource, Optional<MemberInfo> member, DataSource.Builder builder) {

        boolean editLink = auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, dataSource, dataSource.getId(), CrudOperationEnum.UPDATE);

        if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO) {
            // Relation embeds happen only when the request asks for that relation with linked set
            // to true.
            if (EmbedUtil.isEmbedWithParamRequested(SerenityRelationEnum.MELDAVIK_REL_AUDIO_RELS, "linked", Boolean.TRUE)) {
                LOG.debug("Pre-embedding audio rels");
                // Audio and metadata embeds both start from the same video-side associations;
                // embedLinkedRels keeps only the matching stream type.
                embedLinkedRels(builder, dataSource, dataSource.getAssociatedToVideo(), DataSourceAssociationInfo.Field.VIDEO, SerenityRelationEnum.MELDAVIK_REL_AUDIO_RELS, editLink);
            }
            if (EmbedUtil.isEmbedWithParamRequested(SerenityRelationEnum.MELDAVIK_REL_METADATA_RELS, "linked", Boolean.TRUE)) {
                LOG.debug("Pre-embedding metadata rels");
                embedLinkedRels(builder, dataSource, dataSource.getAssociatedToVideo(), DataSourceAssociationInfo.Field.VIDEO, SerenityRelationEnum.MELDAVIK_REL_METADATA_RELS, editLink);
            }

        } else {
            // For non-video sources the associations are those where this source is the target.
            // Field TARGET makes the video side the far end.
            if (EmbedUtil.isEmbedWithParamRequested(SerenityRelationEnum.MELDAVIK_REL_VIDEO_RELS, "linked", Boolean.TRUE)) {
                LOG.debug("Pre-embedding video rels");
                embedLinkedRels(builder, dataSource, dataSource.getAssociatedToNonVideo(), DataSourceAssociationInfo.Field.TARGET, SerenityRelationEnum.MELDAVIK_REL_VIDEO_RELS, editLink);
            }
        }
        // The device is embedded through the owned DeviceTranslator, and nothing is added when it
        // yields no device.
        if (EmbedUtil.isSimpleEmbedRequested(SerenityRelationEnum.MELDAVIK_REL_DEVICE)) {
            deviceTranslator
                .translateForEmbed(device)
                .ifPresent(dev -> builder.addEmbedded(SerenityRelationEnum.MELDAVIK_REL_DEVICE, dev));
        }

        // Only aggregated sources whose member was found can have a member embedded.
        if (member.isPresent() && EmbedUtil.isSimpleEmbedRequested(SerenityRelationEnum.MELDAVIK_REL_MEMBER)) {
            builder.addEmbedded(SerenityRelationEnum.MELDAVIK_REL_MEMBER, MembersHandler.translate(member.get(), auth));
        }
    }

    /**
     * The relation collection is embedded even when it ends up empty, so a requested embed always
     * appears.
     */
    private void embedLinkedRels(DataSource.Builder builder,
                                 DataSourceInfo dataSource,
                                 Collection<DataSourceAssociationInfo> dataSourceAssociations,
                                 DataSourceAssociationInfo.Field nearField,
                                 SerenityRelationEnum rel,
                                 boolean editLink) {
        ResourceRels.Builder rels = ResourceRels.builder();
        dataSourceAssociations.forEach( dsa -> {
            // The near field says which side of the association is this source; the other side
            // becomes the relation's target.
            DataSourceInfo target = nearField == DataSourceAssociationInfo.Field.VIDEO ? dsa.getTarget() : dsa.getVideo();
            // Because && binds tighter than ||, audio relations keep only audio targets and
            // metadata relations keep only metadata targets. Video relations have no type filter.
            if (rel == SerenityRelationEnum.MELDAVIK_REL_AUDIO_RELS &&  target.getStreamType() != DataSourceTypeEnum.AUDIO ||
                    rel == SerenityRelationEnum.MELDAVIK_REL_METADATA_RELS && target.getStreamType() != DataSourceTypeEnum.METADATA) {
                return;
            }
            // Targets the caller may not read are skipped without error. The check is made on the
            // target and its parent device ID.
            if (auth.isPermissible(ResourceTypeEnum.DATA_SOURCE, target, target.getId(), target.getParent().getId(), CrudOperationEnum.READ)) {
                // Every embedded entry is marked linked, and its edit link follows this source's
                // own UPDATE permission.
                rels.addResourceRels(buildRel(dataSource.getId(), target.getId(), true, editLink));
            }
        });
        builder.addEmbedded(rel, rels.build());
    }

    /**
     * Only fields present in the patch are applied. An explicit empty value clears the name or
     * number, re-enables the source (defaults to TRUE), or sets the retention limit to 0.
     */
    public static void patchDataSource(DataSource.Patch patch, DataSourceInfo ds) {
        patch.getName().ifSet(v -> ds.setName(v.orElse(null)));
        patch.getNumber().ifSet(v -> ds.setNumber(v.orElse(null)));
        patch.isEnabled().ifSet(v -> ds.setEnabled(v.orElse(Boolean.TRUE)));
        patch.getRetentionLimit().ifSet(v -> ds.setRetentionLimit(v.orElse(0)));
    }

    /**
     * The resource link points at the far data source. The self and edit links both use the
     * near/far relation URI, and the system ID comes from the no-argument provider, not from
     * either data source.
     */
    public static ResourceRel buildRel(String nearSideOfRel, String farSideOfRel, boolean linked, boolean editLink) {
        ResourceRel.Builder builder = ResourceRel.builder();
        builder.linked(linked)
                .systemId(SystemIdProvider.getSystemId())
                .resourceRef(new ResourceRef(farSideOfRel, ResourceTypeEnum.DATA_SOURCE))
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_RESOURCE, DataSourcesHandler.createUriForDataSourceById(farSideOfRel))
                .addLinks(SerenityRelationEnum.SELF, DataSourceRelsHandler.createUriForResourceRel(nearSideOfRel, farSideOfRel));
        // The edit link is added only when the caller may update the near source.
        if (editLink) {
            builder.addLinks(SerenityRelationEnum.EDIT, DataSourceRelsHandler.createUriForResourceRel(nearSideOfRel, farSideOfRel));
        }
        return builder.build();
    }

}
