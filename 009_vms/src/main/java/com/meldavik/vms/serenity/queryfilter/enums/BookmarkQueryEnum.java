/*
 * Maps each bookmark query parameter to the QueryFilter that applies it, plus sortable and
 * validForQFilter flags. Plain BookmarkInfo fields go through DbFilter, in some cases with a
 * converter from the request string and an operator. The four DATA_SOURCE_* parameters instead
 * filter on a field of the bookmark's data source, which the nested DataSourceFilter reaches by
 * joining through BookmarkInfo.Field.DATASOURCE. Names come from getName as the lowercased
 * constant name.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;
import java.util.function.Function;

import org.joda.time.DateTime;

public enum BookmarkQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),

    DATA_SOURCE_ID(new DataSourceFilter(DataSourceInfo.Field.ID), false, false),
    DATA_SOURCE_NAME(new DataSourceFilter(DataSourceInfo.Field.NAME), false, false),
    DATA_SOURCE_NUMBER(new DataSourceFilter(DataSourceInfo.Field.NUMBER, Integer::valueOf), false, false),
    /**
     * An unrecognised type string maps to null instead of throwing, and that null is the value
     * that gets compared.
     */
    DATA_SOURCE_TYPE(new DataSourceFilter(DataSourceInfo.Field.STREAM_TYPE, s -> DataSourceTypeEnum.fromString(s).orElse(null)), false, false),
    DESCRIPTION(new DbFilter<>(BookmarkInfo.Field.DESCRIPTION), false, true),
    GROUP_ID(new DbFilter<>(BookmarkInfo.Field.GROUP_ID), true, true),
    LOCKED(new DbFilter<>(BookmarkInfo.Field.LOCK, Boolean::valueOf), true, false),
    MODIFIED_SINCE(new DbFilter<>(BookmarkInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(BookmarkInfo.Field.NAME), true, true),
    /**
     * Together with SEARCH_START_TIME this bounds TIME inclusively at both ends: a start of 10:00
     * and an end of 11:00 keep bookmarks at exactly 10:00 and at exactly 11:00.
     */
    SEARCH_END_TIME(new DbFilter<>(BookmarkInfo.Field.TIME, DateTime::new, OperatorEnum.LTE), false, false),
    SEARCH_START_TIME(new DbFilter<>(BookmarkInfo.Field.TIME, DateTime::new, OperatorEnum.GTE), false, false),
    TIME(new DbFilter<>(BookmarkInfo.Field.TIME, DateTime::new), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    BookmarkQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    @Override
    public QueryFilter getFilter() { return filter; }

    @Override
    public boolean isSortable() { return sortable; }

    @Override
    public boolean validForQFilter() { return qFilterable; }

    @Override
    public String getName() { return this.name().toLowerCase(Locale.US); }


    /**
     * Builds a condition on a DataSourceInfo field and joins it onto the bookmark's DATASOURCE
     * link, so bookmarks are matched by properties of their data source. The mapper turns the
     * request string into the value type that the field holds.
     */
    private static class DataSourceFilter implements AdvDbFilter<BookmarkInfo> {
        private DbField<DataSourceInfo> parentField;
        private Function<String, Object> valueMapper;

        DataSourceFilter(DbField<DataSourceInfo> parentField) {
            // Identity mapper, so the string is compared as given.
            this(parentField, s -> s);
        }

        DataSourceFilter(DbField<DataSourceInfo> parentField, Function<String, Object> valueMapper) {
            this.parentField = parentField;
            this.valueMapper = valueMapper;
        }

        @Override
        public Operation<BookmarkInfo> filterFor(UserInfo currentUser, String value) {
            return BookmarkInfo.Field.DATASOURCE.join(parentField.isEqualTo(valueMapper.apply(value)));
        }
    }
}
