package com.meldavik.vms.server.exports;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.exports.viewmodel.ExportClipViewModel;
import com.meldavik.vms.exports.viewmodel.ExportFinalizationException;
import com.meldavik.vms.exports.viewmodel.ExportNetworkStorageException;
import com.meldavik.vms.exports.viewmodel.ExportSignatureException;
import com.meldavik.vms.exports.viewmodel.ExportViewModel;
import com.meldavik.vms.serenity.types.ExportFormatEnum;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.serenity.types.ExportStatusReasonEnum;
import com.meldavik.vms.vxs.db.types.ExportInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The export as the ExportCreator of a server sees it: status and progress go to the stored export
 * through the ExportUpdater, the finished data to the export directory through the ExportWriter.
 */
public class ExportViewImpl implements ExportViewModel {

    private static final Logger LOG = LoggerFactory.getLogger(ExportViewImpl.class);

    private final ExportInfo export;
    private final ImmutableList<ExportClipViewModel> clips;
    private final byte[] cert;
    private final PrivateKey pkey;
    private final boolean networkStorageEnabled;
    private final ExportWriter writer;
    private final ExportUpdater updater;
    private double percent;
    private int secondsRemaining;

    public ExportViewImpl(ExportInfo export,
                          List<ClipsViewImpl> clips,
                          byte[] cert,
                          PrivateKey pkey,
                          boolean networkStorageEnabled,
                          ExportWriter writer,
                          ExportUpdater updater) {
        this.export = export;
        this.clips = ImmutableList.copyOf(clips);
        this.cert = cert;
        this.pkey = pkey;
        this.networkStorageEnabled = networkStorageEnabled;
        this.writer = writer;
        this.updater = updater;
    }

    @Override
    public ImmutableList<ExportClipViewModel> getClips() {
        return clips;
    }

    @Override
    public String getId() {
        return export.getId();
    }

    @Override
    public Optional<String> getName() {
        return export.getName();
    }

    @Override
    public void setStatus(ExportStatusEnum status) {
        setStatusAndReason(status, null);
    }

    @Override
    public void setStatusAndReason(ExportStatusEnum status, ExportStatusReasonEnum reason) {
        updater.update(status, reason);
    }

    @Override
    public void setFormat(ExportFormatEnum format) {
        // The format of a server export is fixed; nothing to change.
    }

    @Override
    public double getPercentage() {
        return percent;
    }

    @Override
    public void setProgress(double percent, int secondsRemaining) {
        this.percent = percent;
        this.secondsRemaining = secondsRemaining;
        updater.updateProgress(percent, secondsRemaining);
    }

    @Override
    public Optional<Integer> getEstimatedSecondsRemaining() {
        return Optional.of(secondsRemaining);
    }

    @Override
    public void releaseAndReset() {
        setStatus(ExportStatusEnum.PENDING);
    }

    @Override
    public void releaseAndReset(ExportStatusReasonEnum reason) {
        setStatusAndReason(ExportStatusEnum.PENDING, reason);
    }

    @Override
    public Optional<PrivateKey> getPrivateKey() {
        return Optional.ofNullable(pkey);
    }

    @Override
    public Optional<byte[]> getCertificate() {
        return Optional.ofNullable(cert);
    }

    @Override
    public Optional<byte[]> getPassword() throws ExportSignatureException {
        return export.getPassword().map(pass -> pass.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isNetworkStorageEnabled() {
        return networkStorageEnabled;
    }

    @Override
    public void setBinaryData(InputStream exportInputStream, long approximateSize)
            throws ExportFinalizationException, ExportNetworkStorageException, IOException {
        LOG.info("Export {} writing", export.getName().orElse(export.getId()));
        writer.write(exportInputStream, approximateSize);
        // SUCCESSFUL only once the writer has stored the whole export.
        setStatusAndReason(ExportStatusEnum.SUCCESSFUL, null);
        LOG.info("Export {} complete", export.getName().orElse(export.getId()));
    }
}
