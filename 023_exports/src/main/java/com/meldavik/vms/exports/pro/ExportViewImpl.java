/*
 * Presents a stored export record as the export view model. It holds the clip views, the signing
 * key and certificate, the network-storage flag and the last reported progress. Status changes are
 * written to the record and then passed to the StatusUpdater given at construction. The finished
 * export stream goes to the Writer callback, and the export is marked successful only once that
 * write returns without throwing.
 */
package com.meldavik.vms.exports.pro;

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

public class ExportViewImpl implements ExportViewModel {

    private final static Logger LOG = LoggerFactory.getLogger(ExportViewImpl.class);
    
    /**
     * Consumes the finished export stream; any exception it throws propagates out of setBinaryData
     * before the status is changed.
     */
    interface Writer {
        
        void write(final InputStream inputStream, long bytesToWrite) throws IOException, ExportFinalizationException, ExportNetworkStorageException;
    };

    /**
     * Notified after the export record has been updated; the reason may be null.
     */
    interface StatusUpdater {
        void update(ExportStatusEnum status, ExportStatusReasonEnum reason);
    };

    private ImmutableList<ExportClipViewModel> clips;
    private ExportInfo export;
    private double percent;
    private int secondsRemaining;
    private Writer binConsumer;
    private StatusUpdater statusNotifier;
    private PrivateKey pkey;
    private byte[] cert;
    private boolean networkStorageEnabled;

    public ExportViewImpl(ExportInfo export,
                          List<ClipsViewImpl> clips,
                          byte[] cert,
                          PrivateKey pkey,
                          boolean networkStorageEnabled,
                          int rtspPort,
                          Writer binConsumer,
                          StatusUpdater statusNotifier) {
        this.export = export;
        this.cert = cert;
        this.pkey = pkey;
        this.networkStorageEnabled = networkStorageEnabled;
        this.binConsumer = binConsumer;
        this.statusNotifier = statusNotifier;
        // Copied, so later changes to the caller's list do not alter getClips; Guava's copyOf
        // throws on null elements.
        this.clips = ImmutableList.copyOf(clips);
    }

    @Override
    public ImmutableList<ExportClipViewModel> getClips() {
        return this.clips;
    }

    @Override
    public String getId() {
        return this.export.getId();
    }

    @Override
    public Optional<String> getName() {
        return this.export.getName();
    }

    @Override
    public void setStatus(ExportStatusEnum status) {
        // Passes a null reason, so the record and the notifier both receive null as the reason.
        setStatusAndReason(status, null);
    }

    @Override
    public void setStatusAndReason(ExportStatusEnum status, ExportStatusReasonEnum reason) {
        // The record is updated before the notifier runs, so a listener reading the record sees
        // the new status.
        this.export.setStatus(status).setReason(reason);
        statusNotifier.update(status, reason);
    }

    @Override
    public void setFormat(ExportFormatEnum format) {
        // Not supported; the format is left unchanged
        return;
    }

    @Override
    public double getPercentage() {
        return this.percent;
    }

    @Override
    public void setProgress(double percent, int secondsRemaining) {
        this.percent = percent;
        this.secondsRemaining = secondsRemaining;
    }

    @Override
    public Optional<Integer> getEstimatedSecondsRemaining() {
        // secondsRemaining is a primitive int boxed here, so the Optional is always present and
        // holds 0 until setProgress is first called.
        return Optional.ofNullable(this.secondsRemaining);
    }

    @Override
    public void releaseAndReset() {
        // Puts the export back to PENDING with a null reason; nothing else is released or cleared
        // here, including progress.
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
        // Empty when the record has no password; otherwise the password is encoded as UTF-8 bytes.
        return this.export.getPassword().map(pass -> pass.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isNetworkStorageEnabled() {
        return networkStorageEnabled;
    }

    @Override
    public void setBinaryData(InputStream exportInputStream, long approximateSize) throws ExportFinalizationException, ExportNetworkStorageException, IOException {
        LOG.info("Export {} writing", export.getName().orElse(export.getId()));
        // approximateSize is passed on as the byte count to write; if the write throws, the status
        // stays as it was.
        binConsumer.write(exportInputStream, approximateSize);

        setStatusAndReason(ExportStatusEnum.SUCCESSFUL, null);
        LOG.info("Export {} complete", export.getName().orElse(export.getId()));
    }
}
