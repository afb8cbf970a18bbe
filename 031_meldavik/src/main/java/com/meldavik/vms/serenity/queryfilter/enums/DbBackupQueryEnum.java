package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.BackupStatusEnum;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.DbBackupInfo;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Query keys for database backups; each constant pairs a filter with its sort and q filter flags.
 */
public enum DbBackupQueryEnum implements QueryEnum {
    _LAST_MODIFIED(new DbFilter<>(DbBackupInfo.Field.LAST_MODIFIED, DateTime::new), true, false),
    COMPLETED(new DbFilter<>(DbBackupInfo.Field.COMPLETED, DateTime::new), true, true),
    ID(new DbFilter<>(DbBackupInfo.Field.ID), false, true),
    INITIATED(new DbFilter<>(DbBackupInfo.Field.INITIATED, DateTime::new), true, true),
    MODIFIED_SINCE(new DbFilter<>(DbBackupInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    STATUS(new DbFilter<>(DbBackupInfo.Field.STATUS, BackupStatusEnum::fromString), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    DbBackupQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
        return name().toLowerCase(Locale.US);
    }
}
