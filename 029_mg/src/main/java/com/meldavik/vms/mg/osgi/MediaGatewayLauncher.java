package com.meldavik.vms.mg.osgi;

import com.meldavik.cia.client.CommissionMonitor;
import com.meldavik.cia.client.CoreGateway;
import com.meldavik.vms.common.datamodel.serenity.DeviceTypeEnum;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.Servlet;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.framework.util.FelixConstants;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does the OSGi container's part for the media gateway, which is deployed as an iPOJO component:
 * starts an Apache Felix framework, registers an HttpService (on Jetty) in it, creates the core
 * gateway and commission monitor, creates the component, hands it its managed-service
 * configuration and binds the services, then validates it; at exit it invalidates it.
 *
 * <p>Configuration, read from the working folder: {@code load/com.meldavik.stargate.rtsp.server.cfg}
 * (the component's property names, plus {@code org.osgi.service.http.port}) and
 * {@code load/com.meldavik.cia.client.cfg} (the core gateway file: {@code internalApiHost},
 * {@code internalApiScheme}, {@code internalApiPort}).
 */
public final class MediaGatewayLauncher {

    private static final Logger LOG = LoggerFactory.getLogger(MediaGatewayLauncher.class);
    private static final String PID = "com.meldavik.stargate.rtsp.server";
    private static final String HTTP_PORT = "org.osgi.service.http.port";
    private static final int TIMEOUT_MILLIS = 10000;

    private MediaGatewayLauncher() {
    }

    public static void main(String[] args) throws Exception {
        Runtime.getRuntime().addShutdownHook(new Thread(launch(Paths.get("load"))));
    }

    /**
     * Starts the gateway from the configuration in {@code loadDir}; the answer stops it.
     */
    static Runnable launch(Path loadDir) throws Exception {
        Properties config = load(loadDir.resolve(PID + ".cfg"));
        Path corePath = loadDir.resolve("com.meldavik.cia.client.cfg");
        Properties core = load(corePath);

        Server jetty = new Server(Integer.parseInt(config.getProperty(HTTP_PORT, "8080")));
        ServletContextHandler servlets = new ServletContextHandler();
        jetty.setHandler(servlets);
        jetty.start();

        Map<String, String> felixConfig = new HashMap<>();
        felixConfig.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("mg-felix").toString());
        felixConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        felixConfig.put(FelixConstants.SERVICE_URLHANDLERS_PROP, "false");
        Framework framework = new FrameworkFactory().newFramework(felixConfig);
        framework.start();
        Hashtable<String, Object> httpProperties = new Hashtable<>();
        httpProperties.put(HTTP_PORT, jetty.getURI().getPort());
        HttpService httpService = new JettyHttpService(servlets);
        framework.getBundleContext().registerService(HttpService.class, httpService, httpProperties);

        CoreGateway coreGateway = new CoreGateway(corePath, core.getProperty("internalApiScheme", "https"),
                Integer.parseInt(core.getProperty("internalApiPort", "443")), DeviceTypeEnum.MG_SERVER,
                TIMEOUT_MILLIS, TIMEOUT_MILLIS);
        try {
            coreGateway.start();
        } catch (RuntimeException ex) {
            // Core commissions the gateway later through /gia, which hands it the Core hosts.
            LOG.warn("Could not register with Core yet: {}", ex.toString());
        }
        CommissionMonitor commissionMonitor = new CommissionMonitor(coreGateway, 1, TimeUnit.MINUTES);
        commissionMonitor.startAsync();

        MediaGatewayManagedServiceComponent component =
                new MediaGatewayManagedServiceComponent(framework.getBundleContext());
        for (String name : config.stringPropertyNames()) {
            if (!name.equals(HTTP_PORT)) {
                configure(component, name, config.getProperty(name));
            }
        }
        component.bindCoreGateway(coreGateway);
        component.bindHttpService(httpService);
        component.bindCommissionMonitor(commissionMonitor);
        component.onConfigNotification();
        component.start();

        return () -> {
            try {
                component.stop();
                commissionMonitor.stopAsync();
                coreGateway.stop();
                framework.stop();
                jetty.stop();
            } catch (Exception ex) {
                LOG.error("Error stopping the media gateway", ex);
            }
        };
    }

    private static Properties load(Path path) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Calls the setter that the component's {@code @Property} of this name stands on:
     * {@code PID.port} is {@code setServerPort}, {@code PID.a.b} is {@code setAB}, {@code a} is {@code setA}.
     */
    static void configure(MediaGatewayManagedServiceComponent component, String name, String value)
            throws Exception {
        String rest = name.startsWith(PID + ".") ? name.substring(PID.length() + 1) : name;
        StringBuilder setter = new StringBuilder(rest.contains(".") || rest.equals(name) ? "set" : "setServer");
        for (String word : rest.split("\\.")) {
            setter.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        for (Method method : MediaGatewayManagedServiceComponent.class.getMethods()) {
            if (method.getName().equals(setter.toString()) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                method.invoke(component, type == int.class ? Integer.valueOf(value)
                        : type == boolean.class ? Boolean.valueOf(value)
                        : type == double.class ? Double.valueOf(value) : value);
                return;
            }
        }
        throw new IllegalArgumentException("Unknown media gateway property " + name);
    }

    /**
     * The HttpService part of the container: servlets go to Jetty under their alias.
     */
    static final class JettyHttpService implements HttpService {
        private final ServletContextHandler servlets;

        JettyHttpService(ServletContextHandler servlets) {
            this.servlets = servlets;
        }

        @Override
        public synchronized void registerServlet(String alias, Servlet servlet, Dictionary initparams,
                HttpContext context) throws NamespaceException {
            if (servlets.getServletHandler().getServlet(alias) != null) {
                throw new NamespaceException("Alias already registered: " + alias);
            }
            ServletHolder holder = new ServletHolder(alias, servlet);
            if (initparams != null) {
                for (Enumeration<?> keys = initparams.keys(); keys.hasMoreElements(); ) {
                    Object key = keys.nextElement();
                    holder.setInitParameter(key.toString(), initparams.get(key).toString());
                }
            }
            servlets.addServlet(holder, alias + "/*");
        }

        @Override
        public void registerResources(String alias, String name, HttpContext context) {
            throw new UnsupportedOperationException("resources are not served by the media gateway");
        }

        @Override
        public synchronized void unregister(String alias) {
            ServletHandler handler = servlets.getServletHandler();
            List<ServletHolder> holders = new ArrayList<>(Arrays.asList(handler.getServlets()));
            List<ServletMapping> mappings = new ArrayList<>(Arrays.asList(handler.getServletMappings()));
            holders.removeIf(holder -> holder.getName().equals(alias));
            mappings.removeIf(mapping -> mapping.getServletName().equals(alias));
            handler.setServletMappings(mappings.toArray(new ServletMapping[0]));
            handler.setServlets(holders.toArray(new ServletHolder[0]));
        }

        @Override
        public HttpContext createDefaultHttpContext() {
            throw new UnsupportedOperationException("the media gateway passes no HttpContext");
        }
    }
}
