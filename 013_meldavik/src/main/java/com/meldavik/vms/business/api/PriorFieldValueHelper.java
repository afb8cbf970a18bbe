package com.meldavik.vms.business.api;

import com.meldavik.vms.util.PriorFieldValueHistory;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

/**
 * Builds the history of a data source's names from its prior field values, so clips show the name
 * the data source had when they were recorded.
 */
public final class PriorFieldValueHelper {
    /** The field name prior names are recorded under. */
    public static final String NAME_FIELD = "name";

    private PriorFieldValueHelper() {
    }

    public static PriorFieldValueHistory<String> makePriorNameHistory(DataSourceInfo dataSource) {
        PriorFieldValueHistory<String> history = new PriorFieldValueHistory<>(dataSource.getName());
        dataSource.getPriorFieldValues().stream()
                .filter(prior -> NAME_FIELD.equals(prior.getFieldName()))
                .forEach(prior -> history.addPriorValue(prior.getValue(), prior.getModifiedAt()));
        return history;
    }
}
