/*
 * Changes driver data lookup so that getData reads stored property records instead. The key gets a
 * "DE_" prefix, and the value of the record with that id is returned, or empty when no such record
 * exists.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.vms.driver.management.DriverEnvironmentImpl;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.db.types.PropertyInfoDbObject;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared as the DriverEnvironment service in place of DriverEnvironmentImpl, under the same gRPC
 * config condition.
 */
@Component(overrides = DriverEnvironmentImpl.class, service = DriverEnvironment.class)
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class ToolboxDriverEnvironment extends DriverEnvironmentImpl {
  private static final Logger LOG = LoggerFactory.getLogger(ToolboxDriverEnvironment.class);

  @Override
  public Optional<String> getData(String key) {
    LOG.info("Getting old driver data {}", key);
    // For example, the key "serial" is looked up as "DE_serial".
    key = "DE_" + key;
    final Optional<PropertyInfoDbObject> prop = dataStore.readOne(PropertyInfoDbObject.class,
        PropertyInfoDbObject.Field.ID.isEqualTo(key));
    return prop.map(PropertyInfoDbObject::getValue);
  }
}
