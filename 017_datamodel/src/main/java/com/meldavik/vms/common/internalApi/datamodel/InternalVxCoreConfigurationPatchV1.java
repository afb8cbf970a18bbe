/*
 * Holds configuration key-value pairs for a patch. The setter fills the map before freeze, and
 * getConfigKeyValuePairs turns it into an immutable map with no null values.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.TreeMap;

public class InternalVxCoreConfigurationPatchV1 extends InternalResource {

    /**
     * Serialized under the name configKeyValuePropertyMap. It defaults to an empty TreeMap, so on
     * the setter path the keys come out sorted.
     */
    @JsonProperty("configKeyValuePropertyMap")
    private Map<String, Object> keyToValueMap = new TreeMap<>();

    public InternalVxCoreConfigurationPatchV1() {
    }

    /**
     * Keeps a non-null incoming map as the backing map and freezes the object at once.
     */
    @JsonCreator
    InternalVxCoreConfigurationPatchV1(@JsonProperty("configKeyValuePropertyMap") Map<java.lang.String, java.lang.Object> configKeyToValuePropertyMap) {
        if (configKeyToValuePropertyMap != null) {
            this.keyToValueMap = configKeyToValuePropertyMap;
        }
        frozen = true;
    }

    @Override
    public void freeze() {
        Preconditions.checkNotNull(keyToValueMap);
        frozen = true;
    }

    public void setConfigKeyValueProperties(Map<java.lang.String, java.lang.Object> configKeyToValuePropertyMap) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(configKeyToValuePropertyMap);
        // Clearing before copying makes the new argument replace earlier entries rather than merge
        // with them.
        this.keyToValueMap.clear();
        if (configKeyToValuePropertyMap != null) {
            keyToValueMap.putAll(configKeyToValuePropertyMap);
        }
    }

    /**
     * Unlike the other getters, this one works before freezing. Entries with null values are
     * omitted, as an ImmutableMap cannot hold them.
     */
    public ImmutableMap<String, Object> getConfigKeyValuePairs() {
        // For example, {a=1, b=null} yields {a=1}. Entries go in following the map's iteration
        // order, which the builder preserves.
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        for (Map.Entry<String, Object> entry : keyToValueMap.entrySet()) {
            if (entry.getValue() != null) {
                builder.put(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }
}
