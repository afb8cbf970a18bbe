package com.meldavik.cia.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.meldavik.vms.common.datamodel.serenity.DataStorageTypeEnum;
import com.meldavik.vms.common.datamodel.serenity.DeviceStateEnum;
import com.meldavik.vms.common.internalApi.datamodel.InternalDataInterfaceV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalDataSourceV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalDataStorageV1;
import com.sun.jersey.api.uri.UriTemplate;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal data sources request delegate.
 */
public class DataSourcesDelegate {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourcesDelegate.class);

    /**
     * Expands to a path with the data source id as its single segment, e.g. "ds1" gives
     * "/internal/datasources/ds1/v1".
     */
    private static final UriTemplate INTERNAL_DATASOURCE_PATH_TEMPLATE;

    private static final UriTemplate INTERNAL_DATASOURCE_DATASTORAGES_PATH_TEMPLATE;

    static {
        INTERNAL_DATASOURCE_PATH_TEMPLATE = new UriTemplate("/internal/datasources/{data_source_id}/v1");
        INTERNAL_DATASOURCE_DATASTORAGES_PATH_TEMPLATE = new UriTemplate("/internal/datasources/{data_source_id}/dataStorages/v1");
    }

    private final CiaClient ciaClient;

    /**
     * Constructs a new data sources delegate.
     *
     * @param ciaClient the CIA client to be used by the delegate
     */
    DataSourcesDelegate(CiaClient ciaClient) {
        this.ciaClient = Preconditions.checkNotNull(ciaClient);
    }

    /**
     * Absent comes from the client; callers must not treat it as "offline". An empty or null id
     * fails with IllegalArgumentException before any request.
     */
    public Optional<InternalDataSourceV1> getDataSource(String dataSourceId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataSourceId));
        LOG.trace("CoreGateway Getting data source [{}]", dataSourceId);
        String uriPath = INTERNAL_DATASOURCE_PATH_TEMPLATE.createURI(dataSourceId);
        return ciaClient.get(uriPath, Collections.emptyMap(), new TypeReference< InternalDataSourceV1 >() {});
    }

    /**
     * Three outcomes: true when the source is ONLINE, false for any other state (null state
     * included), absent when the source could not be fetched.
     */
    public Optional<Boolean> isDataSourceOnline(String dataSourceId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataSourceId));
        Optional<InternalDataSourceV1> dataSourceOptional = getDataSource(dataSourceId);
        if (dataSourceOptional.isPresent()) {
            return Optional.of(DeviceStateEnum.ONLINE == dataSourceOptional.get().getDeviceStateEnum());
        }

        return Optional.absent();
    }

    /**
     * Each inner list of the source's RTSP interfaces belongs to one storage, and the same
     * position across lists is taken as the same stream. Returns absent only when the source
     * itself is absent; a present but empty list means no match or no online alternate.
     */
    public Optional< ImmutableList< InternalDataInterfaceV1 > > getAlternateStreamingInterfaces(String dataSourceId, URI originalStreamingUri) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataSourceId));
        Preconditions.checkNotNull(originalStreamingUri);
        LOG.trace("CoreGateway looking for alternative streming URIs to [{}] for data source [{}]", originalStreamingUri, dataSourceId);

        InternalDataSourceV1 dataSource = getDataSource(dataSourceId).orNull();
        if (dataSource != null) {
            List< InternalDataInterfaceV1 > alternateStreamingInterfaces = Lists.newArrayList();
            List<List<InternalDataInterfaceV1> >rtspDataInterfaces = dataSource.getRtspDataInterfaces();
            String originalUriStr = originalStreamingUri.toString();

            // find the index of the list of DataInterfaces that matches the original streaming URI and then the ordinal
            // position of the original streaming URI URI in that list
            List< InternalDataInterfaceV1 > matchingPerStorageSubList = null;
            // -1 means "not found yet" and also ends the outer loop, so only the first list
            // holding the endpoint is used even if it repeats elsewhere.
            int matchingPerStorageOrdinal = -1;
            Iterator< List< InternalDataInterfaceV1 > > perSourceIter = rtspDataInterfaces.iterator();
            while (matchingPerStorageOrdinal == -1 && perSourceIter.hasNext()) {
                List< InternalDataInterfaceV1 > perStorageSubList = perSourceIter.next();
                Iterator< InternalDataInterfaceV1 > dataIfaceIter = perStorageSubList.iterator();

                // The index counts positions in the current list only and restarts at 0 for every
                // list.
                for (int i = 0; dataIfaceIter.hasNext(); ++i) {
                    InternalDataInterfaceV1 dataInterface = dataIfaceIter.next();
                    // The match is on the exact string form of the URI, so a difference in case,
                    // port or trailing slash finds nothing.
                    if (originalUriStr.equals(dataInterface.getEndpoint())) {
                        matchingPerStorageOrdinal = i;
                        LOG.debug("Found original streaming URI at per-storage ordinal [{}]", matchingPerStorageOrdinal);
                        break;
                    }
                }

                if (matchingPerStorageOrdinal != -1) {
                    matchingPerStorageSubList = perStorageSubList;
                }
            }

            if (matchingPerStorageSubList != null) {
                // we have a list of InternalDataInterfaceV1, one for each storage device, and we found the list that
                // has the original streaming interface as well as the ordinal value for the position in this list. Now
                // we need to go through each list of InternalDataInterfaceV1 and get the element at the index of the
                // original streaming interface. As long as the list isn't the same as the one that has the original
                // streaming interface and the streaming interface isn't the original streaming interface, they are
                // considered alternate streaming interfaces and can be returned
                for (List< InternalDataInterfaceV1 > perStorageSubList : rtspDataInterfaces) {
                    // Identity, not equals: a different list with equal contents still counts as
                    // an alternate source.
                    if(perStorageSubList != matchingPerStorageSubList) {
                        // Lists may differ in length; e.g. ordinal 2 with a list of size 2 has no
                        // element at that position and is skipped rather than throwing.
                        if (matchingPerStorageOrdinal < perStorageSubList.size()) {
                            InternalDataInterfaceV1 alternateDataInterface = perStorageSubList.get(matchingPerStorageOrdinal);
                            String alternateEndpoint = alternateDataInterface.getEndpoint();
                            // no need to check if alternateEndpoint is original. It's from a different list so can't be the same

                            if (alternateDataInterface.getState() == DeviceStateEnum.ONLINE) {
                                LOG.debug("Found potential alternate streaming URI [{}]", alternateEndpoint);
                                alternateStreamingInterfaces.add(alternateDataInterface);
                            } else {
                                LOG.debug("Skipping offline alternate streaming URI [{}]", alternateEndpoint);
                            }
                        } else {
                            LOG.warn("Skipping per-storage DataInterface list that is smaller than matching ordinal value of [{}].", matchingPerStorageOrdinal);
                        }
                    }
                }
            } else {
                LOG.warn("The original streaming URI [{}] was NOT found in the collection of DataInterfaces", originalUriStr);
            }

            return Optional.of(ImmutableList.copyOf(alternateStreamingInterfaces));
        }

        return Optional.absent();
    }

    public Optional< ImmutableList< InternalDataStorageV1 > > getDataStorages(String dataSourceId) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataSourceId));
        LOG.trace("CoreGateway [GET]ing data storages for data source [{}]", dataSourceId);
        // An empty map sends no "type" filter, so storages of every type are requested.
        return getDataStorages(dataSourceId, Collections.emptyMap());
    }

    public Optional< ImmutableList< InternalDataStorageV1 > > getDataStorages(String dataSourceId, DataStorageTypeEnum dataStorageType) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataSourceId));
        Preconditions.checkNotNull(dataStorageType);
        LOG.trace("CoreGateway [GET]ing data storages of type [{}] for data source [{}]", dataStorageType, dataSourceId);

        Map< String, String > queryParams = Maps.newHashMap();
        // The enum's toString() is sent as the query value, so renaming a constant or overriding
        // toString changes the request.
        queryParams.put("type", dataStorageType.toString());
        return getDataStorages(dataSourceId, queryParams);
    }

    /**
     * All public overloads end here, so the path and response type are set in one place.
     */
    private Optional<ImmutableList<InternalDataStorageV1>> getDataStorages(String dataSourceId, Map<String, String> queryParams) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(dataSourceId));
        Preconditions.checkNotNull(queryParams);
        String uriPath = INTERNAL_DATASOURCE_DATASTORAGES_PATH_TEMPLATE.createURI(dataSourceId);
        Optional< ImmutableList< InternalDataStorageV1 > > dataStoragesOpt =
                ciaClient.get(uriPath, queryParams, new TypeReference< ImmutableList< InternalDataStorageV1 > >() {});
        return dataStoragesOpt;
    }

}
