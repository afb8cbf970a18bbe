/*
 * Declares the data-source query keys, each pairing a QueryFilter that builds a condition on
 * DataSourceInfo from the caller's string with flags for sorting and q-filter use. Simple keys
 * wrap a DataSourceInfo field, or a parent DeviceInfo field reached through JoinField, in a
 * DbFilter with a parser. Tag keys use the shared tag filter classes on TAGS. Boolean keys use the
 * nested filters, each of which parses the value with Boolean.parseBoolean and chooses between a
 * condition and its complement. MANUAL_RECORDING and TAGS_ALL take shared QueryFilter constants
 * instead of a filter built here.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.JoinField;
import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.NoPrivateTagsFilter;
import com.meldavik.vms.serenity.queryfilter.NoPublicOrPrivateTagsFilter;
import com.meldavik.vms.serenity.queryfilter.NoPublicTagsFilter;
import com.meldavik.vms.serenity.queryfilter.PrivateTagsFilter;
import com.meldavik.vms.serenity.queryfilter.PublicOrPrivateTagsFilter;
import com.meldavik.vms.serenity.queryfilter.PublicTagsFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.queryfilter.SystemFilter;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum DataSourceQueryEnum implements QueryEnum {

    _LAST_MODIFIED(new DbFilter<>(DataSourceInfo.Field.LAST_MODIFIED, DateTime::new), true, false),
    _SYSTEM_ID(new SystemFilter<>(DataSourceInfo.Field.SYSTEM), false, true),
    /**
     * The tag keys pair up by filter class: ALL_TAGS and NO_TAGS use the public-tag filters, the
     * _PRIVATE_ keys use the private ones, and the _PUBLIC_OR_PRIVATE_ keys use the combined ones,
     * all on DataSourceInfo.Field.TAGS.
     */
    ALL_TAGS(new PublicTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    ALL_PRIVATE_TAGS(new PrivateTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    ALL_PUBLIC_OR_PRIVATE_TAGS(new PublicOrPrivateTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    CAPTURING(new AssignmentFlagFilter(DataSourceAssignmentInfo.Field.CAPTURING), false, true),
    /**
     * COMMISSIONED and IP test the parent device by joining PARENT to DeviceInfo, and Ip::new
     * parses the string into the value compared.
     */
    COMMISSIONED(new DbFilter<>(new JoinField(DataSourceInfo.Field.PARENT, DeviceInfo.class, DeviceInfo.Field.COMMISSIONED), Boolean::valueOf), false, true),
    ENABLED(new DbFilter<>(DataSourceInfo.Field.ENABLED, Boolean::valueOf), true, true),
    HAS_FOLDER_TAGS(new HasFolderTagsFilter(), false, false),
    HAS_ANALYTIC_CONFIGS(new HasAnalyticConfigsFilter(), false, false),
    ID(new DbFilter<>(DataSourceInfo.Field.ID), false, true),
    /**
     * Integer::valueOf throws NumberFormatException for text such as "abc" or "1.5", both here and
     * for NUMBER.
     */
    INDEX(new DbFilter<>(DataSourceInfo.Field.POSITIONAL_INDEX, Integer::valueOf), true, true),
    IP(new DbFilter<>(new JoinField(DataSourceInfo.Field.PARENT, DeviceInfo.class, DeviceInfo.Field.IP), Ip::new), true, true),
    MANUAL_RECORDING(QueryFilter.POST_FILTER, false, true),
    MODIFIED_SINCE(new DbFilter<>(DataSourceInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(DataSourceInfo.Field.NAME), true, true),
    NO_TAGS(new NoPublicTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    NO_PRIVATE_TAGS(new NoPrivateTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    NO_PUBLIC_OR_PRIVATE_TAGS(new NoPublicOrPrivateTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    NUMBER(new DbFilter<>(DataSourceInfo.Field.NUMBER, Integer::valueOf), true, true),
    RECORDING(new AssignmentFlagFilter(DataSourceAssignmentInfo.Field.RECORDING), false, true),
    STATE(new DbFilter<>(DataSourceInfo.Field.STATE, DeviceStateEnum::fromString), true, true),
    TAGS_ALL(QueryFilter.IMPLEMENTED_BY_HANDLER, false, false),
    TYPE(new DbFilter<>(DataSourceInfo.Field.STREAM_TYPE, DataSourceTypeEnum::fromString), true, true),
    UNASSIGNED(new UnassignedFilter(), false, false);

    private QueryFilter filter;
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

    private boolean sortable;

    @Override
    public boolean isSortable() {
        return sortable;
    }

    @Override
    public boolean validForQFilter() {
        return qFilterable;
    }

    /**
     * UNASSIGNED looks at the parent device: "true" keeps data sources whose device has an empty
     * DEVICE_ASSIGNMENTS, and any other value keeps those whose device has at least one.
     */
    private static class UnassignedFilter implements AdvDbFilter<DataSourceInfo> {
        @Override
        public Operation<DataSourceInfo> filterFor(UserInfo currentUser, String value) {
            boolean unassigned = Boolean.parseBoolean(value);

            return unassigned
                    ? DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DEVICE_ASSIGNMENTS.isEmpty())
                    : DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DEVICE_ASSIGNMENTS.isNotEmpty());
        }
    }

    /**
     * Serves both CAPTURING and RECORDING, with field naming the DataSourceAssignmentInfo flag to
     * test.
     */
    private static class AssignmentFlagFilter implements AdvDbFilter<DataSourceInfo> {

        final DbField<DataSourceAssignmentInfo> field;

        AssignmentFlagFilter(DbField<DataSourceAssignmentInfo> field) {
            this.field = field;
        }

        @Override
        public Operation<DataSourceInfo> filterFor(UserInfo user, String value) {
            boolean flagValue = Boolean.parseBoolean(value);

            // semiJoin keeps data sources with at least one assignment whose flag is true, and
            // antiJoin keeps those with none, so a data source with no assignments at all matches
            // "false", not "true".
            return flagValue
                    ? DataSourceInfo.Field.ASSIGNMENTS.semiJoin(field.isEqualTo(true))
                    : DataSourceInfo.Field.ASSIGNMENTS.antiJoin(field.isEqualTo(true));
        }
    }

    /**
     * Uses the same semi/anti join shape over TAGS: "true" needs at least one tag with FOLDER set,
     * and anything else needs none, which includes data sources with no tags.
     */
    private static class HasFolderTagsFilter implements AdvDbFilter<DataSourceInfo> {

        @Override
        public Operation<DataSourceInfo> filterFor(UserInfo currentUser, String value) {
            return Boolean.parseBoolean(value)
                    ? DataSourceInfo.Field.TAGS.semiJoin(TagInfo.Field.FOLDER.isEqualTo(true))
                    : DataSourceInfo.Field.TAGS.antiJoin(TagInfo.Field.FOLDER.isEqualTo(true));
        }
    }

    private static class HasAnalyticConfigsFilter implements AdvDbFilter<DataSourceInfo> {

        @Override
        public Operation<DataSourceInfo> filterFor(UserInfo currentUser, String value) {
            // Unlike the join filters, this only tests whether ANALYTICS_CONFIGS is empty, so no
            // property of the configs themselves is checked.
            return Boolean.parseBoolean(value)
                    ? DataSourceInfo.Field.ANALYTICS_CONFIGS.isNotEmpty()
                    : DataSourceInfo.Field.ANALYTICS_CONFIGS.isEmpty();
        }
    }

    @Override
    public String getName() {
        // Locale.US gives "has_analytic_configs" for HAS_ANALYTIC_CONFIGS whatever the default
        // locale.
        return name().toLowerCase(Locale.US);
    }
}
