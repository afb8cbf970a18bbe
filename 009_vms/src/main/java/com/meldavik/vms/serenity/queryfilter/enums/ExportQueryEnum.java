/*
 * Query parameters for exports, each pairing a QueryFilter with a sortable flag and a q-filter
 * flag exposed through the accessors. Most constants wrap a DbFilter over an ExportInfo field. The
 * data-source constants use the nested DataSourceFieldFilter, which reaches a data source's field
 * through the export's clips. The rest use the shared POST_FILTER or IMPLEMENTED_BY_HANDLER
 * values.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.ExportStatusEnum;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ExportClipInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;
import java.util.function.Function;

import org.joda.time.DateTime;

public enum ExportQueryEnum implements QueryEnum {
    _LAST_MODIFIED(new DbFilter<>(ExportInfo.Field.LAST_MODIFIED), true, true),
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    /**
     * _TRASH parses the value with Boolean.valueOf, so "true" in any letter case gives true and
     * any other text gives false.
     */
    _TRASH(new DbFilter<>(ExportInfo.Field.TRASHED, Boolean::valueOf), false, true),
    DATA_SOURCE_ALL_TAGS(QueryFilter.IMPLEMENTED_BY_HANDLER, false, false),
    DATA_SOURCE_ALL_PRIVATE_TAGS(QueryFilter.IMPLEMENTED_BY_HANDLER, false, false),
    /**
     * DATA_SOURCE_NAME passes the string through unchanged, while DATA_SOURCE_NUMBER parses it
     * with Integer.valueOf, the one mapper here that can fail.
     */
    DATA_SOURCE_NAME(new DataSourceFieldFilter(DataSourceInfo.Field.NAME, v -> v), false, false),
    DATA_SOURCE_NUMBER(new DataSourceFieldFilter(DataSourceInfo.Field.NUMBER, Integer::valueOf), false, false),
    MODIFIED_SINCE(new DbFilter<>(ExportInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(ExportInfo.Field.NAME), true, true),
    OWNER(new DbFilter<>(ExportInfo.Field.OWNER_NAME), true, true),
    PERCENT_COMPLETE(QueryFilter.POST_FILTER, true, true),
    SIZE(new DbFilter<>(ExportInfo.Field.SIZE, Long::valueOf), true, true),
    STATUS(new DbFilter<>(ExportInfo.Field.STATUS, ExportStatusEnum::fromString), false, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    private ExportQueryEnum(final QueryFilter filter, final boolean sortable, final boolean qFilterable) {
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    /**
     * Builds the filter for a data-source field. An export matches when at least one of its clips
     * has a data source whose field equals the mapped value.
     */
    private static class DataSourceFieldFilter implements AdvDbFilter<ExportInfo> {
        private DbField<DataSourceInfo> field;
        private Function<String, Object> valueMapper;

        DataSourceFieldFilter(final DbField<DataSourceInfo> field, final Function<String, Object> valueMapper) {
            this.field = field;
            this.valueMapper = valueMapper;
        }

        @Override
        public Operation<ExportInfo> filterFor(final UserInfo currentUser, final String value) {
            // Only NumberFormatException is caught. A value such as "12a" for DATA_SOURCE_NUMBER
            // makes Integer.valueOf throw and yields a LogicalContradiction instead of an error,
            // while "12" builds the semi-join with the integer 12. Other exceptions from the
            // mapper propagate.
            try {
                final Object mapped = valueMapper.apply(value);
                return ExportInfo.Field.CLIPS.semiJoin(
                    ExportClipInfo.Field.DATA_SOURCE.join(
                        field.isEqualTo(mapped)));
            } catch (NumberFormatException ex) {
                return new LogicalContradiction();
            }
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

    /**
     * Lower-cases with Locale.US, so DATA_SOURCE_NUMBER becomes "data_source_number" whatever the
     * default locale.
     */
    @Override
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
