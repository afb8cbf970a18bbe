package com.meldavik.vms.internal.handler;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.failover.types.FailoverConfig;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.util.Optional;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * A wsapi endpoint that hands a recorder joining this recorder's failover group (FailoverImpl
 * joinGroup) the group's cluster name and password, which this recorder keeps as properties
 * while it is in failover mode.
 */
@Path(FailoverClusterHandler.PATH)
@Component
@Authorized(ResourceTypeEnum.CONFIG)
public class FailoverClusterHandler implements RestSingleton {

    public static final String PATH = "/vxs/internal/failover/cluster";
    private DataStore dataStore;

    @Inject
    protected void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public FailoverConfig getCluster() {
        try (Resource r = dataStore.beginReadOnlyBlock()) {
            Optional<PropertyInfo> name = dataStore.getById(PropertyInfo.class, "failover_name");
            Optional<PropertyInfo> password = dataStore.getById(PropertyInfo.class, "failover_password");
            if (!name.isPresent() || !password.isPresent()) {
                throw new NotFoundException("Not in failover mode");
            }
            return new FailoverConfig(name.get().getValue(), password.get().getValue());
        }
    }
}
