/*
 * Defines the query parameters accepted for tags, each bound to a filter plus sortable and
 * q-filter flags, passed in that constructor order. Plain fields use DbFilter, with
 * Boolean::valueOf and DateTime::new converting FOLDER and MODIFIED_SINCE values. OWNER matches
 * the owning user's UPN_LOWER field through a JoinField. RESOURCE_ID carries
 * QueryFilter.IMPLEMENTED_BY_HANDLER instead of a filter built here. The remaining advanced
 * filters are small nested classes that map a string value to an Operation on TagInfo.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.db.api.JoinField;
import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.LocalOnlySystemFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.LogicOperation;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum TagQueryEnum implements QueryEnum {
    _SYSTEM_ID(new LocalOnlySystemFilter<TagInfo>(), false, true),

    FOLDER(new DbFilter<>(TagInfo.Field.FOLDER, Boolean::valueOf), false, true),

    ID(new DbFilter<TagInfo>(TagInfo.Field.ID), true, true),

    /**
     * Only tags modified strictly after the parsed instant match, because the operator is GT
     * rather than greater-or-equal.
     */
    MODIFIED_SINCE(new DbFilter<TagInfo>(TagInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),

    NAME(new DbFilter<TagInfo>(TagInfo.Field.NAME), true, true),

    OWNED(new OwnedFilter(), false, false),

    OWNER(new UpnFilter<TagInfo>(new JoinField<>(TagInfo.Field.OWNER, UserInfo.class, UserInfo.Field.UPN_LOWER)), true, true),

    PARENT_ID(new ParentFilter(), false, true),

    RESOURCE_ID(QueryFilter.IMPLEMENTED_BY_HANDLER, false, false),

    RESOURCE_TYPE(new ResourceTypeFilter(), false, false);

    private QueryFilter filter;
    private boolean qFilterable;
    private boolean sortable;

    private TagQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    private static class ResourceTypeFilter implements AdvDbFilter<TagInfo> {

        @Override
        public Operation<TagInfo> filterFor(UserInfo currentUser, String value) {
            ResourceTypeEnum type = ResourceTypeEnum.fromString(value);

            // Only two resource types produce a real condition. DATA_SOURCE matches tags whose
            // data-source list is not empty, and DEVICE matches tags whose device list is not
            // empty. Any other type returns a LogicalContradiction, so the query matches no tags.
            switch (type) {
                case DATA_SOURCE:
                    return new LogicOperation(TagInfo.Field.DATA_SOURCES, OperatorEnum.IS_NOT_EMPTY, null);
                case DEVICE:
                    return new LogicOperation(TagInfo.Field.DEVICES, OperatorEnum.IS_NOT_EMPTY, null);
                default:
                    return (Operation) new LogicalContradiction();
            }
        }
    }

    private static class ParentFilter implements AdvDbFilter<TagInfo> {

        @Override
        public Operation<TagInfo> filterFor(UserInfo currentUser, String value) {

            // Joins through the parent field to match tags whose parent tag has the given id.
            return (Operation) TagInfo.Field.PARENT.join(TagInfo.Field.ID.isEqualTo(value));
        }
    }

    private static class OwnedFilter implements AdvDbFilter<TagInfo> {

        @Override
        public Operation<TagInfo> filterFor(UserInfo currentUser, String value) {

            // Boolean.parseBoolean is true only for "true" in any letter case. Any other value,
            // including null or "yes", selects tags that have no owner.
            boolean owned = Boolean.parseBoolean(value);

            return owned ? TagInfo.Field.OWNER.exists() : TagInfo.Field.OWNER.doesNotExist();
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
        return name().toLowerCase(Locale.US);
    }
}
