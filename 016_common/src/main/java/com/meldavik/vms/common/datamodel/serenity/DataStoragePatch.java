/*
 * Holds the one field a data storage change may carry, its name, read from JSON as an Optional; a
 * missing or null name becomes absent, and it is written under DataStorage's name key.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

public class DataStoragePatch {

    private final Optional<String> name;

    @JsonCreator
    private DataStoragePatch(@JsonProperty("name") String name) {
        // it may or may not have values
        this.name = Optional.fromNullable(name);
    }

    @JsonProperty(DataStorage.Field.NAME)
    public Optional<String> getName() {
        return name;
    }
}
