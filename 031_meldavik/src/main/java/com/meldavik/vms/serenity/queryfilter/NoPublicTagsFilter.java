package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.UserInfo;

/**
 * Rows holding none of the public tags named in the value.
 *
 * @param <DbT> the stored type queried
 */
public class NoPublicTagsFilter<DbT> extends TagsFilterBase<DbT> {

    public NoPublicTagsFilter(DbField<DbT> tagsField) {
        super(tagsField);
    }

    @Override
    public Operation<DbT> filterFor(UserInfo currentUser, String value) {
        return withNone(value, getTagsField(), publicTag());
    }
}
