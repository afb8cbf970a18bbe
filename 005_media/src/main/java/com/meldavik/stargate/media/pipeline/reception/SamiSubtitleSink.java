package com.meldavik.stargate.media.pipeline.reception;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.util.DateTimeUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given a sequence of timestamped buffers writes a SAMI subtitle file showing
 * the data source name and number and the time of each buffer.
 */
public class SamiSubtitleSink implements Sink {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SamiSubtitleSink.class);
    /**
     * The header string used to initialize the destination, loaded from the resources folder.
     */
    private static String subtitleHeaderString;

    static {
        InputStream is = SamiSubtitleSink.class.getClassLoader().getResourceAsStream("resources/samiSubtitlesHeader.txt");
        try {
            subtitleHeaderString = IOUtils.toString(is);
        } catch (IOException e) {
            LOG.warn("SubtitleSink auto-generated catch caught:", e);
        }
    }

    /**
     * The destination path of this subtitle file.
     */
    private Path destination;
    /**
     * The time in ms that we have already processed.
     */
    private long durationSoFar = 0;
    /**
     * The active time of this line of subtitles.
     */
    private DateTime endTime;
    /**
     * The time in ms of the first buffer written.
     */
    private long initialTime = 0;
    /**
     * True after stop, until the next buffer sets a new initialTime.
     */
    private boolean restartPending = false;
    /**
     * The last time written.
     */
    private long lastTime = 0;
    /**
     * True if initialized.
     */
    private boolean initialized = false;
    /**
     * The buffered writer.
     */
    private BufferedWriter writer;
    /**
     * The previous subtitle written.
     * Since we need to start indicating time in ms when a subtitle starts, we have to wait until we have a pair to write.
     * The convention we follow is from the start of the preceding line to the start of the next line.
     */
    private Optional<String> previousSubtitle = Optional.absent();
    /**
     * Data source name (e.g. the camera name). Can be optional.
     */
    private Optional<String> dataSourceName = Optional.absent();
    /**
     * Data source number (e.g. the camera number). Can be optional.
     */
    private Optional<Integer> dataSourceNumber = Optional.absent();

    /**
     * Constructor.
     *
     * @param subPath - the path to write the subtitle file to, without the ".smi" extension.
     * @throws IOException - if could not create file at subPath
     */
    public SamiSubtitleSink(Path subPath) throws IOException {
        Preconditions.checkNotNull(subPath);
        destination = Files.createFile(Paths.get(subPath + ".smi"));
        writer = Files.newBufferedWriter(destination, Charset.forName(StandardCharsets.UTF_8.name()));
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = Optional.fromNullable(dataSourceName);
    }

    public void setDataSourceNumber(Integer dataSourceNumber) {
        this.dataSourceNumber = Optional.fromNullable(dataSourceNumber);
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        if (!initialized) {
            if (!buf.getIsCleanPoint().get()) {
                // initialize on a key frame!
                LOG.info("Cant initialize subtitle on p-frame");
                return false;
            }
            // The header is written only once, when the first clean point arrives; buffers before
            // it are refused and produce no subtitle.
            writeToFile(subtitleHeaderString.concat("\r\n"));
            initialTime = buf.getTimeReferenceOpt().get().getMillis();
            initialized = true;
        }
        if (restartPending) {
            initialTime = buf.getTimeReferenceOpt().get().getMillis();
            restartPending = false;
        }
        endTime = buf.getTimeReferenceOpt().get();
        // Milliseconds since the first buffer, plus the last timecode from before a stop, so a
        // restarted sink keeps counting upward; e.g. durationSoFar 5000 and a buffer 200 ms after
        // the first gives 5200.
        long timecode = (endTime.getMillis() - initialTime) + durationSoFar;

        // Each subtitle is held back until the next buffer arrives and written only then, so a
        // line runs from its own start to the start of the following one.
        if (previousSubtitle.isPresent()) {
            writeToFile(previousSubtitle.get());
            previousSubtitle = Optional.absent();
        }

        String timestamp = endTime.toString("MM/dd/yyyy HH:mm:ss")
                .concat(" ")
                .concat(DateTimeUtil.getGMTOffset(endTime));
        
        // Missing name or number is skipped; with both absent the result is empty, and emptyToNull
        // then drops it so the line shows only the timestamp.
        String cameraNameAndNumber = Joiner.on(':').skipNulls().join(dataSourceName.orNull(), dataSourceNumber.orNull());
        String subtitle = Joiner.on("  ").skipNulls().join(Strings.emptyToNull(cameraNameAndNumber), timestamp);
        
        // Holds the SYNC line for the next write or for stop.
        previousSubtitle = Optional.of(String.format("<SYNC Start=%s><P Class=ENUSCC>%s\r\n", timecode, subtitle));
        lastTime = timecode;
        return true;
    }


    /**
     * Write failures are only logged, so the file can be incomplete while writeBuffer still
     * returns true.
     */
    private void writeToFile(String text) {
        Preconditions.checkNotNull(text);
        try {
            writer.append(text);
        } catch (IOException e) {
            LOG.warn("Caught exception whilst writing to subtitle file", e);
        }
    }

    /**
     * Writes the held last line and the closing tags and flushes; the file is not closed here,
     * close() must still be called.
     */
    @Override
    public void stop() {
        LOG.info("Stopping!");
        if (previousSubtitle.isPresent()) {
            writeToFile(previousSubtitle.get());
        }
        writeToFile("\r\n</BODY>\r\n</SAMI>");
        try {
            writer.flush();
        } catch (IOException e) {
            LOG.warn("Caught exception while flushing subtitle file", e);
        }
        // Later timecodes continue from the last one written instead of starting at 0 again.
        durationSoFar = lastTime;
        restartPending = true;
    }

    /**
     * Closes the underlying file writer.
     */
    public void close() {
        try {
            writer.close();
        } catch (IOException e) {
            LOG.warn("Caught exception while closing subtitle file", e);
        }
    }

    /**
     * Getter.
     *
     * @return the destination file path.
     */
    public Path getDestination() {
        return destination;
    }
}
