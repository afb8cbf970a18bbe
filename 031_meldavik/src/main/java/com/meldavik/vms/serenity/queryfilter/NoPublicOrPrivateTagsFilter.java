package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.UserInfo;

/**
 * Rows holding no public tag and no private tag of the current user named in the value.
 *
 * @param <DbT> the stored type queried
 */
public class NoPublicOrPrivateTagsFilter<DbT> extends TagsFilterBase<DbT> {

    public NoPublicOrPrivateTagsFilter(DbField<DbT> tagsField) {
        super(tagsField);
    }

    @Override
    public Operation<DbT> filterFor(UserInfo currentUser, String value) {
        return withNone(value, getTagsField(), Query.or(publicTag(), privateTag(currentUser)));
    }
}
