package com.meldavik.stargate.media.rtsp.server;

import com.google.common.base.Joiner;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the server's request handlers: OPTIONS answers with the methods the concrete handler
 * implements (those it overrides), and stopping has nothing to release unless a subclass says so.
 */
public abstract class AbstractRtspHandler implements IRtspRequestHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractRtspHandler.class);

    private static final Map<String, String> METHODS_BY_HANDLER = new LinkedHashMap<>();

    static {
        METHODS_BY_HANDLER.put("handleOptions", "OPTIONS");
        METHODS_BY_HANDLER.put("handleDescribe", "DESCRIBE");
        METHODS_BY_HANDLER.put("handleAnnounce", "ANNOUNCE");
        METHODS_BY_HANDLER.put("handleSetup", "SETUP");
        METHODS_BY_HANDLER.put("handlePlay", "PLAY");
        METHODS_BY_HANDLER.put("handlePause", "PAUSE");
        METHODS_BY_HANDLER.put("handleTeardown", "TEARDOWN");
        METHODS_BY_HANDLER.put("handleGetParameter", "GET_PARAMETER");
        METHODS_BY_HANDLER.put("handleSetParameter", "SET_PARAMETER");
        METHODS_BY_HANDLER.put("handleRedirect", "REDIRECT");
        METHODS_BY_HANDLER.put("handleRecord", "RECORD");
    }

    @Override
    public RtspResponse handleOptions(RtspRequest request) throws Exception {
        return RtspResponse.builder().setPublic(implementedMethods()).build();
    }

    /**
     * The RTSP methods whose handler a class below this one implements, OPTIONS always among them.
     */
    protected String implementedMethods() {
        List<String> methods = new ArrayList<>();
        for (Map.Entry<String, String> entry : METHODS_BY_HANDLER.entrySet()) {
            try {
                Method method = getClass().getMethod(entry.getKey(), RtspRequest.class);
                if (method.getDeclaringClass() != IRtspRequestHandler.class
                        && (method.getDeclaringClass() != AbstractRtspHandler.class || "OPTIONS".equals(entry.getValue()))) {
                    methods.add(entry.getValue());
                }
            } catch (NoSuchMethodException e) {
                LOG.debug("No {} on {}", entry.getKey(), getClass());
            }
        }
        return Joiner.on(", ").join(methods);
    }

    @Override
    public void shutdown() {
        LOG.debug("Shutting down {}", getClass().getSimpleName());
    }
}
