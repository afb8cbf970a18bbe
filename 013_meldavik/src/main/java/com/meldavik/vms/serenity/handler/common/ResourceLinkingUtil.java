/*
 * Adds a collection of referenced resources to a tag and returns event properties for each link
 * that took effect. For each ref it loads the entity from the DataStore using the class TagUtil
 * derives from the ref. It then checks that the entity exists and that the caller may READ it, and
 * calls TagUtil.addResource. Only refs for which that call returns true produce an event map.
 */
package com.meldavik.vms.serenity.handler.common;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.TagUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ResourceLinkingUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceLinkingUtil.class);

    private DataStore dataStore;
    private Authorization auth;

    @Inject
    public ResourceLinkingUtil(final DataStore dataStore,
                               final Authorization auth) {
        this.dataStore = dataStore;
        this.auth = auth;
    }

    public List<Map<EventPropertyKey, Object>> linkAll(final Collection<ResourceRef> refs,
                                                       final TagInfo tag) {
        // Sized for at most one event per ref; an empty collection of refs gives an empty list.
        List<Map<EventPropertyKey, Object>> events = new ArrayList<>(refs.size());

        refs.forEach(ref -> {
            final Optional<? extends EntityWithId> resourceOpt = dataStore.getById(TagUtil.getRefClass(ref),
                    ref.getResourceRefId());

            // These checks run inside the loop, so refs earlier in the collection are already
            // linked to the tag by the time a later ref is checked.
            SerenityPreconditions.checkValid(resourceOpt.isPresent(), "id");
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ref.getResourceRefTypeEnum(),
                    resourceOpt.get(), ref.getResourceRefId(), CrudOperationEnum.READ));

            LOG.trace("Linking {} to {}", resourceOpt.get(), tag);
            final boolean fired = TagUtil.addResource(resourceOpt.get(),
                    tag);

            // No event map is added when addResource returns false.
            if (fired) {
                final Map<EventPropertyKey, Object> props = new HashMap<>();
                // Internal tags leave out the tag id, tag name and resource type. The resource id,
                // and the resource name when TagUtil finds one, are added for every linked ref.
                if (!tag.isInternal()) {
                    props.put(EventPropertyKey.TAG_ID, tag.getId());
                    tag.getName().ifPresent(name -> props.put(EventPropertyKey.TAG_NAME, name));
                    props.put(EventPropertyKey.RESOURCE_TYPE, ref.getResourceRefTypeEnum());
                }
                props.put(EventPropertyKey.RESOURCE_ID, ref.getResourceRefId());
                TagUtil.getName(resourceOpt.get()).ifPresent(name -> props.put(EventPropertyKey.RESOURCE_NAME, name));
                events.add(props);
            }
        });

        return events;
    }

}
