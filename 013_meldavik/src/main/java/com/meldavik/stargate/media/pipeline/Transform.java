package com.meldavik.stargate.media.pipeline;

/**
 * A stage in the middle of a pipeline: a sink for the stage before it and a source for the stage
 * after it.
 */
public interface Transform extends Source, Sink {
}
