/*
 * Declares the operations on exports: creating an export, reading, renaming and deleting its data,
 * preparing, fetching or halting a stream of it, and validating the export directory and reloading
 * or reading the export configuration.
 */
package com.meldavik.vms.exports.api;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.serenity.types.ExportStream;
import com.meldavik.vms.serenity.types.NetworkStorageInfo;
import com.meldavik.vms.vxs.db.types.ExportConfigInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

@Cardinality(optional = true)
public interface ExportsManager {
    void createNewExport(ExportInfo export);
    /**
     * Declared to throw IOException, so callers must handle a failed read in addition to an empty
     * result.
     */
    Optional<InputStream> getExportData(ExportInfo export) throws IOException;
    boolean renameExport(ExportInfo export, String newExportName);
    boolean deleteExportData(ExportInfo export);
    void refreshConfig();
    /**
     * Empty when the export directory (or the alternate path, when given) passes validation;
     * otherwise the reason it failed.
     */
    Optional<ExportStatusReasonEnum> validateExportDirectory(Optional<NetworkStorageInfo> alternatePath);
    /**
     * Declared to throw Exception, so every caller must catch or propagate any checked exception.
     */
    Optional<ExportStream> getExportStream(ExportInfo export) throws Exception;
    boolean prepareExportStream(ExportInfo export);
    boolean haltExportStreamPreparation(ExportInfo export);
    ExportConfigInfo getExportConfig();
}
