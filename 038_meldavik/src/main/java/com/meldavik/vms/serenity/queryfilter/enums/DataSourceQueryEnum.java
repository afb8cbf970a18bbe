/*
 * Defines the query parameters accepted for data source listings. Each constant pairs a
 * QueryFilter, which turns a raw string value into a database Operation on DataSourceInfo, with
 * two flags: whether the parameter can be sorted on and whether it is allowed in the q filter. A
 * parameter's name is its constant name in lower case. The private nested filters build yes/no
 * conditions with Boolean.parseBoolean, so any value other than a case-insensitive "true" selects
 * the opposite condition.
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

/**
 * This enum defines the possible query filter parameters for the data source query string.
 */
public enum DataSourceQueryEnum implements QueryEnum {

    /**
     * The second constructor argument is sortable and the third is qFilterable, so _LAST_MODIFIED
     * can be sorted on but is not accepted in the q filter.
     */
    _LAST_MODIFIED(new DbFilter<>(DataSourceInfo.Field.LAST_MODIFIED), true, false),
    _SYSTEM_ID(new SystemFilter<>(DataSourceInfo.Field.SYSTEM), false, true),
    ALL_TAGS(new PublicTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    ALL_PRIVATE_TAGS(new PrivateTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    ALL_PUBLIC_OR_PRIVATE_TAGS(new PublicOrPrivateTagsFilter<>(DataSourceInfo.Field.TAGS), false, false),
    CAPTURING(new AssignmentFlagFilter(DataSourceAssignmentInfo.Field.CAPTURING), false, true),
    /**
     * Joins through PARENT to the owning DeviceInfo and compares its COMMISSIONED field with the
     * value converted by Boolean::valueOf.
     */
    COMMISSIONED(new DbFilter<>(new JoinField<DataSourceInfo, DeviceInfo>(DataSourceInfo.Field.PARENT,
            DeviceInfo.class,
            DeviceInfo.Field.COMMISSIONED),
            Boolean::valueOf),
            false, true),
    ENABLED(new DbFilter<>(DataSourceInfo.Field.ENABLED, Boolean::valueOf), true, true),
    HAS_FOLDER_TAGS(new HasFolderTagsFilter(), false, false),
    HAS_ANALYTIC_CONFIGS(new HasAnalyticConfigsFilter(), false, false),
    ID(new DbFilter<>(DataSourceInfo.Field.ID), false, true),
    /**
     * The value is converted with Ip::new and compared with the parent device's IP, so matching is
     * by the device address, not by a field of the data source itself.
     */
    IP(new DbFilter<>(new JoinField<DataSourceInfo, DeviceInfo>(DataSourceInfo.Field.PARENT,
            DeviceInfo.class,
            DeviceInfo.Field.IP),
            Ip::new),
            true, true),
    /**
     * MANUAL_RECORDING and TAGS_ALL use the shared QueryFilter values POST_FILTER and
     * IMPLEMENTED_BY_HANDLER instead of a filter of their own.
     */
    MANUAL_RECORDING(QueryFilter.POST_FILTER, false, true),
    /**
     * The comparison is GT, so it is strict: a data source last modified exactly at the given time
     * is not matched.
     */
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

    /**
     * These fields are set once per constant by the constructor and are only read afterwards.
     */
    private QueryFilter filter;
    private boolean qFilterable;
    private boolean sortable;

    /**
     * The parameter order (filter, sortable, qFilterable) differs from the field declaration
     * order, so any new constant must pass sortable second.
     */
    DataSourceQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    /**
     * With "true" it matches data sources whose parent device has no device assignments. With any
     * other value it matches those whose parent device has at least one.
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
     * With "true" the semi-join matches data sources that have at least one assignment with this
     * flag set. Otherwise the anti-join matches those that have none, and that includes data
     * sources with no assignments at all. For example, a source with two assignments, one of them
     * recording, matches recording=true but not recording=false.
     */
    private static class AssignmentFlagFilter implements AdvDbFilter<DataSourceInfo> {

        final DbField<DataSourceAssignmentInfo> field;

        AssignmentFlagFilter(DbField<DataSourceAssignmentInfo> field) {
            this.field = field;
        }

        @Override
        public Operation<DataSourceInfo> filterFor(UserInfo currentUser, String value) {
            boolean flagValue = Boolean.parseBoolean(value);
            return flagValue
                ? DataSourceInfo.Field.ASSIGNMENTS.semiJoin(field.isEqualTo(true))
                : DataSourceInfo.Field.ASSIGNMENTS.antiJoin(field.isEqualTo(true));
        }

    }

    /**
     * It uses the same semi-join/anti-join pattern on tags: "true" needs at least one folder tag,
     * while any other value excludes every source that has a folder tag.
     */
    private static class HasFolderTagsFilter implements AdvDbFilter<DataSourceInfo> {

        @Override
        public Operation<DataSourceInfo> filterFor(UserInfo currentUser, String value) {
            return Boolean.parseBoolean(value)
                    ? DataSourceInfo.Field.TAGS.semiJoin(TagInfo.Field.FOLDER.isEqualTo(true))
                    : DataSourceInfo.Field.TAGS.antiJoin(TagInfo.Field.FOLDER.isEqualTo(true));

        }

    }

    /**
     * The test is only whether the ANALYTIC_CONFIGS collection is empty. The contents of the
     * configurations are not checked.
     */
    private static class HasAnalyticConfigsFilter implements AdvDbFilter<DataSourceInfo> {

        @Override
        public Operation<DataSourceInfo> filterFor(UserInfo currentUser, String value) {
            return Boolean.parseBoolean(value)
                    ? DataSourceInfo.Field.ANALYTIC_CONFIGS.isNotEmpty()
                    : DataSourceInfo.Field.ANALYTIC_CONFIGS.isEmpty();
        }

    }

    @Override
    public QueryFilter getFilter() {
        return this.filter;
    }

    @Override
    public boolean isSortable() {
        return this.sortable;
    }

    @Override
    public boolean validForQFilter() {
        return this.qFilterable;
    }

    @Override
    public String getName() {
        // Locale.US keeps the lower-casing independent of the default locale, so _SYSTEM_ID always
        // becomes "_system_id" and never gets a locale-specific letter.
        return this.name().toLowerCase(Locale.US);
    }

}
