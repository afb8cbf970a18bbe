/*
 * Holds the options of one setting schema and turns them into a ConfigSchema protobuf message.
 * Shorter constructors fill fixed defaults and delegate to the nine-argument one; toProto copies
 * only non-null fields, so unset options keep the protobuf defaults.
 */
package com.meldavik.vms.pelcotools.settings.util;

import com.meldavik.vms.pelcotools.grpc.ConfigSchema;

import java.util.List;

public class ConfigSchemaBuilder {
    /**
     * Every other constructor ends here; multipleDeviceSelectionSupported stays null, so toProto
     * leaves that field unset.
     */
    public ConfigSchemaBuilder(
        ConfigSchema.Type type,
        ConfigSchema.AccessType accessType,
        Boolean confirm,
        Boolean require,
        List<Object> availableValues,
        Integer maxValue,
        Integer minValue,
        Object defaultValue,
        Object forParentValue) {
        this.type = type;
        this.accessType = accessType;
        this.confirm = confirm;
        this.require = require;
        this.availableValues = availableValues;
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.defaultValue = defaultValue;
        this.forParentValue = forParentValue;
    }

    /**
     * The extra flag is set after delegation, because the nine-argument constructor does not
     * accept it.
     */
    public ConfigSchemaBuilder(
        ConfigSchema.Type type,
        ConfigSchema.AccessType accessType,
        Boolean confirm,
        Boolean require,
        Boolean multipleDeviceSelectionSupported,
        List<Object> availableValues,
        Integer maxValue,
        Integer minValue,
        Object defaultValue,
        Object forParentValue) {
        this(type, accessType, confirm, require, availableValues, maxValue, minValue, defaultValue, forParentValue);
        this.multipleDeviceSelectionSupported = multipleDeviceSelectionSupported;
    }

    /**
     * require stays null and is left unset in the message, while confirm is passed through.
     */
    public ConfigSchemaBuilder(
        ConfigSchema.Type type,
        ConfigSchema.AccessType accessType,
        Boolean confirm,
        List<Object> availableValues,
        Integer maxValue,
        Integer minValue,
        Object defaultValue,
        Object forParentValue) {
        this(type, accessType, confirm, null, availableValues, maxValue, minValue, defaultValue, forParentValue);
    }

    /**
     * confirm and require are given as false rather than null, so toProto writes them explicitly.
     */
    public ConfigSchemaBuilder(
            ConfigSchema.Type type,
            ConfigSchema.AccessType accessType,
            List<Object> availableValues,
            Integer maxValue,
            Integer minValue,
            Object defaultValue,
            Object forParentValue) {
        this(type, accessType, false, false, availableValues, maxValue, minValue, defaultValue, forParentValue);
    }

    /**
     * The type is fixed to NORMAL; UserSettingsHandler uses this form for its user name child.
     */
    public ConfigSchemaBuilder(
        ConfigSchema.AccessType accessType,
        List<Object> availableValues,
        Integer maxValue,
        Integer minValue,
        Object defaultValue,
        Object forParentValue) {
        this(ConfigSchema.Type.NORMAL, accessType, false, false,
            availableValues, maxValue, minValue, defaultValue, forParentValue);
    }

    /**
     * Reads the public fields at call time, so changes made after construction appear in the
     * message.
     */
    public ConfigSchema toProto() {
        ConfigSchema.Builder schemaBuilder = ConfigSchema.newBuilder();

        if (type != null) {
            schemaBuilder.setType(type);
        }
        if (accessType != null) {
            schemaBuilder.setAccessType(accessType);
        }
        if (confirm != null) {
            schemaBuilder.setConfirm(confirm);
        }
        if (require != null) {
            schemaBuilder.setRequire(require);
        }
        if (multipleDeviceSelectionSupported != null) {
            schemaBuilder.setMultipleDeviceSelectionSupported(multipleDeviceSelectionSupported);
        }

        if (availableValues != null) {
            // Each value is stored as its toString() text, e.g. Integer 5 becomes "5"; a null
            // element throws NullPointerException.
            for (Object value : availableValues) {
                schemaBuilder.addAvailableValue(value.toString());
            }
        }
        if (maxValue != null) {
            schemaBuilder.setMaxValue(maxValue);
        }
        if (minValue != null) {
            schemaBuilder.setMinValue(minValue);
        }

        // Only String, Integer and Boolean values reach a setter; any other type, such as a Long,
        // leaves the default unset without an error.
        if (defaultValue != null) {
            if (defaultValue instanceof String) {
                schemaBuilder.setDefaultValueString((String) defaultValue);
            } else if (defaultValue instanceof Integer) {
                schemaBuilder.setDefaultValueInt32((Integer) defaultValue);
            } else if (defaultValue instanceof Boolean) {
                schemaBuilder.setDefaultValueBool((Boolean) defaultValue);
            }
        }
        // The same three types apply here; any other type is dropped.
        if (forParentValue != null) {
            if (forParentValue instanceof String) {
                schemaBuilder.setForParentValueString((String) forParentValue);
            } else if (forParentValue instanceof Integer) {
                schemaBuilder.setForParentValueInt32((Integer) forParentValue);
            } else if (forParentValue instanceof Boolean) {
                schemaBuilder.setForParentValueBool((Boolean) forParentValue);
            }
        }

        return schemaBuilder.build();
    }


    public ConfigSchema.Type type;
    public ConfigSchema.AccessType accessType;
    public List<Object> availableValues;
    public Integer maxValue;
    public Integer minValue;
    public Object defaultValue;
    public Object forParentValue;
    public Boolean confirm;
    public Boolean require;
    public Boolean multipleDeviceSelectionSupported;
}
