package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.UserInfo;

/**
 * Rows holding, for every name in the value, a public tag or a private tag of the current user of
 * that name.
 *
 * @param <DbT> the stored type queried
 */
public class PublicOrPrivateTagsFilter<DbT> extends TagsFilterBase<DbT> {

    public PublicOrPrivateTagsFilter(DbField<DbT> tagsField) {
        super(tagsField);
    }

    @Override
    public Operation<DbT> filterFor(UserInfo currentUser, String value) {
        return withAll(value, getTagsField(), Query.or(publicTag(), privateTag(currentUser)));
    }
}
