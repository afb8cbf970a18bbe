/*
 * Serves read-only REST views of the distributed objects held by the Hazelcast members that
 * HzClusterFactory has registered. The collection GET lists every object of every registered
 * instance as a resource reference linked to PATH/{group name}/{object name}. buildCluster stores
 * each instance under the same name it puts in the group config, so the first segment of that link
 * is the key getCollection looks up. getCollection dumps a map as key-to-parsed-value entries or a
 * semaphore as a short string, and returns null for any other object or an unknown object name.
 */
package com.meldavik.vms.cluster.hazelcast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.inject.Inject;
import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISemaphore;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResourceRef;
import com.meldavik.vms.util.osgi.ConfigUtil;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diagnostic collection handler for hz. These are all GET methods.
 * These methods are not scoped by a tenant and are Authorized as CONFIG.
 */
@Component
@Authorized(ResourceTypeEnum.CONFIG)
@Path(HazelcastDiagnosticHandler.PATH)
@Condition(target = ConfigUtil.class, method = "configExists", args = { "com.meldavik.hz.diag" })
public class HazelcastDiagnosticHandler implements RestSingleton {
    // Serves as both the JAX-RS root and the base of every link from buildCollectionLink, so
    // changing it moves the routes and the links together.
    static final String PATH = "/vx/internal/hz/diag";

    private static final Logger LOG = LoggerFactory.getLogger(HazelcastDiagnosticHandler.class);
    // Shared static mapper, used here only to try parsing map values as JSON.
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
    // Set by injection; both GET methods dereference it, so binding must happen before requests
    // arrive.
    private HzClusterFactory hzClusterFactory;

    @Inject
    public void bindHzClusterFactory(HzClusterFactory hzClusterFactory) {
        this.hzClusterFactory = hzClusterFactory;
    }

    @GET
    public List<SerenityResourceRef> getCollectionNames() {
        // Each instance contributes one reference per distributed object. For example, an object
        // "sessions" in an instance whose group name is "vms" gets the link
        // /vx/internal/hz/diag/vms/sessions.
        return hzClusterFactory.getInstances()
                        .values().stream()
                        .flatMap(instance -> instance.getDistributedObjects()
                        .stream().map(DistributedObject::getName)
                        .map(name -> SerenityResourceRef.builder()
                            .value(new ResourceRef(name, ResourceTypeEnum.DATA_OBJECT))
                            .addLinks(SerenityRelationEnum.MELDAVIK_REL_RESOURCE,
                                buildCollectionLink(name, instance.getConfig().getGroupConfig().getName()))
                            .build()))
                                .collect(Collectors.toList());
    }

    private URI buildCollectionLink(String name, String instanceName) {
        // Each path() call appends one segment with a slash, giving PATH/instanceName/name.
        return UriBuilder.fromPath(PATH).path(instanceName).path(name).build();
    }

    // Returns the parsed JSON tree when the value is valid JSON, otherwise the raw string, so
    // plain-text values still appear in the dump; "{\"a\":1}" becomes an object node, while "abc"
    // fails to parse and stays "abc".
    private Object unmap(String str) {
        try {
            return mapper.readTree(str);
        } catch (IOException e) {
            return str;
        }
    }

    @GET
    @Path("{instance_name}/{name}")
    public Object getCollection(
                    @PathParam("name") String name,
                    @PathParam("instance_name") String instanceName) {
        LOG.info("Dumping collection {} from {}", name, instanceName);

        Map<String, HazelcastInstance> hzInstances = hzClusterFactory.getInstances();
        // An unknown instance name is answered with a 404 before any object search.
        if (!hzInstances.containsKey(instanceName)) {
            throw new NotFoundException();
        }

        // Matches the exact name across all object types; if more than one object carries the
        // name, which one findAny returns is not fixed. No match leaves obj null.
        DistributedObject obj = hzInstances.get(instanceName).getDistributedObjects()
                        .stream()
                        .filter(d -> d.getName().equals(name))
                        .findAny()
                        .orElse(null);

        // A null obj fails every instanceof check and falls through to the null return.
        if (obj instanceof IMap) {
            // The unchecked cast treats values as Strings; entrySet() pulls every entry of the map
            // into this response.
            @SuppressWarnings("unchecked")
            IMap<String, String> map = (IMap<String, String>) obj;
            // Pair is itself a Map.Entry, so Map.Entry::getKey and getValue collect it directly;
            // keys come from a map and cannot repeat, so toMap sees no duplicate key.
            return map.entrySet().stream()
                            .map(e -> Pair.of(e.getKey(), unmap(e.getValue())))
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else if (obj instanceof ISemaphore) {
            ISemaphore semaphore = (ISemaphore) obj;
            // Produces text such as "ISemaphore{permits=3, name=locks}".
            return MoreObjects.toStringHelper(ISemaphore.class)
                            .add("permits", semaphore.availablePermits())
                            .add("name", semaphore.getName())
                            .toString();
        } else {
            // Also returned when the object exists but is neither a map nor a semaphore.
            return null;
        }
    }
}
