package com.meldavik.stargate.media.pipeline;

import com.meldavik.stargate.media.StreamInformation;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * The unit that travels through a pipeline: a Netty buffer with the metadata the stages attach to
 * it (time reference, clean point, channel, session id, flags, stream information, one user value)
 * and the diagnostic frames of the stages it went through.
 * <p>
 * {@link #wrap(WrappedBuffer)} gives a second wrapper over the same bytes with its own read and
 * write positions and a copy of the metadata; a wrapper that shares its bytes copies them before
 * handing them out for writing ({@link #getBufferForWrite()}).
 */
public final class WrappedBuffer {

    private ByteBuf buffer;
    private boolean shared;

    private Optional<DateTime> timeReference = Optional.empty();
    private Optional<Boolean> isCleanPoint = Optional.empty();
    private Optional<Object> userData = Optional.empty();
    private Optional<StreamInformation> streamInformation = Optional.empty();
    private byte channel = 0;
    private String id;
    private final Set<Enum<?>> flags = new HashSet<>();

    private Deque<PipelineDiagnosticFrame> diagnostics = new ArrayDeque<>();
    private Optional<WrappedBuffer> linkedChain = Optional.empty();

    private WrappedBuffer(ByteBuf buffer, boolean shared) {
        this.buffer = buffer;
        this.shared = shared;
    }

    /**
     * A new empty buffer able to take the given number of bytes.
     */
    public static WrappedBuffer allocateBuffer(int size) {
        return new WrappedBuffer(Unpooled.buffer(size), false);
    }

    /**
     * Wraps the given bytes without copying them; the readable bytes are those of the buffer.
     */
    public static WrappedBuffer wrap(ByteBuf buf) {
        return new WrappedBuffer(buf, false);
    }

    public static WrappedBuffer wrap(byte[] bytes) {
        return new WrappedBuffer(Unpooled.wrappedBuffer(bytes), false);
    }

    /**
     * Another wrapper over the same bytes, with independent read and write positions and a copy
     * of the metadata (the diagnostics are shared up to this point).
     */
    public static WrappedBuffer wrap(WrappedBuffer other) {
        WrappedBuffer copy = new WrappedBuffer(other.buffer.duplicate(), true);
        copy.copyMetadata(other);
        copy.diagnostics = new ArrayDeque<>(other.diagnostics);
        copy.linkedChain = other.linkedChain;
        other.shared = true;
        return copy;
    }

    /**
     * The bytes to read; reading moves this wrapper's reader index only.
     */
    public ByteBuf getBufferForRead() {
        return buffer;
    }

    /**
     * The bytes to write into. A wrapper sharing its bytes with another first takes a private
     * copy, so the other wrappers never see the change.
     */
    public ByteBuf getBufferForWrite() {
        if (shared) {
            ByteBuf own = buffer.alloc().buffer(buffer.capacity());
            own.setBytes(0, buffer, 0, buffer.capacity());
            own.setIndex(buffer.readerIndex(), buffer.writerIndex());
            buffer = own;
            shared = false;
        }
        return buffer;
    }

    /**
     * Takes over every piece of metadata of the other buffer (not its bytes).
     */
    public void copyMetadata(WrappedBuffer other) {
        this.timeReference = other.timeReference;
        this.isCleanPoint = other.isCleanPoint;
        this.userData = other.userData;
        this.streamInformation = other.streamInformation;
        this.channel = other.channel;
        this.id = other.id;
        this.flags.clear();
        this.flags.addAll(other.flags);
    }

    public Optional<DateTime> getTimeReferenceOpt() {
        return timeReference;
    }

    public void setTimeReference(DateTime timeReference) {
        this.timeReference = Optional.ofNullable(timeReference);
    }

    /**
     * Whether decoding can start at this buffer (a key frame); empty when the producer did not
     * say.
     */
    public Optional<Boolean> getIsCleanPoint() {
        return isCleanPoint;
    }

    public void setIsCleanPoint(Boolean isCleanPoint) {
        this.isCleanPoint = Optional.ofNullable(isCleanPoint);
    }

    /**
     * One value a stage keeps with the buffer for a later stage (a sequence number, a frame
     * action); setting it replaces the earlier value.
     */
    public Optional<Object> getUserData() {
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData = Optional.ofNullable(userData);
    }

    public Optional<StreamInformation> getStreamInformation() {
        return streamInformation;
    }

    public void setStreamInformation(StreamInformation streamInformation) {
        this.streamInformation = Optional.ofNullable(streamInformation);
    }

    /**
     * The channel or track number the buffer belongs to (an interleaved channel, a track).
     */
    public byte getChannel() {
        return channel;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }

    /**
     * The id of the session the buffer belongs to, or null when none was set.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFlag(Enum<?> flag) {
        flags.add(flag);
    }

    public void removeFlag(Enum<?> flag) {
        flags.remove(flag);
    }

    public boolean hasFlag(Enum<?> flag) {
        return flags.contains(flag);
    }

    /**
     * Records that a stage handled this buffer.
     */
    public void pushDiagnosticFrame(PipelineDiagnosticFrame frame) {
        diagnostics.push(frame);
    }

    /**
     * Continues this buffer's diagnostics with those of the buffer whose arrival sent it on, so a
     * buffer held back by a stage shows what released it.
     */
    public void linkDiagnosticChain(WrappedBuffer releasedBy) {
        if (releasedBy != this) {
            this.linkedChain = Optional.of(releasedBy);
        }
    }

    /**
     * Drops the diagnostics gathered so far (for a buffer kept beyond its trip).
     */
    public WrappedBuffer resetDiagnostics() {
        diagnostics.clear();
        linkedChain = Optional.empty();
        return this;
    }

    private String diagnosticsString() {
        StringBuilder sb = new StringBuilder();
        for (PipelineDiagnosticFrame frame : diagnostics) {
            sb.append(sb.length() == 0 ? "" : " <- ").append(frame);
        }
        linkedChain.ifPresent(other -> sb.append(" released by [").append(other.diagnosticsString()).append(']'));
        return sb.toString();
    }

    @Override
    public String toString() {
        return String.format("WrappedBuffer[%d bytes, channel %d, time %s, clean %s, flags %s, id %s%s]",
                buffer.readableBytes(), channel, timeReference.orElse(null), isCleanPoint.orElse(null), flags, id,
                diagnostics.isEmpty() && !linkedChain.isPresent() ? "" : ", " + diagnosticsString());
    }
}
