/*
 * Reports which cameras assigned to this machine's recorder cannot currently record. Inside a
 * read-only data store block, it finds the data storage flagged LOCAL, loads the device
 * assignments that point at it, and maps each one to its camera. It keeps the cameras that
 * VolumeManager says are not ready to record and returns their ids as a JSON list.
 */
package com.meldavik.vms.internal.handler;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wsapi endpoint that returns the ids of the cameras assigned to the local
 * recorder which are not ready to record.
 *
 */
@Path(FailoverCheckHandler.PATH)
@Component
public class FailoverCheckHandler implements RestSingleton {

    public static final String PATH = "/internal/failover/check";
    private static final Logger LOG = LoggerFactory.getLogger(FailoverCheckHandler.class);
    private DataStore dataStore;
    private VolumeManager volumeManager;
    private ProductInformation productInformation;

    @Inject
    protected void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }


    @Inject
    protected void setVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }


    @Inject
    protected void setProductInformation(ProductInformation productInformation) {
        this.productInformation = productInformation;
    }


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response check() {
        // The try-with-resources closes the read-only block on every exit path, including when a
        // query throws.
        try (Resource r = dataStore.beginReadOnlyBlock()) {

            //figure out which recorder we are: cameras are assigned to its data storage
            Optional<DataStorageInfo> localRecorder = dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true));

            // If no LOCAL data storage exists, get() throws NoSuchElementException and the request
            // fails instead of returning a list. For example, with three assigned cameras of which
            // only "cam2" is not ready, the result is ["cam2"].
            List<String> failedCameras = dataStore.readAll(DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.DATA_STORAGE.isEqualTo(localRecorder.get()))
                .stream()
                .map(DeviceAssignmentInfo::getCamera)
                .filter(this::needsFailover)
                .map(DeviceInfo::getId)
                .collect(Collectors.toList());

            LOG.info("Servicing a failover check.  Returning {} failed devices", failedCameras.size());
            // An empty JSON array means every assigned camera is ready to record; it does not mean
            // there was an error.
            return Response.ok(failedCameras).build();
        }
    }


    /**
     * A camera needs failover exactly when readyToRecord returns false for its id.
     */
    private boolean needsFailover(DeviceInfo cdi) {
        return !volumeManager.readyToRecord(cdi.getId());
    }

}
