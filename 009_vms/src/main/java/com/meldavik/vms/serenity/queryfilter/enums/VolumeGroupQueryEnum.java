package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Filters to apply to VolumeGroup GET requests to the API. Filters that pass
 * {@code true} for {@code sortable} will result in db records being returned
 * sorted by the corresponding DB field in the db impl. Querying by values for
 * invalid filters will result in an empty search result set returned.
 */
public enum VolumeGroupQueryEnum implements QueryEnum {
    /**
     * Specifies if the result of this request should be filtered by systemId
     */
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),

    /**
     * Whether the volume group archives data.
     */
    ARCHIVE(new DbFilter<>(VolumeGroupInfo.Field.ARCHIVE, Boolean::valueOf), true, true),

    /**
     * Only entities last modified after the time passed are returned.
     */
    MODIFIED_SINCE(new DbFilter<>(VolumeGroupInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),

    /**
     * Human readable name for this volume group.
     */
    NAME(new DbFilter<>(VolumeGroupInfo.Field.NAME), true, true);

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private QueryFilter filter;
    private boolean qFilterable;
    private boolean sortable;

    /**
     * Construct a new filter enum.
     *
     * @param filter      the filter to use
     * @param sortable    does this filter allow sorting
     * @param qFilterable can this filter be used in a q filter
     */
    VolumeGroupQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
        // The constructor takes sortable before qFilterable, the reverse of the field order.
        // Swapping the two booleans in a constant swaps whether a filter sorts or is allowed in q
        // filters.
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    @Override
    public QueryFilter getFilter() {
        return filter;
    }

    @Override
    public boolean isSortable() {
        return sortable;
    }

    @Override
    public boolean validForQFilter() {
        return qFilterable;
    }

    @Override
    public String getName() {
        // Query names are the lower-cased constant names, e.g. MODIFIED_SINCE becomes
        // "modified_since". Locale.US keeps this independent of the default locale.
        return name().toLowerCase(Locale.US);
    }
}
