package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * Filters to apply to Situation GET requests to the API. Filters that pass
 * {@code true} for {@code sortable} will result in db records being returned
 * sorted by the corresponding DB field in the db impl. Querying by values for
 * invalid filters will result in an empty search result set returned.
 */
public enum SituationQueryEnum implements QueryEnum {
    /**
     * Specifies if the result of this request should be filtered by systemId
     */
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),

    /**
     * When {@code true} the situation will play an audio alert.
     */
    AUDIBLE_NOTIFY(new DbFilter<>(SituationInfo.Field.AUDIBLE_NOTIFY, Boolean::valueOf), true, true),

    /**
     * Only allows situations which have this event property to be returned.
     */
    HAS_PROPERTY(new HasPropertyFilter(), false, false),

    /**
     * When {@code true} the situation will be logged.
     */
    LOG(new DbFilter<>(SituationInfo.Field.LOG, Boolean::valueOf), true, true),

    /**
     * Only entities last modified after the time passed are returned.
     */
    MODIFIED_SINCE(new DbFilter<>(SituationInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),

    /**
     * Name of the situation.
     */
    NAME(new DbFilter<>(SituationInfo.Field.NAME), true, true),

    /**
     * Does the system send notifications when the situation is activated?
     */
    NOTIFY(new DbFilter<>(SituationInfo.Field.NOTIFY, Boolean::valueOf), true, true),

    /**
     * Severity of the situation. Higher numbers indicate more severe situations.
     */
    SEVERITY(new DbFilter<>(SituationInfo.Field.SEVERITY, Integer::valueOf), true, true),

    /**
     * Find Situations that are affected by changes to a given service property.
     */
    SERVICE_PROPERTY_ID(new ServicePropertyFilter(), true, true),

    /**
     * The id of the resource which originally created the situation.
     */
    SOURCE_DEVICE_ID(new DbFilter<>(SituationInfo.Field.SOURCE_DEVICE_ID), true, true),

    /**
     * The type of the situation.
     */
    TYPE(new DbFilter<>(SituationInfo.Field.TYPE), true, true);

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
    SituationQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
        // The constructor takes sortable before qFilterable, the reverse of the field order.
        // Swapping the two booleans in a constant silently swaps their meanings.
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    /**
     * A DB filter. These apply when the API request will result in direct
     * interaction with the DB api.
     */
    private static class HasPropertyFilter implements AdvDbFilter<SituationInfo> {
        @Override
        public Operation<SituationInfo> filterFor(UserInfo currentUser, String value) {
            // Collects every situation type whose property keys include one whose string form
            // equals the value exactly, compared case-sensitively. When no type has that key, the
            // set is empty.
            Set<String> situationsWithProp = Arrays.stream(InternalSituationTypeEnum.values())
                    .filter(sit -> sit.getPropertyKeys().stream().anyMatch(e -> e.toString().equals(value)))
                    .map(InternalSituationTypeEnum::getType).collect(Collectors.toSet());
            // Only situations whose TYPE is one of the collected type strings can match.
            // Situations of types not listed in InternalSituationTypeEnum never match this filter.
            return SituationInfo.Field.TYPE.isIn(situationsWithProp);
        }
    }

    private static class ServicePropertyFilter implements AdvDbFilter<SituationInfo> {
        @Override
        public Operation<SituationInfo> filterFor(UserInfo currentUser, String value) {
            // The presence check has to come before the get() in the next filter. Without it,
            // types with no source service property would throw NoSuchElementException.
            Set<String> situationsWithProp = Arrays.stream(InternalSituationTypeEnum.values())
                    .filter(sit -> sit.getSourceServicePropertyId().isPresent())
                    .filter(sit -> sit.getSourceServicePropertyId().get().toString().equals(value))
                    .map(InternalSituationTypeEnum::getType).collect(Collectors.toSet());
            return SituationInfo.Field.TYPE.isIn(situationsWithProp);
        }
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
        // Query names are the constant names in lower case, e.g. MODIFIED_SINCE becomes
        // "modified_since". Locale.US is fixed so that locale-specific case rules, such as Turkish
        // dotless i, cannot change the name.
        return name().toLowerCase(Locale.US);
    }
}
