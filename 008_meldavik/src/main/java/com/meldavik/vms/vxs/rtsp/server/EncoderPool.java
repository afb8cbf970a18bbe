/*
 * Tracks how many sessions each probed encoder type carries and hands out encoders in two steps.
 * reserveEncoder books track slots on the first type with spare capacity and keeps the reservation
 * in a cache that drops it one minute after it was written. claimEncoder creates one VideoEncoder
 * per SETUP against that reservation and records it as claimed, so cache expiry no longer frees
 * its slots. returnEncoder closes the encoders and frees the slots. The slot counts live in
 * EncoderInfoAndCount objects shared by every reservation on that type, and the pool's public
 * operations are synchronized on the pool.
 */
package com.meldavik.vms.vxs.rtsp.server;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.meldavik.stargate.media.rtsp.server.Preconditions;
import com.meldavik.stargate.media.transcode.VideoEncoder;
import com.meldavik.stargate.media.transcode.VideoEncoder.EncoderInfo;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.ParallelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A manager of available encoders. The basic usage is
 * <ul>
 * <li>{@link #reserveEncoder(int)}</li>
 * <li>{@link #claimEncoder(String, double, double)} with the reservation ID</li>
 * <li>{@link #returnEncoder(String)}</li>
 * </ul>
 */
@Component
public class EncoderPool {
    private static final Logger LOG = LoggerFactory.getLogger(EncoderPool.class);

    /**
     * A "reserved" encoder. This will use the desired number of encoders, even if the encoder does not have resolution
     * information yet.
     */
    public static class ReservedEncoder {
        private final EncoderInfo encoderInfo;
        private final String id;
        private final EncoderInfoAndCount encoderCount;

        /**
         * Upper bound on claims, and the amount given back to the shared count on release.
         */
        private int numberOfTracks;
        private List<VideoEncoder> claimedEncoders = new ArrayList<>();
        private boolean released = false;

        /**
         * Slots are booked at construction, before any encoder exists, so capacity is held for the
         * whole reservation.
         */
        private ReservedEncoder(EncoderInfoAndCount encoderCount, int tracks) {
            this.numberOfTracks = tracks;
            encoderInfo = encoderCount.encoderInfo;
            this.encoderCount = encoderCount;
            encoderCount.increment(tracks);
            id = UUID.randomUUID().toString();
        }

        public EncoderInfo getEncoderInfo() {
            return encoderInfo;
        }

        public String getId() {
            return id;
        }

        /**
         * The released flag makes a second call do nothing, so stop, expiry and returnEncoder
         * cannot decrement twice. Close failures are suppressed and logged, so the count is still
         * decremented.
         */
        private void release() {
            if (!released) {
                Suppressor.start()
                        .doSuppressedForEach(claimedEncoders, enc -> enc.close())
                        .suppress(LOG::warn);
                encoderCount.decrement(numberOfTracks);
                released = true;
            }
        }

        /**
         * With 2 tracks reserved, a third claim fails as a bad request, as does any claim after
         * release.
         */
        private VideoEncoder claim(double frameRate, double mbps) {
            Preconditions.checkBadRequest(!released, "Reservation has expired");
            Preconditions.checkBadRequest(claimedEncoders.size() < numberOfTracks, "More SETUP than expected");
            VideoEncoder encoder =  new VideoEncoder(encoderInfo, frameRate, mbps);
            claimedEncoders.add(encoder);
            return encoder;
        }
    }

    /**
     * Per-type running total of booked tracks. Changes synchronize on the counter itself.
     */
    private class EncoderInfoAndCount {
        final EncoderInfo encoderInfo;
        int count = 0;

        EncoderInfoAndCount(EncoderInfo info) {
            this.encoderInfo = info;
        }

        synchronized void increment(int integer) {
            count += integer;
            LOG.info("Count on {} incremented by {} to {}", encoderInfo.getName(), integer, count);
        }

        synchronized void decrement(int integer) {
            count -= integer;
            LOG.info("Count on {} decremented by {} to {}", encoderInfo.getName(), integer, count);
        }
    }

    /**
     * Empty until the asynchronous probe in start finishes. Until then reserveEncoder finds no
     * type and throws IllegalStateException.
     */
    private List<EncoderInfoAndCount> activeEncoderCounts = Collections.emptyList();
    /**
     * The entry is written once in reserveEncoder and never rewritten, so every SETUP must be
     * claimed within a minute of reserving. Guava runs the expiry listener during later cache
     * operations, not on a timer.
     */
    private Cache<String, ReservedEncoder> reservedEncoders = CacheBuilder.newBuilder()
        .expireAfterWrite(1, TimeUnit.MINUTES)
        .removalListener(this::expire)
        .build();
    private Map<String, ReservedEncoder> claimedEncoders = new ConcurrentHashMap<>();

    @Activate
    public void start() {
        // Probing runs off the activation thread, and the list is then replaced as a whole.
        ParallelUtil.doAsynchronous(() -> {
            List<EncoderInfo> encoderSupport = VideoEncoder.probeEncoderSupport();
            activeEncoderCounts = encoderSupport.stream()
                .map(encoderInfo -> new EncoderInfoAndCount(encoderInfo))
                .collect(Collectors.toList());
        });
        CommandHandlerUtil.registerHandlers(this);
    }

    @Deactivate
    public void stop() {
        // Releases only claimed reservations; unclaimed ones still in the cache are left alone.
        claimedEncoders.values().forEach(ReservedEncoder::release);
    }

    /**
     * The cache calls this on expiry and on explicit invalidation. Claimed reservations are
     * skipped so an active stream keeps its slots.
     */
    private synchronized void expire(RemovalNotification<String, ReservedEncoder> entry) {
        if (!claimedEncoders.containsKey(entry.getKey())) {
            entry.getValue().release();
        }
    }

    public synchronized ReservedEncoder reserveEncoder(int tracks) {
        Preconditions.checkServerError(tracks > 0, "Invalid count");
        for (EncoderInfoAndCount enc : activeEncoderCounts) {
            // First fit in probe order. A type with maximum 4 and count 3 cannot take 2 tracks
            // (3+2 > 4), so the next type is tried.
            if (enc.count + tracks <= enc.encoderInfo.getMaximumSupportedSessions()) {
                ReservedEncoder reservedEncoder = new ReservedEncoder(enc, tracks);
                reservedEncoders.put(reservedEncoder.getId(), reservedEncoder);
                return reservedEncoder;
            }
        }
        throw new IllegalStateException("This is actually not posible, since we always have MPEG4 encoders");
    }

    public synchronized VideoEncoder claimEncoder(String reservationId, double frameRate, double mbps) {
        ReservedEncoder info = reservedEncoders.getIfPresent(reservationId);
        Preconditions.checkBadRequest(info != null, "Reserved encoder is no longer available: " + reservationId);
        // putIfAbsent keeps the first entry when further SETUPs arrive for the same reservation.
        claimedEncoders.putIfAbsent(reservationId, info);
        return info.claim(frameRate, mbps);
    }

    public synchronized void returnEncoder(String reservationId) {
        // Invalidating first means the listener still sees the id as claimed and skips release, so
        // a claimed reservation is released once, below. An unclaimed one is released by the
        // listener, and remove finds nothing.
        reservedEncoders.invalidate(reservationId);
        Optional.ofNullable(claimedEncoders.remove(reservationId))
            .ifPresent(ReservedEncoder::release);
    }

    @Command(description = "Encoder Pool Stats")
    public synchronized void encs(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder().title("Encoder Pool Stats")
            .columns("Name", "Max", "Used")
            .shellPrintWriter(printWriter)
            .build();
        // Prints each type's maximum sessions next to its current booked count.
        activeEncoderCounts.forEach(e -> table.addRow(e.encoderInfo.getName(), e.encoderInfo.getMaximumSupportedSessions(), e.count));
        table.print();
    }
}
