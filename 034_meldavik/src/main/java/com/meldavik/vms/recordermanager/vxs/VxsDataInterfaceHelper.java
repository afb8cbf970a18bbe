package com.meldavik.vms.recordermanager.vxs;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.StreamFormatEnum;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the stream interfaces stored for a data source assignment equal to those the VxS offers
 * for the data source when the VxS proxies the streams. The VxS lists one interface per protocol
 * and delivery; the core stores one per data encoding, holding its unicast and multicast RTSP and
 * its WebSocket endpoints. The stored interfaces are replaced only when the endpoints differ.
 * Called inside the caller's transaction.
 */
public class VxsDataInterfaceHelper {

    private static final Logger LOG = LoggerFactory.getLogger(VxsDataInterfaceHelper.class);

    private final DataStore datastore;

    public VxsDataInterfaceHelper(DataStore datastore) {
        this.datastore = datastore;
    }

    public void syncDataInterfacesWithCore(DataSource vxsDataSource, DataSourceInfo dataSource,
            DataSourceAssignmentInfo dataSourceAssignment) {
        Map<String, List<DataInterface>> byEncoding = new LinkedHashMap<>();
        for (DataInterface dataInterface : vxsDataSource.getDataInterfaces()) {
            byEncoding.computeIfAbsent(dataInterface.getDataEncodingId().orElse(""), k -> new ArrayList<>()).add(dataInterface);
        }

        List<DataInterfaceInfo> wanted = new ArrayList<>();
        int number = 0;
        for (Map.Entry<String, List<DataInterface>> entry : byEncoding.entrySet()) {
            List<DataInterface> interfaces = entry.getValue();
            URI unicast = endpoint(interfaces, StreamProtocolEnum.RTSP_RTP, false);
            URI multicast = endpoint(interfaces, StreamProtocolEnum.RTSP_RTP, true);
            URI websocket = endpoint(interfaces, StreamProtocolEnum.RTSP_RTP_WSS, false);
            if (unicast == null && multicast == null && websocket == null) {
                continue;
            }
            DataInterface first = interfaces.get(0);
            wanted.add(DataInterfaceInfo.builder()
                    .parent(dataSource)
                    .storageAssignment(dataSourceAssignment)
                    .number(number++)
                    .dataEncodingId(entry.getKey().isEmpty() ? null : entry.getKey())
                    .transcoded(first.isTranscoded().orElse(false))
                    .bitRate(first.getBitrate().orElse(0))
                    .frameRate(first.getFramerate().orElse(null))
                    .codec(first.getFormat().orElse(StreamFormatEnum.__INVALID))
                    .frameWidth(first.getXResolution().orElse(null))
                    .frameHeight(first.getYResolution().orElse(null))
                    .unicastUri(unicast)
                    .multicastUri(multicast)
                    .websocketStreamingUri(websocket)
                    .build());
        }

        if (sameEndpoints(dataSourceAssignment.getInterfaces(), wanted)) {
            return;
        }

        LOG.debug("Updating stream interfaces of data source {} from its VxS", dataSource.getId());
        dataSourceAssignment.getInterfaces().forEach(datastore::remove);
        dataSourceAssignment.clearInterfaces();
        for (DataInterfaceInfo dataInterface : wanted) {
            datastore.insert(dataInterface);
            dataSourceAssignment.addInterfaces(dataInterface);
        }
    }

    private static URI endpoint(List<DataInterface> interfaces, StreamProtocolEnum protocol, boolean multicast) {
        return interfaces.stream()
                .filter(i -> i.getProtocol() == protocol && Boolean.valueOf(multicast).equals(i.isMulticast()))
                .map(i -> i.getLinkUri(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT)
                        .orElse(Optional.ofNullable(i.getEndpoint()).map(URI::create).orElse(null)))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private static boolean sameEndpoints(Iterable<DataInterfaceInfo> stored, List<DataInterfaceInfo> wanted) {
        List<List<Object>> storedKeys = new ArrayList<>();
        stored.forEach(i -> storedKeys.add(key(i)));
        List<List<Object>> wantedKeys = new ArrayList<>();
        wanted.forEach(i -> wantedKeys.add(key(i)));
        return storedKeys.size() == wantedKeys.size() && storedKeys.containsAll(wantedKeys);
    }

    private static List<Object> key(DataInterfaceInfo dataInterface) {
        List<Object> key = new ArrayList<>();
        key.add(dataInterface.getDataEncodingId().orElse(null));
        key.add(dataInterface.getUnicastUri().orElse(null));
        key.add(dataInterface.getMulticastUri().orElse(null));
        key.add(dataInterface.getWebsocketStreamingUri().orElse(null));
        return key;
    }
}
