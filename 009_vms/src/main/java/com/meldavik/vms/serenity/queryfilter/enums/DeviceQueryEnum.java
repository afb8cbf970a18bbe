/*
 * Maps each device query parameter to the QueryFilter that applies it, with flags for sorting and
 * for validForQFilter; getName gives the lowercased constant name that parameters are matched
 * against. Most constants wrap a DeviceInfo field in a DbFilter, converting the request string
 * into the field's type where needed (Boolean, Ip, DateTime, the state and type enums). The six
 * tag constants all target DeviceInfo.Field.TAGS through different tag filter classes. HAS_STATUS
 * and LICENSE_REQUIRED use nested AdvDbFilter classes because they do not compare one field with
 * one value.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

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
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.EnumSet;
import java.util.Locale;

import org.joda.time.DateTime;

public enum DeviceQueryEnum implements QueryEnum {
    /**
     * Sortable but refused by validForQFilter; MODIFIED_SINCE filters the same field.
     */
    _LAST_MODIFIED(new DbFilter<>(DeviceInfo.Field.LAST_MODIFIED), true, false),
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    ALL_TAGS(new PublicTagsFilter<>(DeviceInfo.Field.TAGS), false, false),
    ALL_PRIVATE_TAGS(new PrivateTagsFilter<>(DeviceInfo.Field.TAGS), false, false),
    ALL_PUBLIC_OR_PRIVATE_TAGS(new PublicOrPrivateTagsFilter<>(DeviceInfo.Field.TAGS), false, false),
    /**
     * Boolean.valueOf yields true only for "true" in any letter case, so any other text filters
     * for uncommissioned devices.
     */
    COMMISSIONED(new DbFilter<>(DeviceInfo.Field.COMMISSIONED, Boolean::valueOf), false, true),
    HAS_STATUS(new StatusFilter(), false, false),
    ID(new DbFilter<>(DeviceInfo.Field.ID), true, true),
    /**
     * Converted by the Ip constructor from util.network, a different Ip class from the one that
     * DataSourceQueryEnum uses.
     */
    IP(new DbFilter<>(DeviceInfo.Field.IP, Ip::new), true, true),
    LICENSE_REQUIRED(new LicenseRequiredFilter(), true, true),
    MODEL(new DbFilter<>(DeviceInfo.Field.MODEL), true, true),
    /**
     * Strict GT: a device modified exactly at the given instant is excluded.
     */
    MODIFIED_SINCE(new DbFilter<>(DeviceInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(DeviceInfo.Field.NAME), true, true),
    NO_TAGS(new NoPublicTagsFilter<>(DeviceInfo.Field.TAGS), false, false),
    NO_PRIVATE_TAGS(new NoPrivateTagsFilter<>(DeviceInfo.Field.TAGS), false, false),
    NO_PUBLIC_OR_PRIVATE_TAGS(new NoPublicOrPrivateTagsFilter<>(DeviceInfo.Field.TAGS), false, false),
    SERIAL(new DbFilter<>(DeviceInfo.Field.SERIAL), true, true),
    STATE(new DbFilter<>(DeviceInfo.Field.STATE, DeviceStateEnum::fromString), true, true),
    TYPE(new DbFilter<>(DeviceInfo.Field.TYPE, DeviceTypeEnum::fromString), true, true),
    VENDOR(new DbFilter<>(DeviceInfo.Field.VENDOR), true, true),
    VERSION(new DbFilter<>(DeviceInfo.Field.VERSION), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    DeviceQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
     * Matches devices by one status; DeviceStatusEnum.fromString returns an Optional, and an empty
     * one becomes null and is handled below.
     */
    private static class StatusFilter implements AdvDbFilter<DeviceInfo> {
        @Override
        public Operation<DeviceInfo> filterFor(UserInfo currentUser, String value) {
            DeviceStatusEnum status = DeviceStatusEnum.fromString(value).orElse(null);
            if (status == null) {
                // An unknown status matches nothing
                return DeviceInfo.Field.ID.doesNotExist();
            }
            // Uses contains, so a device matches when the requested status is one of those held in
            // STATUS.
            return DeviceInfo.Field.STATUS.contains(status);
        }
    }

    private static class LicenseRequiredFilter implements AdvDbFilter<DeviceInfo> {
        /**
         * Built once and shared by every call; only these three device types count as needing a
         * license.
         */
        private static final EnumSet<DeviceTypeEnum> TYPES_REQUIRING_LICENSE =
                EnumSet.of(DeviceTypeEnum.CAMERA, DeviceTypeEnum.ENCODER, DeviceTypeEnum.ALL_IN_ONE);

        @Override
        public Operation<DeviceInfo> filterFor(UserInfo currentUser, String value) {
            // Filtering for `licenseRequired=true` returns all devices that require a license, filtering for false
            // returns all devices that don't require a license.
            if (Boolean.parseBoolean(value)) {
                // licenseRequired=TRUE also takes this branch because parseBoolean ignores case,
                // while "1" or "yes" fall through to isNotIn.
                return DeviceInfo.Field.TYPE.isIn(TYPES_REQUIRING_LICENSE);
            }
            return DeviceInfo.Field.TYPE.isNotIn(TYPES_REQUIRING_LICENSE);
        }
    }
}
