/*
 * Turns stored device, data-source, drawing and user records into API resources for the current
 * request. Each translateX method builds a new filter instance from the request URI and the
 * context user, runs the records through the matching per-type translator, and sorts whatever
 * passes. The two translate entry points choose which of these methods to run, either from the
 * resources linked to a tag or from an explicit resource type. The per-type translators and the
 * Authorization arrive through the @Inject bind methods and must be bound before any translation
 * runs. The static linkAll attaches referenced resources to a tag and returns one event-property
 * map for each reference.
 */
package com.meldavik.vms.serenity.translator;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.user.UserTranslator;
import com.meldavik.vms.serenity.queryfilter.SortExpression;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.DataSourceQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.DeviceQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.DrawingQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.UserQueryEnum;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.Drawing;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.User;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DrawingInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.TagUtil;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = ResourcesTranslator.class)
public class ResourcesTranslator {
    private static final Logger LOG = LoggerFactory.getLogger(ResourcesTranslator.class);
    /**
     * These are built once in the static block below and shared by every call. Name is the first
     * key and id breaks ties, so two devices or data sources with the same name still come out in
     * a fixed order.
     */
    private static final SortExpression<Device> DEVICE_SORT;
    private static final SortExpression<DataSource> DATA_SOURCE_SORT;
    static {
        DEVICE_SORT = new SortExpression<>();
        DEVICE_SORT.addClause(Device::getName, true);
        DEVICE_SORT.addClause(Device::getId, true);
        DATA_SOURCE_SORT = new SortExpression<>();
        DATA_SOURCE_SORT.addClause(DataSource::getName, true);
        DATA_SOURCE_SORT.addClause(DataSource::getId, true);
    }

    /**
     * There is one filter factory per resource kind, each pairing that resource's field enum with
     * its query enum. Every translate call creates a new Instance from its factory instead of
     * reusing an earlier one.
     */
    private UltraFilter<Device, DeviceInfo> deviceFilterFactory = UltraFilter.create(Device.FieldEnum.class, DeviceQueryEnum.class);
    private UltraFilter<DataSource, DataSourceInfo> dataSourceFilterFactory = UltraFilter.create(DataSource.FieldEnum.class, DataSourceQueryEnum.class);
    private UltraFilter<Drawing, DrawingInfo> drawingFilterFactory = UltraFilter.create(Drawing.FieldEnum.class, DrawingQueryEnum.class);
    private UltraFilter<User, UserInfo> userFilterFactory = UltraFilter.create(User.FieldEnum.class, UserQueryEnum.class);
    private DataSourceTranslator dataSourceTranslator;
    private UserTranslator userTranslator;
    private DeviceTranslator deviceTranslator;
    private DrawingTranslator drawingTranslator;
    private Authorization auth;


    @Inject
    public void bindDataSourcesTranslator(final DataSourceTranslator dst) {
        this.dataSourceTranslator = dst;
    }

    @Inject
    public void bindDevicesTranslator(final DeviceTranslator dt) {
        this.deviceTranslator = dt;
    }

    @Inject
    public void bindDrawingTranslator(final DrawingTranslator dt) {
        this.drawingTranslator = dt;
    }

    @Inject
    public void bindAuth(final Authorization auth) {
        this.auth = auth;
    }

    @Inject
    public void bindUserTranslator(final UserTranslator ut) {
        this.userTranslator = ut;
    }

    /**
     * Translates the resources linked to a tag. With a resource_type query parameter only its
     * first value is used: "Device" or "DataSource" returns that kind alone, and any other value
     * falls through to the empty stream at the end. Without the parameter, all four kinds are
     * returned: devices, then data sources, then users, then drawings. Each kind is sorted on its
     * own, so the combined stream is not sorted as a whole.
     */
    public Stream<? extends SerenityResource> translate(final UriInfo uri, final TagInfo tag) {
        if(uri.getQueryParameters().containsKey("resource_type"))
            switch (uri.getQueryParameters().getFirst("resource_type")) {
                case "Device":
                    return translateDevices(uri, tag.getDevices().stream());
                case "DataSource":
                    return translateDataSources(uri, tag.getDataSources().stream());
            }
        else {
            LOG.trace("Translating resources of tag {} on {}", tag.getId(), uri);
            return Stream.concat(
                    Stream.concat(translateDevices(uri, tag.getDevices().stream()), translateDataSources(uri, tag.getDataSources().stream())),
                    Stream.concat(translateUsers(uri, tag.getUsers().stream()), translateDrawing(uri, tag.getDrawings().stream())));
        }
        return Stream.empty();
    }

    /**
     * Sends a stream of entities to the translator for type. The casts are unchecked, so the
     * caller must pass elements that match type; a mismatch shows up as a ClassCastException only
     * when the elements are consumed.
     */
    public Stream<? extends SerenityResource> translate(final ResourceTypeEnum type, final UriInfo uri, final Stream<? extends EntityWithId> stream) {

        switch (type) {
        case DEVICE:
            return translateDevices(uri, (Stream<DeviceInfo>) stream);
        case DATA_SOURCE:
            return translateDataSources(uri, (Stream<DataSourceInfo>) (Stream) stream);
        case DRAWING:
            return translateDrawing(uri, (Stream<DrawingInfo>) stream);
        case USER:
            return translateUsers(uri, (Stream<UserInfo>) stream);
        }
        // Any other enum value ends here, for example TAG or VOLUMES.
        throw new IllegalArgumentException("Unsupported type");
    }

    public Stream<User> translateUsers(final UriInfo uri, final Stream<UserInfo> users) {
        // Users go through translateWithAuthCheck and are ordered by the string form of their
        // name. Because sorted is stateful, the whole filtered stream is consumed before the first
        // user is emitted.
        UltraFilter<User, UserInfo>.Instance filter = userFilterFactory.newInstance(uri, auth.getContextUser());
        return filter.process(users, userTranslator::translateWithAuthCheck)
                .sorted(Comparators.forField((User user) -> user.getName().toString()));
    }

    public Stream<DataSource> translateDataSources(final UriInfo uri, final Stream<DataSourceInfo> dataSources) {
        // The filter runs first, and only the data sources that survive it are sorted by the
        // shared DATA_SOURCE_SORT.
        UltraFilter<DataSource, DataSourceInfo>.Instance filter = dataSourceFilterFactory.newInstance(uri, auth.getContextUser());
        return filter.process(dataSources, dataSourceTranslator::translate)
                .sorted(DATA_SOURCE_SORT);
    }

    public Stream<Device> translateDevices(final UriInfo uri, final Stream<DeviceInfo> devices) {
        UltraFilter<Device, DeviceInfo>.Instance filter = deviceFilterFactory.newInstance(uri, auth.getContextUser());
        return filter.process(devices, deviceTranslator::translate)
                .sorted(DEVICE_SORT);
    }

    public Stream<Drawing> translateDrawing(final UriInfo uri, final Stream<DrawingInfo> drawings) {
        // Unlike devices and data sources, drawings are ordered by name alone, with no id
        // tie-breaker.
        UltraFilter<Drawing, DrawingInfo>.Instance filter = drawingFilterFactory.newInstance(uri, auth.getContextUser());
        return filter.process(drawings, drawingTranslator::translate)
                .sorted(Comparators.forField(Drawing::getName));
    }

    /**
     * Links each referenced resource to tag and returns one event-property map per ref, in the
     * order of refs. For each ref, the entity is loaded by the class TagUtil derives from the ref,
     * checked for existence and READ permission, and only then added to the tag. The checks run
     * inside the loop, so earlier refs are already added to the tag before later ones are checked.
     * TAG_NAME and RESOURCE_NAME are put only when present, so consumers must treat those two keys
     * as optional.
     */
    public static List<Map<EventPropertyKey, Object>> linkAll(final Collection<ResourceRef> refs, final TagInfo tag, final Authorization auth, final DataStore dataStore) {
        List<Map<EventPropertyKey, Object>> ev = new ArrayList<Map<EventPropertyKey, Object>>(refs.size());
        for (ResourceRef ref : refs) {
            Optional<? extends EntityWithId> resource = dataStore.getById(TagUtil.getRefClass(ref), ref.getResourceRefId());
            // This check guards the resource.get() calls that follow; get() on an empty Optional
            // would throw NoSuchElementException.
            Preconditions.checkValid(resource.isPresent(), "id");
            Preconditions.checkAuthorization(auth.isPermissible(ref.getResourceRefTypeEnum(), resource.get(), ref.getResourceRefId(), CrudOperationEnum.READ));

            // The tag changes only after both checks for this ref have been made.
            TagUtil.addResource(resource.get(), tag);

            Map<EventPropertyKey, Object> props = new HashMap<>();
            props.put(EventPropertyKey.TAG_ID, tag.getId());
            tag.getName().ifPresent(name -> props.put(EventPropertyKey.TAG_NAME, name));
            props.put(EventPropertyKey.RESOURCE_ID, ref.getResourceRefId());
            props.put(EventPropertyKey.RESOURCE_TYPE, ref.getResourceRefTypeEnum());
            TagUtil.getName(resource.get()).ifPresent(name -> props.put(EventPropertyKey.RESOURCE_NAME, name));
            ev.add(props);
        }
        return ev;
    }

}
