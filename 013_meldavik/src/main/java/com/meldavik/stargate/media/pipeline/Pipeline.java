package com.meldavik.stargate.media.pipeline;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.exceptional.Acceptor;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chains of stages built with {@link #builder()}: each chain starts at a source, goes through
 * transforms and ends at a sink, e.g.
 * {@code Pipeline.builder().source(udp).transform(filter).sink(udpSink).source(rtcp).sink(other).build()}.
 * <p>
 * Starting starts every source and transform, the stages nearest the sinks first so nothing is
 * pushed into a stage that has not started; stopping stops the sources first, then the
 * transforms, then the sinks, each even if an earlier one fails.
 */
public final class Pipeline {
    private static final Logger LOG = LoggerFactory.getLogger(Pipeline.class);

    /** A pipeline with no stages: starting and stopping it does nothing. */
    public static final Pipeline EMPTY = new Pipeline(ImmutableList.of());

    public static final Acceptor<Pipeline> STOP_ACTION = Pipeline::stop;
    public static final Acceptor<Source> SOURCE_STOP_ACTION = Source::stop;
    public static final Acceptor<AutoCloseable> CLOSABLE_CLOSE_ACTION = AutoCloseable::close;

    private final ImmutableList<Chain> chains;

    private Pipeline(ImmutableList<Chain> chains) {
        this.chains = chains;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void start() {
        for (Chain chain : chains) {
            LOG.debug("Starting {}", chain);
            // Transforms from the sink end backwards, then the source.
            for (Transform transform : chain.transforms.reverse()) {
                transform.start();
            }
            chain.source.start();
        }
    }

    public void stop() {
        stop(false);
    }

    /**
     * Stops the pipeline; with preserveSinks the sinks are left running (e.g. sinks shared with
     * a pipeline built again).
     */
    public void stop(boolean preserveSinks) {
        Suppressor suppressor = Suppressor.start();
        for (Chain chain : chains) {
            LOG.debug("Stopping {}", chain);
            suppressor.doSuppressed(chain.source, SOURCE_STOP_ACTION);
        }
        for (Chain chain : chains) {
            suppressor.doSuppressedForEach(chain.transforms, SOURCE_STOP_ACTION);
        }
        for (Chain chain : chains) {
            if (chain.sink != null && !preserveSinks) {
                suppressor.doSuppressed(chain.sink, Sink::stop);
            }
        }
        suppressor.finish();
    }

    @Override
    public String toString() {
        return "Pipeline" + chains;
    }

    /**
     * One source with the transforms after it and the sink it ends in (none when the chain was
     * left open).
     */
    private static final class Chain {
        private final Source source;
        private final String id;
        private final ImmutableList<Transform> transforms;
        private final Sink sink;

        Chain(Source source, String id, ImmutableList<Transform> transforms, Sink sink) {
            this.source = source;
            this.id = id;
            this.transforms = transforms;
            this.sink = sink;
        }

        @Override
        public String toString() {
            return id != null ? id : source.getClass().getSimpleName() + " -> "
                    + (sink == null ? "(open)" : sink.getClass().getSimpleName());
        }
    }

    /**
     * Links the stages as they are added: {@code source} begins a chain, {@code transform} links
     * the previous stage to the transform, {@code sink} links the previous stage to the sink and
     * ends the chain. {@link #build()} may be called more than once; each pipeline holds the
     * chains added so far.
     */
    public static final class Builder {
        private final List<Chain> chains = new ArrayList<>();
        private Source currentSource;
        private String currentId;
        private final List<Transform> currentTransforms = new ArrayList<>();
        private Source last;

        private Builder() {
        }

        public Builder source(Source source) {
            return source(source, null);
        }

        /**
         * Begins a chain at the source; the id names the chain in logs.
         */
        public Builder source(Source source, String id) {
            closeChain(null);
            this.currentSource = source;
            this.currentId = id;
            this.last = source;
            return this;
        }

        public Builder transform(Transform transform) {
            if (last == null) {
                throw new IllegalStateException("A transform needs a source before it");
            }
            last.setLinkOut(transform);
            currentTransforms.add(transform);
            last = transform;
            return this;
        }

        public Builder sink(Sink sink) {
            if (last == null) {
                throw new IllegalStateException("A sink needs a source before it");
            }
            last.setLinkOut(sink);
            closeChain(sink);
            return this;
        }

        private void closeChain(Sink sink) {
            if (currentSource != null) {
                chains.add(new Chain(currentSource, currentId, ImmutableList.copyOf(currentTransforms), sink));
            }
            currentSource = null;
            currentId = null;
            currentTransforms.clear();
            last = null;
        }

        /**
         * Stops every stage added so far and forgets them, for a pipeline whose building failed
         * half way; the builder can then be used afresh.
         */
        public Builder clear() {
            Pipeline partial = build();
            chains.clear();
            currentSource = null;
            currentId = null;
            currentTransforms.clear();
            last = null;
            partial.stop();
            return this;
        }

        public Pipeline build() {
            ImmutableList.Builder<Chain> all = ImmutableList.<Chain>builder().addAll(chains);
            if (currentSource != null) {
                // A chain still open (no sink yet) is part of the pipeline too.
                all.add(new Chain(currentSource, currentId, ImmutableList.copyOf(currentTransforms), null));
            }
            return new Pipeline(all.build());
        }
    }
}
