package com.meldavik.vms.server.exports;

import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.serenity.types.ExportStream;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.io.InputStream;
import java.util.Optional;

/**
 * The binding is optional; the server may run with no implementation of this interface.
 */
@Cardinality(optional = true)
public interface RemoteExportAccess {

    /**
     * Returns the data for the given export, or empty if it is not retrievable.
     */
    Optional<InputStream> getExportData(ExportInfo ex);

    /**
     * Deletes the export data. Returns true if the data was deleted.
     */
    boolean deleteExportData(ExportInfo ex);

    /**
     * Renames the export. Returns true if the rename succeeded.
     */
    boolean renameExport(ExportInfo ex, String withName);

    /**
     * The stream of the export from the core that holds it.
     */
    Optional<ExportStream> getExportStream(ExportInfo ex) throws Exception;

    /**
     * Starts preparing the export for streaming on the core that holds it.
     */
    boolean prepareExportStream(ExportInfo ex);

    /**
     * Stops preparing the export for streaming on the core that holds it.
     */
    boolean haltExportStreamPreparation(ExportInfo ex);
}
