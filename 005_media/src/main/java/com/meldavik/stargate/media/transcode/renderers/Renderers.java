/*
 * Names the renderer types and builds a new renderer instance from a type name.
 */
package com.meldavik.stargate.media.transcode.renderers;

import com.google.common.base.Enums;
import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Renderers {
    STD(StdRenderer.class),
    OPTERA_180(ImmRenderer180.class),
    OPTERA_270(ImmRenderer270.class),
    OPTERA_360(ImmRenderer360.class),;

    private static final Logger LOG = LoggerFactory.getLogger(Renderers.class);
    private Class<? extends Renderer> clazz;

    Renderers(Class<? extends Renderer> clazz) {
        this.clazz = clazz;
    }

    public Renderer newInstance() {
        try {
            // Each call builds a new instance through the class's no-argument constructor; any
            // failure is logged and rethrown unchecked.
            return this.clazz.newInstance();
        } catch (Exception ex) {
            LOG.debug("Failed to instantiate {}", this);
            throw Throwables.propagate(ex);
        }
    }

    public static Renderer forType(String type) {
        // Matches the exact constant name, so any other string, e.g. lowercase optera_360, yields
        // a STD renderer.
        return Enums.getIfPresent(Renderers.class, type).or(Renderers.STD).newInstance();
    }
}
