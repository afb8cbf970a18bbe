package com.meldavik.camera.driver.http.jpeg;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.VideoFrame;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.threading.AdvancedLock;
import com.meldavik.vms.util.threading.LoopingThreadService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeConfig;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads one long-lived multipart HTTP response and passes each image/jpeg part to the receiver as
 * a frame.
 */
public class JpegMimeStreamProvider implements JpegProvider {

    private static final Logger LOG = LoggerFactory.getLogger(JpegMimeStreamProvider.class);

    private final URI uri;
    private final Client client;
    private final Credentials creds;
    private final AdvancedLock lock;
    private final Timer healthyTimer;

    private VideoReceiver receiver;
    private JpegStreamProcessor streamProcessor;

    public JpegMimeStreamProvider(Client client, URI uri, Credentials creds) {
        this.creds = creds;
        this.lock = new AdvancedLock();
        this.uri = Objects.requireNonNull(uri);
        this.client = Objects.requireNonNull(client);
        // Unhealthy when no JPEG part has arrived for 4 seconds; the stream start and each frame
        // reset the timer.
        this.healthyTimer = Timer.createStarted(4, TimeUnit.SECONDS);
    }

    @Override
    public synchronized boolean isHealthy() {
        // Healthy needs all three: a processor exists, its thread is running, and the last frame
        // is under 4 s old.
        return streamProcessor != null && streamProcessor.isRunning() && !healthyTimer.hasExpired();
    }

    @Override
    public synchronized void start() {
        // Repeated start calls do nothing while a processor exists; after stop, the next start
        // makes a fresh processor with a new connection.
        if (streamProcessor == null) {
            streamProcessor = new JpegStreamProcessor();
            streamProcessor.startAsync();
        }
    }

    @Override
    public synchronized void stop() {
        if (streamProcessor != null) {
            streamProcessor.stopAsync();
            // Clears the field right away while shutdown continues asynchronously, so start may
            // run a new processor beside the old one as it winds down.
            streamProcessor = null;
        }
    }

    @Override
    public void setVideoReceiver(VideoReceiver receiver) {
        // The same lock guards the receiver here and in Handler.body, so a frame is never
        // delivered to a receiver that is being swapped.
        try (Resource resource = lock.tryLock(10, TimeUnit.SECONDS)) {
            this.receiver = receiver;
        }
    }

    private class JpegStreamProcessor extends LoopingThreadService {

        private Response response;
        private InputStream inputStream;

        private final MimeStreamParser parser;

        {
            // A value of -1 turns off the header count, line length and header length limits,
            // because camera streams can carry headers beyond the defaults.
            parser = new MimeStreamParser(MimeConfig.custom().setMaxHeaderCount(-1).setMaxLineLen(-1).setMaxHeaderLen(-1).build());
            // Recurse mode makes the parser descend into nested message parts instead of treating
            // them as opaque bodies.
            parser.setRecurse();
        }

        public JpegStreamProcessor() {
            parser.setContentHandler(new Handler());
        }

        @Override
        protected void startUp() throws Exception {
            super.startUp();
            try {
                Invocation.Builder builder = client.target(uri).request();
                HttpClientUtil.addAuthentication(builder, Optional.ofNullable(creds));

                response = builder.get();

                // On a non-OK status, inputStream stays null, so the first parse call then fails
                // and ends the service.
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                    inputStream = response.readEntity(InputStream.class);
                    healthyTimer.reset();
                }
            } catch (Exception e) {
                LOG.warn("Unable to pull JPEG images from '{}', reason: {}", uri, e.getMessage(), e);
                // Rethrown so the service fails to start instead of looping with no stream.
                throw e;
            }
        }

        @Override
        protected void runOneIteration() throws Exception {
            // This parse() call will block while streaming data
            parser.parse(inputStream);
        }

        @Override
        protected void shutDown() throws Exception {
            super.shutDown();
            // Stopping the parser and closing the response unblocks the parse call that is waiting
            // on the stream.
            parser.stop();

            response.close();
            response = null;
            inputStream = null;
        }
    }

    private class Handler implements ContentHandler {
        /**
         * Invoked when a message starts.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         */
        @Override
        public void startMessage() throws MimeException {
            LOG.debug("Parsing MIME message started");
        }

        /**
         * Invoked when a message ends.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         */
        @Override
        public void endMessage() throws MimeException {
            LOG.debug("Finished parsing MIME message");
        }

        /**
         * Invoked when a body part starts within a multi-part entity.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         */
        @Override
        public void startBodyPart() throws MimeException {
        }

        /**
         * Invoked when a body part ends within a multi-part entity.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         */
        @Override
        public void endBodyPart() throws MimeException {
        }

        /**
         * Invoked when a message/body part header starts.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         */
        @Override
        public void startHeader() throws MimeException {
            LOG.debug("Started parsing MIME message headers");
        }

        /**
         * Invoked for each message/body part header fields.
         *
         * @param field name/value pair representing the parsed header line.
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         */
        @Override
        public void field(Field field) throws MimeException {
        }

        /**
         * Invoked when a message/body part header ends.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         */
        @Override
        public void endHeader() throws MimeException {
            LOG.debug("Finished parsing MIME message headers");
        }

        /**
         * Invoked once per body part, representing the lines before the first boundary.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         * @throws IOException   on I/O errors reading the input stream.
         */
        @Override
        public void preamble(InputStream is) throws MimeException, IOException {
        }

        /**
         * Invoked once per body part, representing the lines after the final boundary.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         * @throws IOException   on I/O errors reading the input stream.
         */
        @Override
        public void epilogue(InputStream is) throws MimeException, IOException {
        }

        /**
         * Invoked when a multi-part entity starts.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         */
        @Override
        public void startMultipart(BodyDescriptor bd) throws MimeException {
        }

        /**
         * Invoked when a multi-part entity ends.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         */
        @Override
        public void endMultipart() throws MimeException {
        }

        /**
         * Invoked once per body part, representing the body part's contents.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         * @throws IOException   on I/O errors reading the input stream.
         */
        @Override
        public void body(BodyDescriptor bd, InputStream is) throws MimeException, IOException {
            LOG.debug("Processing MIME message body media-type ={}, type={}, length={}", bd.getMediaType(), bd.getMimeType(), bd.getContentLength());

            String mimeType = bd.getMimeType();
            if (mimeType != null && mimeType.equalsIgnoreCase("image/jpeg")) {
                LOG.debug("Detected jpeg image, processing...");
                long contentLength = bd.getContentLength();
                // Frames need a Content-Length header; a part without one (-1) makes the parser
                // throw here.
                if (contentLength < 0) {
                    throw new IllegalArgumentException("Size must be equal or greater than zero: " + contentLength);
                }
                // The bound keeps the read from running into the next part. A short read means the
                // stream ended mid-frame.
                byte[] bytes = IOUtils.toByteArray(new BoundedInputStream(is, contentLength));
                if (bytes.length != contentLength) {
                    throw new IOException("Unexpected read size. current: " + bytes.length + ", expected: " + contentLength);
                }

                // The timer is reset before delivery, so a receiver that throws does not make the
                // stream look unhealthy.
                healthyTimer.reset();

                try (Resource resource = lock.tryLock(10, TimeUnit.SECONDS)) {
                    Optional.ofNullable(receiver).ifPresent(receiver ->
                            receiver.newDataFrame(
                                    VideoFrame.builder()
                                            .dateTime(DateTime.now(DateTimeZone.UTC))
                                            .data(ByteBuffer.wrap(bytes))
                                            .build()));
                } catch (Exception e) {
                    // A receiver failure is logged and swallowed so that parsing goes on with the
                    // next part.
                    LOG.warn("Caught exception while notifying application of new JPEG frame, msg={}", e.getMessage(), e);
                }
            }
        }

        /**
         * Invoked once per body part, representing the body parts contents as a stream.
         *
         * @throws MimeException on violations of the MIME protocol as specific as this parser instance.
         * @throws IOException   on I/O errors reading the input stream.
         */
        @Override
        public void raw(InputStream is) throws MimeException, IOException {

        }
    }
}
