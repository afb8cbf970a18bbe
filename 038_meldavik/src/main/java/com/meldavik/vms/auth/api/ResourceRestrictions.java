package com.meldavik.vms.auth.api;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.LogicalTautology;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OrExpression;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * What the current user may see of one resource type, gathered from the privileges: everything,
 * or the resources inside (or, for excluding privileges, outside) some tags. Starts allowing
 * nothing.
 */
public class ResourceRestrictions {

    private boolean allowsAll;
    private final List<TagInfo> includedTags = new ArrayList<>();
    private final List<TagInfo> excludedTags = new ArrayList<>();

    public void setAllowsAll() {
        allowsAll = true;
    }

    /**
     * Adds a privilege's restriction tag. An excluding privilege without a tag excludes nothing and
     * so allows all; an including one without a tag adds nothing.
     */
    public void addRestrictions(boolean excluding, Optional<TagInfo> restriction) {
        if (restriction.isPresent()) {
            (excluding ? excludedTags : includedTags).add(restriction.get());
        } else if (excluding) {
            allowsAll = true;
        }
    }

    public boolean allowsAll() {
        return allowsAll;
    }

    public boolean allowsNone() {
        return !allowsAll && includedTags.isEmpty() && excludedTags.isEmpty();
    }

    /**
     * The query matching the permitted resources through their tags field: any of the included
     * tags, or lacking any one excluded tag.
     */
    public <T> Operation<T> getQuery(DbField<T> tagsField) {
        if (allowsAll) {
            return new LogicalTautology<>();
        }
        if (allowsNone()) {
            return new LogicalContradiction<>();
        }
        List<Operation<T>> ops = includedTags.stream().map(tagsField::contains).collect(Collectors.toList());
        excludedTags.stream().map(tagsField::doesNotContain).forEach(ops::add);
        return new OrExpression<>(ops);
    }
}
