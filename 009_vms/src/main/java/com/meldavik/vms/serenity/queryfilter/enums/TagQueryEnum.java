package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.PreFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Upn;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;
import java.util.function.Predicate;

import org.joda.time.DateTime;

/**
 * Query filters to use when querying tags via the resource api.
 */
public enum TagQueryEnum implements QueryEnum {
    /**
     * Specifies if the result of this request should be filtered by systemId
     */
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),

    /**
     * Tag's id. Sorting allowed.
     */
    ID(new DbFilter<>(TagInfo.Field.ID), true, true),

    /**
     * Only entities last modified after the time passed are returned.
     */
    MODIFIED_SINCE(new DbFilter<>(TagInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),

    /**
     * Tag's name. Sorting allowed.
     */
    NAME(new DbFilter<>(TagInfo.Field.NAME), true, true),

    /**
     * Tag has an owner or not. Sorting allowed.
     */
    OWNED(new OwnedFilter(), true, false),

    /**
     * Tag's owner. Sorting allowed.
     */
    OWNER(new OwnerFilter(), true, true),

    /**
     * Tag's resource id. Sorting not allowed.
     */
    RESOURCE_ID(QueryFilter.IMPLEMENTED_BY_HANDLER, false, false),

    /**
     * Tag's resource type. No sorting allowed.
     */
    RESOURCE_TYPE(new ResourceTypeFilter(), false, false);

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private QueryFilter filter;
    private boolean qFilterable;
    private boolean sortable;


    /**
     * Construct a new filter enum.
     *
     * @param filter      the filter to use
     * @param sortable    does this filter allow sorting
     * @param qFilterable can this filter be used in a q filter
     */
    TagQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
        // The constructor takes sortable before qFilterable, the reverse of the field order.
        // Swapping the two booleans in a constant silently swaps their meanings.
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    /**
     * Pre fetch filters. These should be used to exclude elements
     * from being selected for inclusion in resource lists.
     */
    private static class ResourceTypeFilter implements PreFilter<TagInfo> {
        @Override
        public Predicate<TagInfo> filterFor(String value, UserInfo contextUser) {
            // Only DATA_SOURCE and DEVICE select any tags. Every other resource type gets a
            // predicate that rejects all tags, so the result list is empty.
            ResourceTypeEnum type = ResourceTypeEnum.fromString(value);
            switch (type) {
                // Keeps tags attached to at least one data source; the DEVICE case does the same
                // for devices.
                case DATA_SOURCE: return t -> !t.getDataSources().isEmpty();
                case DEVICE: return t -> !t.getDevices().isEmpty();
                default: return t -> false;
            }
        }
    }

    /**
     * A filter that can be used in two ways.
     * <ol>
     *     <li>As a {@link AdvDbFilter} when the API request will result
     *     in direct interaction with the DB api.</li>
     *     <li>As a {@link PreFilter} used to exclude DB queries from being returned from an API request.</li>
     * </ol>
     */
    private static class OwnedFilter implements AdvDbFilter<TagInfo>, PreFilter<TagInfo> {
        @Override
        public Operation<TagInfo> filterFor(UserInfo currentUser, String value) {
            // parseBoolean is true only for "true" in any case. Any other value, including null or
            // "yes", asks for tags without an owner.
            boolean owned = Boolean.parseBoolean(value);
            return owned ? TagInfo.Field.OWNER.exists() : TagInfo.Field.OWNER.doesNotExist();
        }

        @Override
        public Predicate<TagInfo> filterFor(String value, UserInfo contextUser) {
            // Parses the value the same way as the DB variant, so pre-filtering and DB querying
            // agree on the same input.
            boolean owned = Boolean.parseBoolean(value);
            return tag -> owned == tag.getOwner().isPresent();
        }
    }

    /**
     * Only applies to db ({@link AdvDbFilter}) queries. Manually map a UPN into the
     * corresponding db user to filter the query against.
     */
    private static class OwnerFilter implements AdvDbFilter<TagInfo> {
        @Override
        public Operation<TagInfo> filterFor(UserInfo currentUser, String value) {
            Upn upn = Upn.parseUpn(value);
            // The user name is matched ignoring case, while the domain is compared exactly.
            Query<UserInfo> ownerQ = Query.and(UserInfo.Field.NAME.isEqualIgnoringCase(upn.getUserName()));
            if (upn.getDomain().isPresent()) {
                ownerQ.addOperation(UserInfo.Field.DOMAIN.isEqualTo(upn.getDomain().get()));
            } else {
                // A UPN with no domain matches only users that have no domain, not users in any
                // domain.
                ownerQ.addOperation(UserInfo.Field.DOMAIN.doesNotExist());
            }

            // Restricts tags to those whose OWNER refers to a user matched by ownerQ.
            return TagInfo.Field.OWNER.join(ownerQ);
        }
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
        // Lower-cases the constant name with a fixed locale, e.g. RESOURCE_TYPE becomes
        // "resource_type".
        return name().toLowerCase(Locale.US);
    }
}
