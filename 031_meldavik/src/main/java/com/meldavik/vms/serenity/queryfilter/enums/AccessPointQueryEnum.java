/*
 * Maps each access-point query key to a QueryFilter that turns the caller's string value into a
 * database condition, with flags for whether the key is sortable and whether it is valid in a
 * q-filter. Most keys wrap an AccessPointInfo field in a DbFilter, optionally with a string parser
 * such as DateTime::new and an operator. STATE instead joins to the parent device's state, and
 * HAS_STATUS uses the nested StatusFilter.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.db.api.JoinField;
import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.LocalOnlySystemFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.AccessPointTypeEnum;
import com.meldavik.vms.serenity.types.AccessStatusEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.AccessPointInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum AccessPointQueryEnum implements QueryEnum {

    /**
     * This key filters on the access point LAST_MODIFIED field, the same one that
     * MODIFIED_SINCE uses.
     */
    _LAST_MODIFIED(new DbFilter<>(AccessPointInfo.Field.LAST_MODIFIED, DateTime::new), true, false),
    _SYSTEM_ID(new LocalOnlySystemFilter<>(), false, true),
    /**
     * GT makes the bound strict: a record whose LAST_MODIFIED equals the given time is left out.
     */
    MODIFIED_SINCE(new DbFilter<>(AccessPointInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    ID(new DbFilter<>(AccessPointInfo.Field.ID), true, true),
    NAME(new DbFilter<>(AccessPointInfo.Field.NAME), true, true),
    HAS_STATUS(new StatusFilter(), false, false),
    STATE(new DbFilter<>(new JoinField(AccessPointInfo.Field.PARENT, DeviceInfo.class, DeviceInfo.Field.STATE), DeviceStateEnum::fromString), false, true),
    TYPE(new DbFilter<>(AccessPointInfo.Field.TYPE, AccessPointTypeEnum::fromString), true, true);

    private QueryFilter filter;
    private boolean qFilterable;

    AccessPointQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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

    private static class StatusFilter implements AdvDbFilter<AccessPointInfo> {
        @Override
        public Operation<AccessPointInfo> filterFor(UserInfo currentUser, String value) {
            // fromString yields an Optional, and collapsing it to null sends an unrecognized value
            // such as "bogus" to the no-match branch instead of throwing.
            AccessStatusEnum status = AccessStatusEnum.fromString(value).orElse(null);
            if (status == null) {
                // An unknown status matches no access point
                return AccessPointInfo.Field.ID.doesNotExist();
            }

            // This uses contains, not equality: an access point matches when its STATUS includes
            // the parsed status.
            return AccessPointInfo.Field.STATUS.contains(status);
        }
    }

    @Override
    public String getName() {
        // Locale.US keeps the lowering independent of the default locale, so ID always becomes
        // "id" rather than a dotless-i form, and MODIFIED_SINCE becomes "modified_since".
        return name().toLowerCase(Locale.US);
    }
}
