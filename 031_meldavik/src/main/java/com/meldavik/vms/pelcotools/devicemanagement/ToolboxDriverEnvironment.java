/*
 * Replaces the default driver environment and adds a lookup of stored driver data. getData
 * prefixes the key with "DE_" and returns the value of the property record with that id, or empty
 * when none exists, reading without opening a transaction.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.core.DefaultDriverEnvironment;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.RestServlet;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.pelcotools.db.types.PropertyInfoDbObject;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = DriverEnvironment.class, overrides = DefaultDriverEnvironment.class)
public class ToolboxDriverEnvironment extends DefaultDriverEnvironment {

    protected static final String KEY_PREFIX = "DE_";
    private static final Logger LOG = LoggerFactory.getLogger(ToolboxDriverEnvironment.class);

    private DataStore dataStore;

    @Inject
    public ToolboxDriverEnvironment(RestServlet restServlet, HttpConfig httpConfig, InterfaceConfig interfaceConfig, DataStore dataStore) {
        super(restServlet, httpConfig, interfaceConfig);
        this.dataStore = dataStore;
    }

    /**
     * For example, key "cfg" reads the property whose id is "DE_cfg"; the log line shows the key
     * before the prefix is added.
     */
    public Optional<String> getData(String key) {

        LOG.info("Getting old driver data {}", key);

        // Get old data
        key = KEY_PREFIX + key;
        Optional<PropertyInfoDbObject> prop = this.dataStore.readOne(PropertyInfoDbObject.class, PropertyInfoDbObject.Field.ID.isEqualTo(key));
        return prop.map(PropertyInfoDbObject::getValue);
    }
}
