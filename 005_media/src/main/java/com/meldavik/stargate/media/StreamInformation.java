/*
 * Describes a media stream with an optional frame rate and group-of-pictures size, a required
 * width/height pair, and an open map of extra properties keyed by any object. Instances come only
 * from Builder, which collects values through chained setters, and build() fails unless a
 * resolution was set. Properties are read back through getProperty, which checks the stored
 * value's type.
 */
package com.meldavik.stargate.media;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public final class StreamInformation {

  private final Optional<Double> frameRate;
  private final Optional<Integer> gopSize;
  private final Pair<Integer, Integer> resolution;
  /**
   * Receives the builder's own map rather than a copy, so later property() calls on the same
   * builder also show up in an already built instance.
   */
  private final Map<Object, Object> properties;

  private StreamInformation(Optional<Double> frameRate, Optional<Integer> gopSize,
                            Pair<Integer, Integer> resolution, Map<Object, Object> properties) {
    this.frameRate = frameRate;
    this.gopSize = gopSize;
    this.resolution = resolution;
    this.properties = properties;
  }

  public Optional<Double> getFrameRate() {
    return frameRate;
  }

  public Optional<Integer> getGopSize() {
    return gopSize;
  }

  public Pair<Integer, Integer> getResolution() {
    return resolution;
  }

  /**
   * Returns absent when the key is missing, when the value is null, or when the value is not an
   * instance of clazz; for example, a stored Integer is returned for Number.class but is absent
   * for Long.class.
   */
  public <T> Optional<T> getProperty(Object key, Class<T> clazz) {
    Object value = properties.get(key);
    if (value != null) {
      if (clazz.isAssignableFrom(value.getClass())) {
        return Optional.of(clazz.cast(value));
      }
    }

    return Optional.absent();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {

    private Optional<Double> frameRate = Optional.absent();
    private Optional<Integer> gopSize = Optional.absent();
    private Pair<Integer, Integer> resolution = null;
    private Map<Object, Object> properties = new HashMap<>();

    private Builder() {}

    /**
     * Guava's Optional.of throws NullPointerException on null, so passing null fails here rather
     * than leaving the frame rate absent; gopSize behaves the same way.
     */
    public Builder frameRate(Double fps) {
      this.frameRate = Optional.of(fps);
      return this;
    }

    public Builder gopSize(Integer gopSize) {
      this.gopSize = Optional.of(gopSize);
      return this;
    }

    public Builder resolution(Pair<Integer, Integer> resolution) {
      this.resolution = resolution;
      return this;
    }

    /**
     * Width becomes the left element of the pair and height the right, matching what getResolution
     * callers read.
     */
    public Builder resolution(Integer width, Integer height) {
      this.resolution = Pair.of(width, height);
      return this;
    }

    public Builder property(Object key, Object value) {
      this.properties.put(key, value);
      return this;
    }

    public StreamInformation build() {
      // Throws IllegalStateException if neither resolution overload was called; frame rate and GOP
      // size may stay absent.
      Preconditions.checkState(resolution != null);
      return new StreamInformation(frameRate, gopSize, resolution, properties);
    }
  }
}
