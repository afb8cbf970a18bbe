package com.meldavik.vms.exports.viewmodel;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.serenity.types.ExportFormatEnum;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.Optional;

/**
 * The export as the ExportCreator sees it: its clips, its signing and encryption material, and
 * the places it reports status, progress and the finished data to.
 */
public interface ExportViewModel {

    ImmutableList<ExportClipViewModel> getClips();

    String getId();

    Optional<String> getName();

    void setStatus(ExportStatusEnum status);

    void setStatusAndReason(ExportStatusEnum status, ExportStatusReasonEnum reason);

    void setFormat(ExportFormatEnum format);

    double getPercentage();

    void setProgress(double percent, int secondsRemaining);

    Optional<Integer> getEstimatedSecondsRemaining();

    void releaseAndReset();

    void releaseAndReset(ExportStatusReasonEnum reason);

    Optional<PrivateKey> getPrivateKey();

    Optional<byte[]> getCertificate();

    Optional<byte[]> getPassword() throws ExportSignatureException;

    boolean isNetworkStorageEnabled();

    void setBinaryData(InputStream exportInputStream, long approximateSize)
            throws ExportFinalizationException, ExportNetworkStorageException, IOException;
}
