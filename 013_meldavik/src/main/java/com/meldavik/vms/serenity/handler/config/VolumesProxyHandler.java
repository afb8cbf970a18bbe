package com.meldavik.vms.serenity.handler.config;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.Volumes;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * The volumes of a recorder (VxS) as a core reaches them: read from the recorder through the
 * recorder manager, keyed by the recorder's device id, with the request's query parameters passed
 * on (ConfigVxsHandler links here on a core).
 */
@Component
@Path(VolumesProxyHandler.PATH)
@Authorized(ResourceTypeEnum.VOLUME)
@Condition(
    target = ConditionUtil.class,
    method = "hasAtLeastOneFeature",
    args = {"recorder", "cluster"}
)
public class VolumesProxyHandler implements RestSingleton {

    public static final String PATH = "/system/{version}/config/vxs/{device_id}/volumes";

    private final RecorderManager recorderManager;

    @Inject
    public VolumesProxyHandler(RecorderManager recorderManager) {
        this.recorderManager = recorderManager;
    }

    public static URI createUriForVolumes(String deviceId) {
        return UriBuilder.fromPath(PATH).build(RequestContext.getVersion(), deviceId);
    }

    /**
     * Each query parameter is passed on with its first value; an unknown recorder gives an empty
     * collection.
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Volumes getVolumes(@PathParam("device_id") String deviceId, @Context UriInfo uriInfo) {
        Map<String, Object> queryParams = new HashMap<>();
        uriInfo.getQueryParameters().forEach((name, values) -> {
            if (!values.isEmpty()) {
                queryParams.put(name, values.get(0));
            }
        });
        return Volumes.builder()
            .addVolumes(recorderManager.getVolumes(deviceId, queryParams))
            .build();
    }
}
