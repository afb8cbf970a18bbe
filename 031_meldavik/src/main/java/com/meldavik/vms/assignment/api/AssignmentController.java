package com.meldavik.vms.assignment.api;

import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Interface that defines the looks of a recording assignment manager
 */
public interface AssignmentController {

    /**
     * @return A list of recorders that are accepting data and/or event recordings
     */
    public List<DataStorageInfo> getManagedRecorders();

    /**
     * @return A list of data sources that are managed by this assignment controller
     */
    public default List<DataSourceInfo> getManagedDataSources(){
        // Each call rebuilds the list from getManagedSources(), so it is a snapshot that later
        // changes to the managed sources do not affect.
        return getManagedSources().stream().map(ManagedDataSource::getDataSource).collect(Collectors.toList());
    }

    /**
     * The streams recorded of a data source with {@code interfaceCount} data interfaces, given the
     * recorder's stream source settings: the first stream on the left, a second one (or empty) on
     * the right. A data source with a single interface records it as the primary stream; BOTH
     * records the primary and the secondary stream; a second setting naming the stream already
     * recorded adds nothing.
     */
    public default Pair<Optional<StreamSourceEnum>, Optional<StreamSourceEnum>> getStreamSourcesToRecord(
            StreamSourceEnum streamSource, Optional<StreamSourceEnum> streamSource2, int interfaceCount) {
        if (interfaceCount <= 1 || streamSource == null) {
            return Pair.of(Optional.of(StreamSourceEnum.PRIMARY), Optional.empty());
        }
        if (streamSource == StreamSourceEnum.BOTH) {
            return Pair.of(Optional.of(StreamSourceEnum.PRIMARY), Optional.of(StreamSourceEnum.SECONDARY));
        }
        return Pair.of(Optional.of(streamSource),
                streamSource2.filter(s -> s != streamSource && s != StreamSourceEnum.BOTH));
    }

    /**
     * @return The managed sources of this assignment controller
     */
    public Collection<ManagedDataSource> getManagedSources();

    /**
     * @return true if the datasource id is found in the managed sources
     */
    public default boolean isDataSourceManaged(String dataSourceId){
        // A null dataSourceId throws NullPointerException when the method reference is bound, even
        // if no sources are managed. An empty source collection returns false.
        return getManagedDataSources().stream().map(DataSourceInfo::getId).anyMatch(dataSourceId::equals);
    }

    /**
     * Invalidates the cache entries that are not already being refreshed and reloads
     * the cache entriies
     */
    public void invalidateAssignmentCache();

    /**
     * Waits for the assignment in process to end
     * 
     * @param time
     * @param timeUnit
     * @throws InterruptedException
     * @throws TimeoutException
     */
    public void waitForSync(int time, TimeUnit timeUnit) throws InterruptedException, TimeoutException;

    /**
     * Invalidates the assignment cache, then waits for the assignment in process to end.
     */
    public default void invalidateAndWaitForSync(int time, TimeUnit timeUnit) throws InterruptedException, TimeoutException{
        // Invalidating first matters: waiting alone would only cover a sync already running and
        // would not wait for the reload this call asks for.
        invalidateAssignmentCache();
        waitForSync(time, timeUnit);
    }

    /**
     * Assigns a device, optionally to the given recorder and data source.
     */
    public AssignmentResponse assignDevice(String deviceId, Optional<String> recorderId, Optional<String> dataSourceId);

    /**
     * This is the bitrate (kbps) for adhoc assignment
     * @return
     */
    public int getAssignedBitrate();

    /**
     * @return count of the number of data sources assigned
     */
    public int getCountOfAssignedDataSources();


    /**
     * @return TRUE if acting as failover monitor for the cluster
     */
    boolean isActingFailoverMonitor();

}
