package com.meldavik.vms.serenity.translator;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.analyticsessions.AnalyticSessionsHandler;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.AnalyticSession;
import com.meldavik.vms.serenity.types.NewAnalyticSession;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AnalyticSessionTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticSessionTranslator.class);

    private final Authorization auth;
    private final ProductInformation prodInfo;

    /**
     * Constructor.
     * @param auth The authorization component to check permissions with
     */
    @Inject
    public AnalyticSessionTranslator(Authorization auth, ProductInformation prodInfo) {
        super(ResourceTypeEnum.ANALYTIC_SESSION);
        this.auth = auth;
        this.prodInfo = prodInfo;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    /**
     * Translate an internal AnalyticSessionInfo object to AnalyticSession for serialization.
     * @param obj The POJO from the datastore
     */
    public AnalyticSession translate(AnalyticSessionInfo obj) {
        LOG.debug("Translating from db to pojo: {}", obj);
        AnalyticSession session = AnalyticSession.builder()
            .id(obj.getId())
            .dataEncodingId(obj.getDataEncodingId().orElse(null))
            .source(obj.getSource().orElse(null))
            // Always uses the local system ID.
            .systemId(SystemIdProvider.getSystemId())
            .lastModified(obj.getLastModified())
            .addLinks(buildLinks(obj))
            .build();
        return session;
    }

    private Map<SerenityRelationEnum, URI> buildLinks(AnalyticSessionInfo obj) {
        // The analytic device id is passed as the parent id, so links for this session are built
        // relative to its device.
        LinkBuilder links = new LinkBuilder(obj,
                obj.getId(),
                Optional.of(obj.getAnalyticDevice().getId()));
        // One URI serves self, edit and delete, since all three operations address the same
        // single-session resource.
        URI singleUri = AnalyticSessionsHandler.createUriForSingleSession(obj.getId());
        links.addOwnLink(SerenityRelationEnum.SELF, singleUri)
            .addOwnLink(SerenityRelationEnum.EDIT, singleUri)
            .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, singleUri)
            .addOtherLink(ResourceTypeEnum.DEVICE,
                obj.getAnalyticDevice(),
                obj.getAnalyticDevice().getId(), Optional.empty(),
                SerenityRelationEnum.MELDAVIK_REL_DEVICE,
                AnalyticSessionsHandler.createDeviceUri(obj))
            .addCollectionLink(ResourceTypeEnum.ANALYTIC_BEHAVIOR,
                SerenityRelationEnum.MELDAVIK_REL_ANALYTIC_BEHAVIORS,
                AnalyticSessionsHandler.createBehaviorsUri(obj));

        // The data source link is added only when the session has one; a session without a data
        // source gets no such link. The data source's own parent id is passed as its parent.
        obj.getDataSource().ifPresent(d ->
                links.addOtherLink(ResourceTypeEnum.DATA_SOURCE, d,
                        d.getId(), Optional.of(d.getParent().getId()),
                        SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCE,
                        AnalyticSessionsHandler.createDataSourceUri(d)));
        return links.build();
    }

    /**
     * Translate an externally given NewAnalyticSession into internal representation.
     * @param obj The POJO from the API
     * @param dataSource DataSource for the session, if any
     * @param analyticDevice DeviceInfo of the analytic device
     * @return The internal session object
     */
    public AnalyticSessionInfo translate(NewAnalyticSession obj, Optional<DataSourceInfo> dataSource, DeviceInfo analyticDevice) {
        // When the caller gives no id, a random UUID string becomes the id. The UUID is generated
        // even when an id is present, because orElse evaluates its argument eagerly.
        AnalyticSessionInfo.Builder builder = AnalyticSessionInfo.builder()
                .id(obj.getId().orElse(UUID.randomUUID().toString()))
                .dataEncodingId(obj.getDataEncodingId().orElse(null))
                .source(obj.getSource().orElse(null))
                .dataSource(dataSource.orElse(null))
                .analyticDevice(analyticDevice);

        // The external data source id is copied only on the VXANALYTICS product type; on any other
        // product it stays unset whatever the request holds.
        if (prodInfo.getProductType() == ProductInformation.ProductType.VXANALYTICS) {
            builder.externalDataSourceId(obj.getDataSourceId());
        }

        AnalyticSessionInfo info = builder.build();
        LOG.debug("Translated {} to {}", obj, info);
        return info;
    }

    /**
     * Update the passed-in info with values from the patch object.
     * @param patch The patch from the user
     * @param info AnalyticSessionInfo to update
     */
    public void patch(AnalyticSession.Patch patch, AnalyticSessionInfo info) {
        // ifSet runs only for keys present in the patch. A present key with an empty value clears
        // the field to null, while an absent key leaves it unchanged.
        patch.getDataEncodingId().ifSet(v -> info.setDataEncodingId(v.orElse(null)));
        // Note: we are not updating datasource or device here
        patch.getSource().ifSet(v -> info.setSource(v.orElse(null)));
        // A changed session is found by the analytic server's next incremental sync.
        info.setLastModified(DateTime.now());
    }

    /**
     * Make a proxy creation object to push to core.
     *
     * @param info Local DB object
     * @param sourceFromCore source URI to send
     * @return The creation object
     */
    public NewAnalyticSession translateForCreation(AnalyticSessionInfo info, URI sourceFromCore) {
        // The source sent is the caller-given URI rather than the stored source. The data source
        // id is null when the session has no data source.
        NewAnalyticSession newSession = NewAnalyticSession.builder()
                .dataEncodingId(info.getDataEncodingId().orElse(null))
                .dataSourceId(info.getDataSource().map(d -> d.getId()).orElse(null))
                .deviceId(info.getAnalyticDevice().getId())
                .id(info.getId())
                .source(sourceFromCore)
                .build();
        return newSession;
    }

    /**
     * Determine the patch to send to core to bring core's remote object in sync with the local one.
     *
     * @param local Local DB representation of the session
     * @param remote Remote object returned from core
     * @param outboundSourceUri The desired source URI to send to core
     * @return Optional patch to update core's copy of the object
     */
    public Optional<AnalyticSession.Patch> translateForPatch(AnalyticSessionInfo local, AnalyticSession remote, URI outboundSourceUri) {
        AnalyticSession.Patch.Builder patchBuilder = AnalyticSession.Patch.builder();

        // Both sides are Optionals, so two empty values count as equal and produce no change.
        if (!local.getDataEncodingId().equals(remote.getDataEncodingId())) {
            patchBuilder.dataEncodingId(local.getDataEncodingId().orElse(null));
        }

        // A remote with no source compares as null, which never equals a non-null outbound URI, so
        // a source is then always patched.
        if (!outboundSourceUri.equals(remote.getSource().orElse(null))) {
            patchBuilder.source(outboundSourceUri);
        }

        AnalyticSession.Patch patch = patchBuilder.build();
        // When nothing differs, empty is returned so the caller can skip the remote update
        // entirely.
        if (patch.getPatchKeys().isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(patch);
    }
}
