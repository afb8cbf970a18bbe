/*
 * Maps each data-source query parameter to the QueryFilter that applies it, with flags for sorting
 * and for validForQFilter. Simple columns use DbFilter with an optional string converter and
 * operator, and the six tag parameters all target DataSourceInfo.Field.TAGS, differing only in the
 * tag filter class. CAPTURING, MANUAL_RECORDING, RECORDING, STATE and _SYSTEM_ID share
 * QueryFilter.POST_FILTER. IP and UNASSIGNED need nested filters: IP joins to the parent device,
 * and UNASSIGNED is a PreFilter that tests loaded DataSourceInfo objects with a Predicate rather
 * than building an Operation.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.NoPrivateTagsFilter;
import com.meldavik.vms.serenity.queryfilter.NoPublicOrPrivateTagsFilter;
import com.meldavik.vms.serenity.queryfilter.NoPublicTagsFilter;
import com.meldavik.vms.serenity.queryfilter.PreFilter;
import com.meldavik.vms.serenity.queryfilter.PrivateTagsFilter;
import com.meldavik.vms.serenity.queryfilter.PublicOrPrivateTagsFilter;
import com.meldavik.vms.serenity.queryfilter.PublicTagsFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.Ip;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;
import java.util.function.Predicate;

import org.joda.time.DateTime;

public enum DataSourceQueryEnum implements QueryEnum {
    /**
     * Sortable but refused by validForQFilter; filtering by modification time goes through
     * MODIFIED_SINCE on the same field.
     */
    _LAST_MODIFIED(new DbFilter<>(DataSourceInfo.Field.LAST_MODIFIED), true, false),
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    ALL_TAGS(new PublicTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    ALL_PRIVATE_TAGS(new PrivateTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    ALL_PUBLIC_OR_PRIVATE_TAGS(new PublicOrPrivateTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    CAPTURING(QueryFilter.POST_FILTER, true, true),
    ENABLED(new DbFilter<>(DataSourceInfo.Field.ENABLED, Boolean::valueOf), true, true),
    ID(new DbFilter<>(DataSourceInfo.Field.ID), false, true),
    IP(new IpFilter(), true, true),
    MANUAL_RECORDING(QueryFilter.POST_FILTER, true, true),
    /**
     * Strict GT: a data source modified exactly at the given instant is excluded.
     */
    MODIFIED_SINCE(new DbFilter<>(DataSourceInfo.Field.LAST_MODIFIED,  DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(DataSourceInfo.Field.NAME), true, true),
    NO_TAGS(new NoPublicTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    NO_PRIVATE_TAGS(new NoPrivateTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    NO_PUBLIC_OR_PRIVATE_TAGS(new NoPublicOrPrivateTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    /**
     * Integer.valueOf throws NumberFormatException for non-numeric text such as "abc".
     */
    NUMBER(new DbFilter<>(DataSourceInfo.Field.NUMBER, Integer::valueOf), true, true),
    RECORDING(QueryFilter.POST_FILTER, true, true),
    STATE(QueryFilter.POST_FILTER, true, true),
    TYPE(new DbFilter<>(DataSourceInfo.Field.STREAM_TYPE, DataSourceTypeEnum::fromString), true, true),
    UNASSIGNED(new UnassignedFilter(), false, false);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    DataSourceQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
        return this.name().toLowerCase(Locale.US);
    }

    /**
     * Matches data sources by the IP of their parent device, joining DataSourceInfo.Field.PARENT
     * to an equality test on DeviceInfo.Field.IP.
     */
    private static class IpFilter implements AdvDbFilter<DataSourceInfo> {
        @Override
        public Operation<DataSourceInfo> filterFor(UserInfo currentUser, String value) {
            try {
                // The Ip constructor rejects malformed text with IllegalArgumentException, which
                // the catch below turns into an empty result instead of an error.
                Ip ip = new Ip(value);
                return DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.IP.isEqualTo(ip));
            } catch (IllegalArgumentException ex) {
                // An unparseable address matches nothing
                return DataSourceInfo.Field.ID.doesNotExist();
            }
        }
    }

    /**
     * Its filterFor takes the value first and the user second, the reverse of the
     * AdvDbFilter.filterFor order.
     */
    private static class UnassignedFilter implements PreFilter<DataSourceInfo> {
        @Override
        public Predicate<DataSourceInfo> filterFor(String value, UserInfo contextUser) {
            boolean unassigned = Boolean.parseBoolean(value);
            // The flag is parsed once, outside the lambda: unassigned=true keeps data sources
            // whose parent has no device assignments, and any other value keeps those with at
            // least one.
            return ds -> ds.getParent().getDeviceAssignments().isEmpty() == unassigned;
        }
    }
}
