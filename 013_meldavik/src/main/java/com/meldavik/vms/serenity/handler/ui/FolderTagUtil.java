/*
 * Builds database filters over folder tags and walks the folder tag tree. The public methods reach
 * the store through the recursive helpers, which fill a caller-owned set. getTagsAllFilter ANDs
 * together one clause per comma-separated tag name. Each clause ORs "tags field contains T" over
 * every matching tag T and all its folder descendants. Tags are visible only when they have no
 * owner or are owned by the context user.
 */
package com.meldavik.vms.serenity.handler.ui;

import static com.meldavik.vms.util.expressions.Query.and;
import static com.meldavik.vms.util.expressions.Query.or;
import static com.meldavik.vms.vxs.db.types.TagInfo.Field.FOLDER;
import static com.meldavik.vms.vxs.db.types.TagInfo.Field.NAME;
import static com.meldavik.vms.vxs.db.types.TagInfo.Field.PARENT;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class FolderTagUtil {
    private DataStore datastore;
    private Authorization auth;

    public FolderTagUtil(DataStore datastore, Authorization auth) {
        this.datastore = datastore;
        this.auth = auth;
    }

    /**
     * The result holds only descendants, not parentTag itself. Each one reached is a folder tag.
     */
    public Set<TagInfo> getAllChildrenTags(TagInfo parentTag) {
        HashSet<TagInfo> childTags = new HashSet<>();
        getChildrenTags(parentTag, childTags);
        return childTags;
    }

    /**
     * Collects the chain of parents up to the root, then returns only their ids. Because a set is
     * used first, the list has no set order.
     */
    public List<String> getAllAncestorTagsIds(TagInfo tag) {
        HashSet<TagInfo> ancestorTags = new HashSet<>();
        getAncestorTags(tag, ancestorTags);
        return ancestorTags.stream().map(t -> t.getId())
                .collect(Collectors.toList());
    }

    /**
     * Searches depth-first. Each level costs one datastore query for folder tags whose parent is
     * the given tag. The contains check skips a child already collected, so a tag reached twice is
     * not expanded again.
     */
    private void getChildrenTags(TagInfo tag, HashSet<TagInfo> children) {
        List<TagInfo> childrenOfTag = datastore.readAll(TagInfo.class,
            and(
                FOLDER.isEqualTo(true),
                PARENT.isEqualTo(tag)
            )
        );

        for (TagInfo child : childrenOfTag) {
            if (!children.contains(child)) {
                children.add(child);
                getChildrenTags(child, children);
            }
        }
    }

    private void getAncestorTags(TagInfo tag, HashSet<TagInfo> ancestors) {
        // The root has an empty parent. The extra null check also stops the walk when the Optional
        // holds a null tag.
        if (tag.getParent().isPresent()) {
            TagInfo parentTag = tag.getParent().get();
            if (parentTag != null) {
                ancestors.add(parentTag);
                getAncestorTags(parentTag, ancestors);
            }
        }
    }

    /**
     * Example: "a,b" gives and(clauseFor(a), clauseFor(b)). An entity must then carry some tag
     * from each name's tree to match.
     */
    public <T extends EntityBase> Operation<T> getTagsAllFilter(String tagsAllString, DbField<T> tagsField) {
        Query<T> dbFilter = Query.and();
        List<String> requiredTags = StringUtils.parseDelimitedList(tagsAllString, ",");
        for (String name : requiredTags) {
            dbFilter.addOperation(getTagsAllFilterForTag(name, tagsField));
        }
        return dbFilter;
    }

    private <T extends EntityBase> Operation<T> getTagsAllFilterForTag(String name, DbField<T> tagsField) {
        // Two tags may share a name under different owners, so several tags can match. Every
        // visible one is included in the OR below.
        Query<TagInfo> q = or(
                TagInfo.Field.OWNER.doesNotExist(),
                TagInfo.Field.OWNER.isEqualTo(auth.getContextUser().get()));
        List<TagInfo> tags = datastore
                .readAll(TagInfo.class, and(q, NAME.isEqualTo(name)));
        // A contradiction inside the outer AND makes the whole filter match nothing.
        if (tags.isEmpty()) {
            // An unknown tag name can match nothing
            return new LogicalContradiction();
        }

        Query<T> ret = or();
        for (TagInfo tag : tags) {
            ret.addOperation(tagsField.contains(tag));
            // Expands the tag to its whole subtree, so an entity tagged only with a subfolder
            // still matches the parent name.
            getAllChildrenTags(tag)
                .forEach(child -> ret.addOperation(tagsField.contains(child)));
        }

        return ret;
    }
}
