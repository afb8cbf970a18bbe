/*
 * Serves the retention date as JSON: the earliest file start time among files that are not limited
 * to P-frames or indexed frames.
 */
package com.meldavik.vms.internal.handler;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.FileInfo;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/internal/storage/status")
@Component
public class StorageStatus implements RestSingleton {

    private static final Logger LOG = LoggerFactory.getLogger(StorageStatus.class);
    private DataStore datastore;

    @Inject
    public void bindDataStore(DataStore dataStore) {
        datastore = dataStore;
    }

    @GET
    @Path("retention")
    @Produces(MediaType.APPLICATION_JSON)
    public DateTime getRetention() throws DataStoreException {
        LOG.info("Retention date requested");
        // For example, suppose one file starts at 10:00 with both flags false and another starts
        // at 09:00 with P_FRAMES_ONLY true. The result is then 10:00. When no row matches, the
        // current time is returned.
        return datastore.select(FileInfo.Field.START_TIME.min(DateTime.class),
                Query.and(FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                        FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false))).orElse(DateTime.now());
    }
}
