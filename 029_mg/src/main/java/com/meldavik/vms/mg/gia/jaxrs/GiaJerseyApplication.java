package com.meldavik.vms.mg.gia.jaxrs;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The JAX-RS application of the GIA servlet: its providers.
 */
public class GiaJerseyApplication extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        return ImmutableSet.<Class<?>>of(GiaExceptionMapper.class);
    }
}
