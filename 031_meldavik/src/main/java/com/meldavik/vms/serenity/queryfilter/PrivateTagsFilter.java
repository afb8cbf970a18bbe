package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.UserInfo;

/**
 * Rows holding every private tag of the current user named in the value.
 *
 * @param <DbT> the stored type queried
 */
public class PrivateTagsFilter<DbT> extends TagsFilterBase<DbT> {

    public PrivateTagsFilter(DbField<DbT> tagsField) {
        super(tagsField);
    }

    @Override
    public Operation<DbT> filterFor(UserInfo currentUser, String value) {
        return buildQuery(value, getTagsField(), currentUser);
    }

    public static <X> Query<X> buildQuery(String names, DbField<X> tagsField, UserInfo user) {
        return withAll(names, tagsField, privateTag(user));
    }
}
