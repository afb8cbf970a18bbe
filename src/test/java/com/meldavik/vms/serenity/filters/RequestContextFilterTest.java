package com.meldavik.vms.serenity.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.client.api.SerenityTarget;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.util.SerenityVersion;

import java.lang.reflect.Proxy;
import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.glassfish.jersey.internal.MapPropertiesDelegate;
import org.glassfish.jersey.server.ApplicationHandler;
import org.glassfish.jersey.server.ContainerRequest;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.jupiter.api.Test;

/**
 * The request filter as Jersey runs it: the version comes from the path (system/&lt;version&gt;/...),
 * PySerenity clients are pinned to 5.2, and the per-thread context is dropped when the response
 * leaves.
 */
class RequestContextFilterTest {

    @Path("/system")
    public static class Echo {
        @GET
        @Path("{version}/echo")
        @Produces("text/plain")
        public String echo() {
            return RequestContext.getVersion() + " " + RequestContext.isOpsCenterClient() + " "
                    + RequestContext.getLocalHostnameForReturnToClient();
        }
    }

    private final ApplicationHandler app = new ApplicationHandler(
            new ResourceConfig().register(new RequestContextFilter()).register(Echo.class));

    private String get(String path, String userAgent) throws Exception {
        ContainerRequest request = new ContainerRequest(URI.create("http://127.0.0.5:80/"),
                URI.create("http://127.0.0.5:80" + path), "GET", null, new MapPropertiesDelegate(), null);
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        return (String) app.apply(request).get().getEntity();
    }

    @Test
    void takesTheVersionFromThePathAndClearsTheContextAfterTheResponse() throws Exception {
        // accessory servers are pinned to 5.2 whatever the path says
        assertEquals("5.2 false 127.0.0.5", get("/system/5.1/echo", "PySerenity/2.0"));
        // an unknown version keeps the default; the Ops Center is recognised by its agent
        assertEquals("4.8 true 127.0.0.5", get("/system/latest/echo", "VxOpsCenter"));
        assertEquals("4.8 false ::1", get("/system/4.8/echo?__override_local_host=[::1]", null));
        assertEquals("5.1 false 127.0.0.5", get("/system/5.1/echo", null));

        // the response filter dropped this thread's context
        assertEquals(SerenityVersion.V4_8, RequestContext.getVersion());
    }

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (answer instanceof RuntimeException && method.getName().equals("get")) {
                throw (RuntimeException) answer;
            }
            return method.getReturnType().isInstance(answer) ? answer : null;
        });
    }

    @Test
    void aFailedLinkExpansionKeepsItsStatusAndError() {
        SerenityTarget target = answering(SerenityTarget.class, new SerenityClientException(400,
                "{\"_type\":\"error\",\"code\":\"invalid_value\",\"message\":\"HTTP 400 Bad Request\"}"));
        SerenityClientBuilder builder = answering(SerenityClientBuilder.class, answering(SerenityClient.class, target));
        EmbedJobRunnable job = new EmbedJobRunnable(URI.create("/system/4.8/situations/x/resources"),
                SerenityRelationEnum.MELDAVIK_REL_RESOURCES, null, builder);
        job.run();
        assertEquals(400, job.getResponseCode());
        assertTrue(job.getError().isPresent());
    }
}
