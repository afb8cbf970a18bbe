/*
 * Serves configuration objects, either loaded directly or wrapped in a Javassist proxy that
 * subclasses the default config's class. All proxies for one name share a ProxyGlue, which reloads
 * its delegate through the two-argument getConfig once 15 seconds have passed since its last load,
 * then forwards each call to it. invalidateProxyGlue resets a glue's timestamp so that a reload is
 * due sooner.
 */
package com.meldavik.vms.configuration;

import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.util.DateTimeUtil;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConfigStore implements ConfigStore {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractConfigStore.class);
    private static final Duration UPDATE_INTERVAL = Duration.standardSeconds(15);

    private Map<String,ProxyGlue<?>> proxyGlueMap = new ConcurrentHashMap<String,ProxyGlue<?>>();

    @Override
    public <T> T getConfig(String path, T defaultConfig, boolean proxy) {
        return proxy ? getProxyConfig(path, defaultConfig) : getConfig(path, defaultConfig);
    }

    protected <T> T getProxyConfig(String name, T defaultConfig){
        ProxyFactory factory = new ProxyFactory();
        factory.setSuperclass(defaultConfig.getClass());

        // Calls to finalize skip the handler, so collecting a proxy neither reloads nor forwards
        // anything.
        factory.setFilter(m -> !m.getName().equals("finalize"));

        LOG.info("Creating Proxy configuration object for {}", name);

        try {
            // One glue per configuration name, reused for every proxy of that name
            ProxyGlue<?> glue = proxyGlueMap.computeIfAbsent(name, (String s) -> { return  new ProxyGlue<T>(s, defaultConfig);});

            // The superclass needs a no-argument constructor; without one create throws
            // NoSuchMethodException, handled below.
            return (T)factory.create(new Class<?>[0], new Object[0], glue);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(defaultConfig.getClass()+"Cannot create a proxy since it doesn't have a default constructor");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void invalidateProxyGlue(String id){
        ProxyGlue<?> glue = proxyGlueMap.get(id);
        if (glue != null){
            // Unknown ids are ignored; otherwise the next invoke compares now against ZERO plus
            // the interval.
            glue.lastUpdate = DateTimeUtil.ZERO;
        }
    }

    class ProxyGlue<T> implements MethodHandler{
        private String name;
        private T defaultConfig;
        private DateTime lastUpdate;
        private T delegate;

        public ProxyGlue(String name, T defaultConfig) {
            this.name = name;
            this.defaultConfig = defaultConfig;
            // Loads eagerly, inside computeIfAbsent when this is the first proxy for the name.
            this.delegate = getConfig(name, defaultConfig);
            this.lastUpdate = DateTime.now();
        }

        @Override
        public synchronized Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
            DateTime now = DateTime.now();
            final boolean needToUpdate = now.isAfter(lastUpdate.plus(UPDATE_INTERVAL));
            if (needToUpdate) {
                this.delegate = getConfig(name, defaultConfig);
                lastUpdate = now;
            }

            // Resolved on the delegate's runtime class by name and parameter types; getMethod
            // finds public methods only.
            Method method = delegate.getClass().getMethod(thisMethod.getName(), thisMethod.getParameterTypes());
            return method.invoke(delegate, args);
        }
    }
}
