package com.meldavik.vms.recorder.api;

import com.google.common.collect.Multimap;
import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.EstimateExportRequest;
import com.meldavik.vms.serenity.types.ExportEstimate;
import com.meldavik.vms.serenity.types.NewExportClip;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

/**
 * Estimates how large an export of recorded clips will be.
 */
@Cardinality(optional = true)
public interface ExportEstimator {

    /**
     * @param clipDataStorage the clips to export, by the data storage that holds them
     */
    ExportEstimate getSize(EstimateExportRequest estimateExportRequest,
                           Multimap<DataStorageInfo, NewExportClip> clipDataStorage);
}
