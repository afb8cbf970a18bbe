package com.meldavik.vms.http.resources;

import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Component
@Path("/hello")
public class HelloResource implements RestSingleton {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> hello() {
        return Map.of("greeting", "hello");
    }

    @GET
    @Path("raw")
    @NoCompress
    @Produces(MediaType.TEXT_PLAIN)
    public String raw() {
        return "hello";
    }
}
