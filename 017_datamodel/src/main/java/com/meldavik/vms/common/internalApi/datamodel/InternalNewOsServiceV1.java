/*
 * Carries an open-ended map of service properties, written before freeze and read after it, in the
 * InternalResource style.
 */
package com.meldavik.vms.common.internalApi.datamodel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.TreeMap;

public class InternalNewOsServiceV1 extends InternalResource {

    /**
     * Public key names that callers can use; the map itself accepts any String key, not only
     * these.
     */
    public static final String PORT_PROPERTY = "port";
    public static final String REPLICA_SET_NAME_PROPERTY = "replica_set_name";
    public static final String DB_PASSWORD_PROPERTY = "db_password";
    public static final String CONFIG_SERVER_ALIASES_PROPERTY = "config_server_aliases";
    public static final String CONFIG_SERVER_PORTS_PROPERTY = "config_server_ports";
    public static final String CONFIG_SERVER_INDEX_PROPERTY = "config_server_index";

    @JsonProperty("properties")
    private Map<String, Object> properties = new TreeMap<>();

    public InternalNewOsServiceV1() {
    }

    /**
     * A null properties value keeps the empty TreeMap; otherwise the given map is kept as it is,
     * and the object is frozen at once.
     */
    @JsonCreator
    InternalNewOsServiceV1(
        @JsonProperty("properties") Map<String, Object> properties) {

        if (properties != null) {
            this.properties = properties;
        }
        frozen = true;
    }

    @Override
    public void freeze() {
        Preconditions.checkNotNull(properties);
        frozen = true;
    }

    public Map<String, Object> getProperties() {
        Preconditions.checkState(frozen);
        Preconditions.checkNotNull(properties);
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        Preconditions.checkState(!frozen);
        Preconditions.checkNotNull(properties);
        // Replaces the contents in place, so the field never becomes null; the argument's entries
        // are copied, not shared.
        this.properties.clear();
        this.properties.putAll(properties);
    }
}
