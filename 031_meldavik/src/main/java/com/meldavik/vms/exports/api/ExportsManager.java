package com.meldavik.vms.exports.api;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

/**
 * Optional binding, so an implementation may be absent at runtime.
 */
@Cardinality(optional = true)
public interface ExportsManager {
    void createNewExport(ExportInfo export);
    /**
     * Empty when no data is available for the export.
     */
    Optional<InputStream> getExportData(ExportInfo export) throws IOException;
    boolean renameExport(ExportInfo export, String newExportName);
    boolean deleteExportData(ExportInfo export);
    void refreshConfig();
    /**
     * Empty when the export directory passes validation; otherwise the reason it failed.
     */
    Optional<ExportStatusReasonEnum> validateExportDirectory();
}
