package com.meldavik.camera.driver.http.jpeg;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.VideoFrame;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.threading.AdvancedLock;
import com.meldavik.vms.util.threading.LoopingThreadService;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies a series of JPEG images by fetching an image from a given HTTP endpoint at a predefined interval.
 *
 */
public class JpegPollProvider implements JpegProvider {
    private static final Logger LOG = LoggerFactory.getLogger(JpegPollProvider.class);

    private final Client client;
    private final AdvancedLock lock;
    private final Credentials creds;
    private volatile Timer healthyTimer;
    private volatile URI uri;
    private volatile long fetchInterval;

    private VideoReceiver receiver;
    private PollingService pollingService;

    /**
     * Constructs a new {@code JpegPollProvider}.
     *
     * @param client      The HTTP {@code Client} used to fetch the JPEG image
     * @param uri         The URI
     * @param credentials The credentials to use when connecting to the URI
     * @param framerate   The desired framerate (frames / sec) to return images
     */
    public JpegPollProvider(Client client, URI uri, Credentials credentials, float framerate) {
        this.creds = credentials;
        this.lock = new AdvancedLock();
        this.uri = Objects.requireNonNull(uri);
        this.client = Objects.requireNonNull(client);
        // 1000 / framerate is float division, so 30 fps gives 33.33, rounded to 33 ms. A framerate
        // of 0 gives Infinity, which rounds to Long.MAX_VALUE.
        this.fetchInterval = Math.round((1000 / framerate));
        // The timer allows two missed intervals, e.g. 66 ms at 30 fps. It is resized by update.
        this.healthyTimer = Timer.createStarted((int) (fetchInterval * 2), TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean isHealthy() {
        // Depends only on recent OK responses, not on whether polling was started.
        return !healthyTimer.hasExpired();
    }

    @Override
    public synchronized void start() {
        if (pollingService == null) {
            pollingService = new PollingService();
            pollingService.startAsync();
        }
    }

    @Override
    public synchronized void stop() {
        if (pollingService != null) {
            pollingService.stopAsync();
            pollingService = null;
        }
    }

    @Override
    public void update(URI uri, float framerate) {
        this.uri = Objects.requireNonNull(uri);
        // The new interval takes effect at the next sleep; an interval already in progress is not
        // cut short.
        this.fetchInterval = Math.round((1000 / framerate));
        this.healthyTimer = Timer.createStarted((int) (fetchInterval * 2), TimeUnit.MILLISECONDS);
    }

    @Override
    public void setVideoReceiver(VideoReceiver receiver) {
        try (Resource resource = lock.tryLock(10, TimeUnit.SECONDS)) {
            this.receiver = receiver;
        }
    }

    private class PollingService extends LoopingThreadService {

        @Override
        protected void runOneIteration() throws Exception {
            Invocation.Builder builder = client.target(uri).request();
            HttpClientUtil.addAuthentication(builder, Optional.ofNullable(creds));

            Response response = builder.get();
            // The response is closed on every path, including the early return after a bad status.
            try (Resource close = response::close) {
                if (response.getStatus() == Response.Status.OK.getStatusCode()) {
                    // Any OK status counts as healthy, even when the body is empty and no frame is
                    // sent.
                    healthyTimer.reset();

                    // read bytes from the response
                    byte[] bytes = response.readEntity(byte[].class);
                    if (bytes.length > 0) {
                        try (Resource resource = lock.tryLock(10, TimeUnit.SECONDS)) {
                            Optional.ofNullable(receiver).ifPresent(vr ->
                                    vr.newDataFrame(VideoFrame.builder()
                                            .dateTime(DateTime.now(DateTimeZone.UTC))
                                            .data(ByteBuffer.wrap(bytes))
                                            .build()));
                        }
                    }
                } else {
                    LOG.info("Received bad response from JPEG source {}", response.getStatus());
                    // Waits 5 s after a non-OK status instead of the frame interval, to slow
                    // retries.
                    TimeUnit.SECONDS.sleep(5);
                    return;
                }
            }

            // we defer the sleeping until after we got a valid response from the JPEG source
            // we treat the specified interval as "time between image requests" not "interval between
            // image requests plus time to transfer and process the request"
            TimeUnit.MILLISECONDS.sleep(fetchInterval);
        }
    }
}
