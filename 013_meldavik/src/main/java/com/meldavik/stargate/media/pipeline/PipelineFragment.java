package com.meldavik.stargate.media.pipeline;

import com.google.common.collect.ImmutableList;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.ArrayList;
import java.util.List;

/**
 * A source followed by transforms, used as one source: its link out is that of the last stage,
 * starting starts every stage (the last first) and stopping stops them from the source on.
 */
public final class PipelineFragment implements Source {

    private final Source source;
    private final ImmutableList<Transform> transforms;

    private PipelineFragment(Source source, ImmutableList<Transform> transforms) {
        this.source = source;
        this.transforms = transforms;
    }

    public static Builder builder() {
        return new Builder();
    }

    private Source last() {
        return transforms.isEmpty() ? source : transforms.get(transforms.size() - 1);
    }

    @Override
    public void setLinkOut(Sink sink) {
        last().setLinkOut(sink);
    }

    @Override
    public void start() {
        for (Transform transform : transforms.reverse()) {
            transform.start();
        }
        source.start();
    }

    @Override
    public void stop() {
        Suppressor.start()
                .doSuppressed(source, Pipeline.SOURCE_STOP_ACTION)
                .doSuppressedForEach(transforms, Pipeline.SOURCE_STOP_ACTION)
                .finish();
    }

    @Override
    public void setFlushing(boolean flushing) {
        source.setFlushing(flushing);
        for (Transform transform : transforms) {
            transform.setFlushing(flushing);
        }
    }

    public static final class Builder {
        private Source source;
        private final List<Transform> transforms = new ArrayList<>();

        private Builder() {
        }

        public Builder source(Source source) {
            this.source = source;
            return this;
        }

        public Builder transform(Transform transform) {
            (transforms.isEmpty() ? source : transforms.get(transforms.size() - 1)).setLinkOut(transform);
            transforms.add(transform);
            return this;
        }

        public PipelineFragment build() {
            if (source == null) {
                throw new IllegalStateException("A pipeline fragment needs a source");
            }
            return new PipelineFragment(source, ImmutableList.copyOf(transforms));
        }
    }
}
