package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Shared by the tag parameters (all_tags, no_tags and their private and combined forms). The value
 * is a comma separated list of tag names; a tag is public when it has no owner and private to the
 * user who owns it.
 *
 * @param <DbT> the stored type queried, which holds tags in tagsField
 */
abstract class TagsFilterBase<DbT> implements AdvDbFilter<DbT> {

    private final DbField<DbT> tagsField;

    TagsFilterBase(DbField<DbT> tagsField) {
        this.tagsField = tagsField;
    }

    static Operation<TagInfo> publicTag() {
        return TagInfo.Field.OWNER.doesNotExist();
    }

    static Operation<TagInfo> privateTag(UserInfo user) {
        return TagInfo.Field.OWNER.isEqualTo(user);
    }

    /**
     * Rows holding every named tag of the kind given (all_...).
     */
    static <X> Query<X> withAll(String names, DbField<X> tagsField, Operation<TagInfo> kind) {
        return build(names, name -> tagsField.semiJoin(named(name, kind)));
    }

    /**
     * Rows holding none of the named tags of the kind given (no_...).
     */
    static <X> Query<X> withNone(String names, DbField<X> tagsField, Operation<TagInfo> kind) {
        return build(names, name -> tagsField.antiJoin(named(name, kind)));
    }

    private static Operation<TagInfo> named(String name, Operation<TagInfo> kind) {
        return Query.and(TagInfo.Field.NAME.isEqualTo(name), kind);
    }

    private static <X> Query<X> build(String names, Function<String, Operation<X>> perName) {
        Query<X> query = Query.and();
        Arrays.stream(names.split(","))
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .map(perName)
                .forEach(query::addOperation);
        return query;
    }

    DbField<DbT> getTagsField() {
        return tagsField;
    }
}
