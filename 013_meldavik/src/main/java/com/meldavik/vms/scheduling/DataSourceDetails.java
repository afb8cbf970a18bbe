package com.meldavik.vms.scheduling;

import com.google.common.base.Objects;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;

import java.util.Optional;

/**
 * What the schedule manager keeps of a managed data source to map a device's alarm to its video
 * data source: the id, the stream type and the positional index, which may be filled in later.
 */
public class DataSourceDetails {

    private final String id;
    private final DataSourceTypeEnum type;
    private Optional<Integer> index;

    public DataSourceDetails(String id, DataSourceTypeEnum type, Optional<Integer> index) {
        this.id = id;
        this.type = type;
        this.index = index;
    }

    public static DataSourceDetails create(String id, DataSourceTypeEnum type, Optional<Integer> index) {
        return new DataSourceDetails(id, type, index);
    }

    public String getId() {
        return id;
    }

    public DataSourceTypeEnum getType() {
        return type;
    }

    public Optional<Integer> getIndex() {
        return index;
    }

    public void setIndex(int newIndex) {
        this.index = Optional.of(newIndex);
    }

    @Override
    public int hashCode() {
        // Index is left out so setIndex never changes the hash of an entry already stored in a set.
        return Objects.hashCode(id, type);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataSourceDetails)) {
            return false;
        }
        DataSourceDetails otherDetails = (DataSourceDetails) other;
        return Objects.equal(this.id, otherDetails.id) && Objects.equal(this.type, otherDetails.type);
    }

    @Override
    public String toString() {
        return id + " (" + type + ", index " + index.map(String::valueOf).orElse("-") + ")";
    }
}
