package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.serenity.queryfilter.DbFilter;

import java.util.Locale;

/**
 * An owner parameter: the value is a user principal name, matched against the owner's lower-cased
 * UPN, so "Bob@Example.com" finds what bob@example.com owns. Sorting uses the same field.
 *
 * @param <DbT> the stored type queried
 */
class UpnFilter<DbT> extends DbFilter<DbT> {

    UpnFilter(DbField<DbT> upnLowerField) {
        super(upnLowerField, upn -> upn.toLowerCase(Locale.US));
    }
}
