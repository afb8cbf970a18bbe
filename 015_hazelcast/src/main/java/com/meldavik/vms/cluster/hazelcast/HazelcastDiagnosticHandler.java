/*
 * Serves a read-only REST view of the distributed objects in each Hazelcast instance that
 * HzClusterFactory has registered. The collection endpoint lists every object's name with a link
 * built from the instance's group name. The factory sets that group name to the cluster name,
 * which it also uses as the registry key, so the link resolves in getCollection. That endpoint
 * returns an IMap as a key-to-value map with JSON values parsed, an ISemaphore as a summary
 * string, and null for anything else.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISemaphore;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResourceRef;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler that exposes the raw hazelcast data structures for diagnostics.
 */
@Authorized(
        ResourceTypeEnum.CONFIG
)
@Path(HazelcastDiagnosticHandler.PATH)
@Component(
        immediate = true,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        configurationPid = "com.meldavik.hz.diag",
        service = {
                HazelcastDiagnosticHandler.class,
                RestSingleton.class
        }
)
public class HazelcastDiagnosticHandler implements RestSingleton {

    // Base path, and also the prefix of each link built in buildCollectionLink.
    static final String PATH = "/vx/internal/hz/diag";

    private static final Logger LOG = LoggerFactory.getLogger(HazelcastDiagnosticHandler.class);
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
    // Injected through bindHzClusterFactory; the factory's instance registry is static, so every
    // factory sees the same instances.
    private HzClusterFactory hzClusterFactory;

    @Reference
    public void bindHzClusterFactory(HzClusterFactory hzClusterFactory) {
        this.hzClusterFactory = hzClusterFactory;
    }

    @Activate
    public void start(ComponentContext context) {
        LOG.info("Starting HzDiag handler with properties {}", context.getProperties());
    }

    @GET
    public List<SerenityResourceRef> getCollectionNames() {
        // Flattens the objects of all instances into one list; two instances that each have an
        // object with the same name give two entries with different links.
        return hzClusterFactory
                .getInstances()
                .values()
                .stream()
                .flatMap(instance -> instance.getDistributedObjects()
                        .stream()
                        .map(DistributedObject::getName)
                        .map(name -> SerenityResourceRef.builder()
                                .id(name)
                                .type(ResourceTypeEnum.DATA_OBJECT)
                                .addLinks(SerenityRelationEnum.MELDAVIK_REL_RESOURCE,
                                        buildCollectionLink(name, instance.getConfig().getGroupConfig().getName()))
                                .build()
                        )
                )
                .collect(Collectors.toList());
    }

    // For example, name "MemberIds" in group "alpha" gives /vx/internal/hz/diag/alpha/MemberIds.
    private URI buildCollectionLink(final String name, final String instanceName) {
        return UriBuilder.fromPath(PATH)
                .path(instanceName)
                .path(name)
                .build();
    }

    // Parses the value as JSON so the response nests it as structure; text that is not valid JSON
    // is returned unchanged.
    private Object unmap(String str) {
        try {
            return mapper.readTree(str);
        } catch (IOException e) {
            return str;
        }
    }

    @GET
    @Path("{instance_name}/{name}")
    public Object getCollection(@PathParam("name") String name,
                                @PathParam("instance_name") String instanceName) {
        LOG.info("Dumping collection {} from {}", name, instanceName);
        Map<String, HazelcastInstance> hzInstances = hzClusterFactory.getInstances();
        // An unknown instance name gives a 404.
        if (!hzInstances.containsKey(instanceName)) {
            throw new NotFoundException();
        }
        DistributedObject obj = hzInstances.get(instanceName)
                .getDistributedObjects()
                .stream()
                .filter(d -> d.getName().equals(name))
                .findAny()
                .orElse(null);
        if (obj instanceof IMap) {
            // Copies the whole map into the response, passing each value through unmap.
            IMap<String, String> map = (IMap<String, String>) obj;
            return map.entrySet()
                    .stream()
                    .map(e -> Pair.of(e.getKey(), unmap(e.getValue())))
                    .collect(Collectors.toMap(Pair::getKey, Pair::getValue));
        }
        if (obj instanceof ISemaphore) {
            ISemaphore semaphore = (ISemaphore) obj;
            // Reports only the available permits and the name, as a Guava toStringHelper string.
            return MoreObjects.toStringHelper(ISemaphore.class)
                    .add("permits", semaphore.availablePermits())
                    .add("name", semaphore.getName())
                    .toString();
        }


        // Reached when the name matches no object in the instance or the object is of another
        // type.
        return null;
    }
}
