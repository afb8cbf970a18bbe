/*
 * Holds a map of IP-to-alias entries, set before freeze and read after it as an immutable copy.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.TreeMap;

public class InternalNewHostDbV1 extends InternalResource {

    @JsonProperty("ip_alias")
    private Map<String, String> ipAndAlias = new TreeMap<>();

    public InternalNewHostDbV1(){
    }

    @JsonCreator
    InternalNewHostDbV1(@JsonProperty("ip_alias") Map<String, String> ipAndAlias) {
        if (ipAndAlias != null) {
            this.ipAndAlias = ipAndAlias;
        }
        frozen = true;
    }

    /**
     * Each call builds a fresh ImmutableMap, iterated in TreeMap key order on the setter path.
     * copyOf throws NullPointerException on a null key or value.
     */
    public ImmutableMap<String, String> getIpAndAlias() {
        Preconditions.checkState(frozen);
        return ImmutableMap.copyOf(ipAndAlias);
    }

    public void setIpAndAlias(Map<String, String> ipAndAlias) {
        Preconditions.checkState(!frozen);
        this.ipAndAlias.clear();
        // A null argument leaves the map cleared.
        if(ipAndAlias != null) {
            this.ipAndAlias.putAll(ipAndAlias);
        }
    }

    @Override
    public void freeze() {
        Preconditions.checkNotNull(ipAndAlias);

        frozen = true;
    }

}
