/*
 * Holds the data storage, data source id and time range for one clip download, together with a try
 * counter, and maps that counter to a delay before the next download attempt. The counter starts
 * at zero and changes only through setNumberOfTries, so the caller drives the retry sequence and
 * reads the delay for the current count.
 */
package com.meldavik.vms.framestore.gapfill;

import com.google.common.collect.Range;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import org.joda.time.DateTime;

public class ClipDownloadRetryHelper {

    private static final int[] fib = {1, 2, 3, 5, 8};
    private DataStorageInfo dataStorage;
    private Range<DateTime> timeRange;
    private int numberOfTries = 0;
    private String dataSourceId;

    public ClipDownloadRetryHelper(DataStorageInfo dataStorage, String dataSourceId, Range<DateTime> timeRange) {
        this.dataStorage = dataStorage;
        this.dataSourceId = dataSourceId;
        this.timeRange = timeRange;
    }

    /**
     * Returns the delay after which another download should be attempted,
     * taken from a Fibonacci sequence indexed by the number of tries.
     */
    public int getDelayBeforeNextTry() {
        // The count must stay between 0 and 4: 0 gives 1, 3 gives 5 and 4 gives 8, while any other
        // value throws ArrayIndexOutOfBoundsException.
        int delayBeforeNextTry = fib[numberOfTries];
        return delayBeforeNextTry;
    }

    public void setNumberOfTries(int numberOfTries) {
        this.numberOfTries = numberOfTries;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public DataStorageInfo getDataStorage() {
        return dataStorage;
    }


    public Range<DateTime> getTimeRange() {
        return timeRange;
    }

    public int getNumberOfTries() {
        return numberOfTries;
    }

}
