package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handler the server talks to when several handlers share its URI space: every request goes
 * to the first bound handler whose {@link SelectiveRtspHandler#handles} takes it, in the order
 * they were bound. A request no handler takes is answered 404 Not Found.
 */
public class SelectiveHandlerContainer implements IRtspRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(SelectiveHandlerContainer.class);

    private final List<SelectiveRtspHandler> handlers = new CopyOnWriteArrayList<>();

    public void bindSelectiveHandler(SelectiveRtspHandler handler) {
        LOG.debug("Bound RTSP handler {}", handler.getClass().getSimpleName());
        handlers.add(handler);
    }

    public void unbindSelectiveHandler(SelectiveRtspHandler handler) {
        handlers.remove(handler);
    }

    private Optional<SelectiveRtspHandler> find(RtspRequest request) {
        return handlers.stream().filter(h -> h.handles(request)).findFirst();
    }

    private SelectiveRtspHandler select(RtspRequest request) {
        return find(request).orElseThrow(() -> new ResourceNotFoundException(
                String.format("No handler for %s", request.uri().getPath())));
    }

    @Override
    public Optional<RtspResponse> beforeHandle(RtspRequest request) throws Exception {
        return select(request).beforeHandle(request);
    }

    @Override
    public RtspResponse handleOptions(RtspRequest request) throws Exception {
        return select(request).handleOptions(request);
    }

    @Override
    public RtspResponse handleDescribe(RtspRequest request) throws Exception {
        return select(request).handleDescribe(request);
    }

    @Override
    public RtspResponse handleAnnounce(RtspRequest request) throws Exception {
        return select(request).handleAnnounce(request);
    }

    @Override
    public RtspResponse handleSetup(RtspRequest request) throws Exception {
        return select(request).handleSetup(request);
    }

    @Override
    public RtspResponse handlePlay(RtspRequest request) throws Exception {
        return select(request).handlePlay(request);
    }

    @Override
    public RtspResponse handlePause(RtspRequest request) throws Exception {
        return select(request).handlePause(request);
    }

    @Override
    public RtspResponse handleTeardown(RtspRequest request) throws Exception {
        return select(request).handleTeardown(request);
    }

    @Override
    public RtspResponse handleGetParameter(RtspRequest request) throws Exception {
        return select(request).handleGetParameter(request);
    }

    @Override
    public RtspResponse handleSetParameter(RtspRequest request) throws Exception {
        return select(request).handleSetParameter(request);
    }

    @Override
    public RtspResponse handleRedirect(RtspRequest request) throws Exception {
        return select(request).handleRedirect(request);
    }

    @Override
    public RtspResponse handleRecord(RtspRequest request) throws Exception {
        return select(request).handleRecord(request);
    }

    @Override
    public Exception filterThrownException(RtspRequest requestContext, Exception ex) {
        Optional<SelectiveRtspHandler> handler = find(requestContext);
        return handler.isPresent() ? handler.get().filterThrownException(requestContext, ex) : ex;
    }

    @Override
    public void shutdown() {
        for (SelectiveRtspHandler handler : handlers) {
            try {
                handler.shutdown();
            } catch (RuntimeException e) {
                LOG.warn("Failed to shut down {}", handler, e);
            }
        }
    }
}
