package com.meldavik.camera.driver.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

/**
 * An audio input (microphone or line in) of a device and its streams. Sources are fixed at
 * construction.
 */
public class AudioInputDevice {

    public enum Type {
        MICROPHONE,
        LINE_IN,
        UNKNOWN
    }

    private final String id;
    private final String name;
    private final Type type;
    private final ImmutableList<AudioDataSource> sources;

    /**
     * build() on the Guava list builder takes a snapshot, so sources added to the builder later do
     * not reach this device.
     */
    public AudioInputDevice(BaseBuilder<?> builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.type = builder.type;
        this.sources = builder.sources.build();
    }

    public String getId() {
        return id;
    }

    /**
     * The name given, or the id when none was.
     */
    public String getFriendlyName() {
        return name != null ? name : id;
    }

    public Type getType() {
        return type;
    }

    public ImmutableList<AudioDataSource> getDataSources() {
        return sources;
    }

    /**
     * A device counts as enabled only when it has at least one data source.
     */
    public boolean isEnabled() {
        return !getDataSources().isEmpty();
    }

    /**
     * Id the input had in the older system, for inputs that had one.
     */
    public Optional<String> getMeldavikLegacyId() {
        return Optional.empty();
    }

    public void shutdown() {
        Suppressor.start().doSuppressedForEach(getDataSources(), ads -> ads.stop()).suppress();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Self-typed so subclass builders keep their own type through chained calls.
     */
    @SuppressWarnings("unchecked")
    public static class BaseBuilder<T extends BaseBuilder<?>> {

        protected String id;
        protected String name;
        protected Type type = Type.UNKNOWN;
        protected ImmutableList.Builder<AudioDataSource> sources;

        protected BaseBuilder() {
            this.sources = ImmutableList.builder();
        }

        public T withId(String id) {
            this.id = Objects.requireNonNull(id);
            return (T) this;
        }

        public T withName(String name) {
            this.name = Objects.requireNonNull(name);
            return (T) this;
        }

        public T withType(Type type) {
            this.type = Objects.requireNonNull(type);
            return (T) this;
        }

        public T add(AudioDataSource src) {
            this.sources.add(Objects.requireNonNull(src));
            return (T) this;
        }

        public T addAll(Collection<? extends AudioDataSource> sources) {
            this.sources.addAll(sources);
            return (T) this;
        }
    }

    public static class Builder extends BaseBuilder<Builder> {

        public AudioInputDevice build() {
            Preconditions.checkState(id != null, "Id must be set");
            return new AudioInputDevice(this);
        }
    }
}
