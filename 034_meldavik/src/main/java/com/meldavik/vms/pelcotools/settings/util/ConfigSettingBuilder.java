/*
 * Builds a tree of configuration settings, each with an optional schema, a typed value and ordered
 * children. toProto converts the tree recursively into ConfigSetting protobuf messages, skipping
 * null fields.
 */
package com.meldavik.vms.pelcotools.settings.util;

import com.meldavik.vms.pelcotools.grpc.ConfigSetting;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ConfigSettingBuilder {
    /**
     * Each call draws a new random UUID, so settings built this way get a different ID every time
     * they are built.
     */
    public ConfigSettingBuilder(
            String hostId,
            String name,
            String groupName,
            ConfigSchemaBuilder schema,
            Object value) {
        this.id = UUID.randomUUID().toString();
        this.hostId = hostId;
        this.name = name;
        this.groupName = groupName;
        this.schema = schema;
        this.value = value;
        this.childSettings = new LinkedList<ConfigSettingBuilder>();
    }

    /**
     * Takes a caller-chosen ID, which lets the ID carry data that is parsed later, as
     * UserSettingsHandler does with user tokens.
     */
    public ConfigSettingBuilder(String id,
                                String hostId,
                                String name,
                                String groupName,
                                ConfigSchemaBuilder schema,
                                Object value) {
        this.id = id;
        this.hostId = hostId;
        this.name = name;
        this.groupName = groupName;
        this.schema = schema;
        this.value = value;
        this.childSettings = new LinkedList<ConfigSettingBuilder>();
    }

    /**
     * Children keep insertion order, and toProto emits them in that order.
     */
    public void addChildSetting(ConfigSettingBuilder dbConfigSetting) {
        childSettings.add(dbConfigSetting);
    }

    public ConfigSetting toProto() {
        ConfigSetting.Builder configSettingBuilder = ConfigSetting.newBuilder();

        if (id != null) {
            configSettingBuilder.setId(id);
        }
        if (hostId != null) {
            configSettingBuilder.setHostId(hostId);
        }
        if (name != null) {
            configSettingBuilder.setName(name);
        }
        if (groupName != null) {
            configSettingBuilder.setGroupName(groupName);
        }
        if (schema != null) {
            configSettingBuilder.setSchema(schema.toProto());
        }

        // Only String, Integer and Boolean values are written; a value of any other type leaves
        // the message without a value.
        if (value != null) {
            if (value instanceof String) {
                configSettingBuilder.setValueString((String) value);
            } else if (value instanceof Integer) {
                configSettingBuilder.setValueInt32((Integer) value);
            } else if (value instanceof Boolean) {
                configSettingBuilder.setValueBool((Boolean) value);
            }
        }

        // Each child converts its own schema and children in turn, so the whole subtree is built
        // depth-first.
        for (ConfigSettingBuilder dbConfigSetting : childSettings) {
            configSettingBuilder.addChildSetting(dbConfigSetting.toProto());
        }

        return configSettingBuilder.build();
    }

    public String id;
    public String hostId;
    public String name;
    public String groupName;
    public ConfigSchemaBuilder schema;
    public Object value;
    public List<ConfigSettingBuilder> childSettings;
}
