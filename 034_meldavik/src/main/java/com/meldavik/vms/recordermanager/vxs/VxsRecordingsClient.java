package com.meldavik.vms.recordermanager.vxs;

import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.Recording;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unscheduled recordings of one VxS, through its serenity API: the "recordings" collection
 * under the VxS system resource, one member per recording id, filtered by data source with the
 * data_source_id query parameter. A VxS that does not offer the collection answers not found, which
 * this client reports as "no such recording" (empty, false or the 404 status).
 */
public class VxsRecordingsClient {

    private static final Logger LOG = LoggerFactory.getLogger(VxsRecordingsClient.class);

    private static final String RECORDINGS_PATH = "recordings";
    private static final String DATA_SOURCE_ID_PARAM = "data_source_id";

    private final VxStorageClient vxStorageClient;

    public VxsRecordingsClient(VxStorageClient vxStorageClient) {
        this.vxStorageClient = vxStorageClient;
    }

    private URI recordingsUri() {
        return UriBuilder.fromUri(vxStorageClient.getRelFromSystem(SerenityRelationEnum.SELF)).path(RECORDINGS_PATH).build();
    }

    private URI recordingUri(String id) {
        return UriBuilder.fromUri(recordingsUri()).path(id).build();
    }

    public Optional<Recording> getRecording(String id) {
        try {
            return Optional.of(vxStorageClient.getResourceFromUri(Recording.class, recordingUri(id), Collections.emptyMap()));
        } catch (Exception ex) {
            LOG.debug("Recording {} not found on VxS", id, ex);
            return Optional.empty();
        }
    }

    /**
     * @return whether the VxS accepted the recording (a 2xx answer)
     */
    public boolean createRecording(Recording recording) {
        try (SerenityResponse response = vxStorageClient.postResourceToUri(recordingsUri(), recording)) {
            return Response.Status.Family.familyOf(response.getResponseCode()) == Response.Status.Family.SUCCESSFUL;
        } catch (Exception ex) {
            LOG.warn("Failed to create recording {} on VxS", recording.getId(), ex);
            return false;
        }
    }

    /**
     * @return the HTTP status the VxS answered
     */
    public int deleteRecording(String id) {
        try (SerenityResponse response = vxStorageClient.deleteResourceWithUri(recordingUri(id))) {
            return response.getResponseCode();
        }
    }

    public List<Recording> getRecordings(Optional<String> dataSourceIdFilter) {
        Map<String, Object> queryParams = new HashMap<>();
        dataSourceIdFilter.ifPresent(id -> queryParams.put(DATA_SOURCE_ID_PARAM, id));
        try {
            return vxStorageClient.getResources(recordingsUri(), queryParams).stream()
                    .filter(Recording.class::isInstance)
                    .map(Recording.class::cast)
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            LOG.warn("Could not read recordings from VxS", ex);
            return Collections.emptyList();
        }
    }
}
