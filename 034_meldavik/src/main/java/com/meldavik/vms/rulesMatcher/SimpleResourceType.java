/*
 * The seven kinds of resource a simple rule can refer to.
 */
package com.meldavik.vms.rulesMatcher;

public enum SimpleResourceType {
    Device,
    DataSource,
    DataStorage,
    Tag,
    AlarmInput,
    RelayOutput,
    Monitor
}
