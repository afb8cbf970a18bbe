/*
 * Declares the bookmark query keys, each pairing a QueryFilter that turns a string value into a
 * condition on BookmarkInfo with flags for sorting and q-filter use. Plain field keys use DbFilter
 * with an optional parser and operator. Keys on the linked data source go through the nested
 * DataSourceFilter, OWNED goes through OwnedFilter, and OWNER goes through UpnFilter on
 * UserInfo.Field.UPN_LOWER, joined from the bookmark's OWNER.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.JoinField;
import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.queryfilter.SystemFilter;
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

    _LAST_MODIFIED(new DbFilter<>(BookmarkInfo.Field.LAST_MODIFIED, DateTime::new), true, true),
    _SYSTEM_ID(new SystemFilter<>(BookmarkInfo.Field.SYSTEM), false, true),
    DATA_SOURCE_ID(new DataSourceFilter(DataSourceInfo.Field.ID), false, false),
    /**
     * The mapper turns an unrecognized type into null rather than an Optional, so isEqualTo
     * receives null for such input.
     */
    DATA_SOURCE_TYPE(new DataSourceFilter(DataSourceInfo.Field.STREAM_TYPE, s -> DataSourceTypeEnum.fromString(s).orElse(null)), false, false),
    ID(new DbFilter<>(BookmarkInfo.Field.ID), false, true),
    DESCRIPTION(new DbFilter<>(BookmarkInfo.Field.DESCRIPTION), false, true),
    GROUP_ID(new DbFilter<>(BookmarkInfo.Field.GROUP_ID), true, true),
    LOCKED(new DbFilter<>(BookmarkInfo.Field.LOCK, Boolean::valueOf), true, false),
    MODIFIED_SINCE(new DbFilter<>(BookmarkInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(BookmarkInfo.Field.NAME), true, true),
    OWNED(new OwnedFilter(), false, false),
    OWNER(new UpnFilter<>(new JoinField(BookmarkInfo.Field.OWNER, UserInfo.class, UserInfo.Field.UPN_LOWER)), true, true),
    /**
     * SEARCH_END_TIME (LTE) and SEARCH_START_TIME (GTE) both test TIME inclusively, so given
     * together they keep bookmarks with start <= TIME <= end, and a bookmark exactly at either
     * bound is kept.
     */
    SEARCH_END_TIME(new DbFilter<>(BookmarkInfo.Field.TIME, DateTime::new, OperatorEnum.LTE), false, false),
    SEARCH_START_TIME(new DbFilter<>(BookmarkInfo.Field.TIME, DateTime::new, OperatorEnum.GTE), false, false),
    TIME(new DbFilter<>(BookmarkInfo.Field.TIME, DateTime::new), true, true);

    private QueryFilter filter;
    private boolean qFilterable;

    BookmarkQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
     * Matches bookmarks by a field of their data source: filterFor joins through
     * BookmarkInfo.Field.DATA_SOURCE and compares parentField with the mapped value.
     */
    private static class DataSourceFilter implements AdvDbFilter<BookmarkInfo> {

        private DbField<DataSourceInfo> parentField;
        private Function<String, Object> valueMapper;

        DataSourceFilter(DbField<DataSourceInfo> parentField) {
            // The identity mapper compares the raw string, as DATA_SOURCE_ID does against the data
            // source id.
            this(parentField, s -> s);
        }

        DataSourceFilter(DbField<DataSourceInfo> parentField, Function<String, Object> valueMapper) {
            this.parentField = parentField;
            this.valueMapper = valueMapper;
        }

        @Override
        public Operation<BookmarkInfo> filterFor(UserInfo currentUser, String value) {
            return BookmarkInfo.Field.DATA_SOURCE.join(parentField.isEqualTo(valueMapper.apply(value)));
        }
    }

    private static class OwnedFilter implements AdvDbFilter<BookmarkInfo> {
        @Override
        public Operation<BookmarkInfo> filterFor(UserInfo currentUser, String value) {
            // parseBoolean is true only for "true" in any letter case, so "yes", "1", empty or
            // null all count as false, which selects bookmarks with no OWNER.
            boolean owned = Boolean.parseBoolean(value);

            return owned
                   ? BookmarkInfo.Field.OWNER.exists()
                   : BookmarkInfo.Field.OWNER.doesNotExist();
        }
    }

    @Override
    public String getName() {
        // For example, SEARCH_START_TIME becomes "search_start_time".
        return name().toLowerCase(Locale.US);
    }
}
