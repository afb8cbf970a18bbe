/*
 * Serves one page of resources attached to a tag, using the per-type pagers built in the
 * constructor. When no resource type is requested, the page starts with data sources; if those run
 * out before the requested count, it continues with devices, so the caller sees one ordered list.
 * Each per-type instance comes from getInstance, which narrows its query by the current user's
 * restrictions and by the tag, and for most types excludes deleted items. processResults
 * translates every fetched entity into its API resource and appends it to a single builder. The
 * header of the last instance queried becomes the response's collection header.
 */
package com.meldavik.vms.serenity.handler.paging;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.handler.monitors.MonitorTranslator;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper.Instance;
import com.meldavik.vms.serenity.handler.user.UserTranslator;
import com.meldavik.vms.serenity.queryfilter.enums.DataSourceQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.DeviceQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.DrawingQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.MonitorQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.RelayOutputQueryEnum;
import com.meldavik.vms.serenity.queryfilter.enums.UserQueryEnum;
import com.meldavik.vms.serenity.translator.DataSourceTranslator;
import com.meldavik.vms.serenity.translator.DeviceTranslator;
import com.meldavik.vms.serenity.translator.DrawingTranslator;
import com.meldavik.vms.serenity.translator.RelayOutputTranslator;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.Drawing;
import com.meldavik.vms.serenity.types.Monitor;
import com.meldavik.vms.serenity.types.RelayOutput;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.User;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.expressions.LogicalContradiction;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DrawingInfo;
import com.meldavik.vms.vxs.db.types.MonitorInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregate paging to return an ordered list of paged resources.
 */
public class ResourcesPaging {

    /**
     * Names the query parameter that records which type a continuation query resumes at;
     * getResourcesInternal adds it to the follow-on URI, and getResources reads it back together
     * with resource_type.
     */
    static final String TYPE_POSITION = "type_position";

    private static final Logger LOG = LoggerFactory.getLogger(ResourcesPaging.class);

    /**
     * Sets the order in which an untyped listing moves from one type to the next, data sources
     * before devices.
     */
    private static final List<ResourceTypeEnum> typeSequence = ImmutableList.of(
            ResourceTypeEnum.DATA_SOURCE,
            ResourceTypeEnum.DEVICE);

    /**
     * Holds one factory per resource type, all created in the constructor from the shared helper;
     * getInstance draws a fresh pager instance from them for each query.
     */
    private SerenityPagingHelper.Factory<DataSource, DataSourceInfo> dataSourcePager;
    private SerenityPagingHelper.Factory<Device, DeviceInfo> devicePager;
    private SerenityPagingHelper.Factory<User, UserInfo> usersPager;
    private SerenityPagingHelper.Factory<Drawing, DrawingInfo> drawingPager;
    private SerenityPagingHelper.Factory<RelayOutput, RelayOutputInfo> relayOutputPager;
    private SerenityPagingHelper.Factory<Monitor, MonitorInfo> monitorPager;
    private Authorization auth;
    private DataSourceTranslator dataSourceTranslator;
    private UserTranslator userTranslator;
    private DeviceTranslator deviceTranslator;
    private DrawingTranslator drawingTranslator;
    private RelayOutputTranslator relayOutputTranslator;
    private MonitorTranslator monitorTranslator;

    @Inject
    public ResourcesPaging(Authorization auth,
                           DataSourceTranslator dataSourceTranslator,
                           DeviceTranslator deviceTranslator,
                           DrawingTranslator drawingTranslator,
                           UserTranslator userTranslator,
                           RelayOutputTranslator relayOutputTranslator,
                           MonitorTranslator monitorTranslator,
                           SerenityPagingHelper pagingHelper) {
        this.auth = auth;
        this.dataSourceTranslator = dataSourceTranslator;
        this.deviceTranslator = deviceTranslator;
        this.drawingTranslator = drawingTranslator;
        this.userTranslator = userTranslator;
        this.relayOutputTranslator = relayOutputTranslator;
        this.monitorTranslator = monitorTranslator;

        // Each factory is given the stored info class, its ID field, the API field enum and the
        // query enum for that type.
        dataSourcePager = pagingHelper.newFactory(DataSourceInfo.class,
                DataSourceInfo.Field.ID,
                DataSource.FieldEnum.class,
                DataSourceQueryEnum.class);
        devicePager = pagingHelper.newFactory(DeviceInfo.class,
                DeviceInfo.Field.ID,
                Device.FieldEnum.class,
                DeviceQueryEnum.class);
        usersPager = pagingHelper.newFactory(UserInfo.class,
                UserInfo.Field.ID,
                User.FieldEnum.class,
                UserQueryEnum.class);
        drawingPager = pagingHelper.newFactory(DrawingInfo.class,
                DrawingInfo.Field.ID,
                Drawing.FieldEnum.class,
                DrawingQueryEnum.class);
        relayOutputPager = pagingHelper.newFactory(RelayOutputInfo.class,
                RelayOutputInfo.Field.ID,
                RelayOutput.FieldEnum.class,
                RelayOutputQueryEnum.class);
        monitorPager = pagingHelper.newFactory(MonitorInfo.class,
                MonitorInfo.Field.ID,
                Monitor.FieldEnum.class,
                MonitorQueryEnum.class);
    }

    public Resources getResources(TagInfo tag, UriInfo requestCtx) {
        // A NONE value is filtered out and treated like an absent parameter, so only a usable
        // resource_type stops the fall-through to devices.
        Optional<ResourceTypeEnum> typeOpt = Optional.ofNullable(
                requestCtx.getQueryParameters().getFirst("resource_type"))
                .map(ResourceTypeEnum::fromString).filter(type -> type != ResourceTypeEnum.NONE);
        Optional<ResourceTypeEnum> typePosition = Optional.ofNullable(
                requestCtx.getQueryParameters().getFirst(TYPE_POSITION))
                .map(ResourceTypeEnum::fromString).filter(type -> type != ResourceTypeEnum.NONE);
        // If neither parameter yields a type, DATA_SOURCE is used, which is the first entry of
        // typeSequence.
        ResourceTypeEnum queryType = OptionalUtil.or(typePosition, typeOpt).orElse(ResourceTypeEnum.DATA_SOURCE);

        Instance<? extends SerenityResource, ? extends EntityWithId> instance =
                getInstance(requestCtx.getRequestUri(), requestCtx.getQueryParameters(), tag, queryType);
        Hints hints = instance.getHints();

        // When the pager hints carry no total and no explicit type was requested, the total is
        // counted here so the listing across types can report it.
        if (!hints.totalItems.isPresent() && !typeOpt.isPresent()) {
            //request the total items
            int total = instance.queryTotalItems();
            // The device count is added to the first instance's count; for example, 30 matching
            // data sources and 12 matching devices give a total of 42.
            Instance<?, ?> devInstance = getInstance(requestCtx.getRequestUri(), requestCtx.getQueryParameters(), tag, ResourceTypeEnum.DEVICE);
            total += devInstance.queryTotalItems();
            hints.totalItems = Optional.of(total);
        }

        return getResourcesInternal(queryType, typeOpt, instance, tag, requestCtx);
    }

    private Resources getResourcesInternal(ResourceTypeEnum queryType,
            Optional<ResourceTypeEnum> typeOpt,
            Instance<? extends SerenityResource, ? extends EntityWithId>
            instance,
            TagInfo tag,
            UriInfo requestCtx) {

        // Hints come from the first instance; a continuation query reuses their direction and
        // start index.
        Hints hints = instance.getHints();
        Resources.Builder builder = Resources.builder();

        int totalResults = processResults(instance, builder, queryType, requestCtx);

        // count is the page size requested by the caller, as parsed by the first instance's
        // filter.
        final int count = instance.getFilter().getCount();

        // Fills the page from later types until it holds count items; the loop stops when an
        // explicit resource_type was given or typeSequence is exhausted, so a listing starting at
        // DATA_SOURCE makes at most one continuation query.
        while (totalResults < count) {
            int indexOfNextTypeInSequence = typeSequence.indexOf(queryType) + 1;

            if (typeOpt.isPresent() || indexOfNextTypeInSequence == typeSequence.size()) {
                //cannot continue
                break;
            }

            queryType = typeSequence.get(indexOfNextTypeInSequence);

            //modify pager context
            Map<String, List<String>> qp = new HashMap<>(requestCtx.getQueryParameters());
            // Worked example: with count 50, 30 data sources on this page and hints.startIndex 0,
            // the device query gets count 20 and h_i 30.
            qp.put("count", Collections.singletonList(Integer.toString(count - totalResults)));
            qp.put("h_d", Collections.singletonList(hints.direction));
            // h_d and h_i are set from the first instance's hints and h_u is dropped, so the
            // continuation instance is built from these values rather than from the caller's.
            qp.remove("h_u");
            qp.put("h_i", Collections.singletonList(Integer.toString(
                                hints.startIndex.intValue() + totalResults)));

            URI requestUri = requestCtx.getRequestUri();

            // The new type is recorded as type_position on the URI given to the new instance; a
            // later request that carries it starts at that type in getResources.
            URI modifiedUri = UriBuilder.fromUri(requestUri).queryParam(TYPE_POSITION, queryType).build();

            instance = getInstance(modifiedUri, qp, tag, queryType);

            totalResults += processResults(instance, builder, queryType, requestCtx);
        }

        // The header comes from whichever instance ran last, so after a continuation it describes
        // the device query.
        return builder.collectionHeader(instance.buildHeader()).build();
    }

    private int processResults(Instance<? extends SerenityResource, ? extends EntityWithId> instance,
                               Resources.Builder builder,
                               ResourceTypeEnum queryType,
                               UriInfo requestCtx) {

        // Returns the number of entities fetched, which the caller compares with count; an empty
        // result adds nothing and returns 0.
        List<? extends EntityWithId> results = instance.getResults();

        results.stream()
            .map(entity -> translate(queryType, entity, requestCtx))
            .forEach(builder::addResources);

        return results.size();
    }

    /**
     * The cast follows type, so the entity must come from the instance built for the same type.
     * Each translator's Optional is unwrapped with get(), which throws NoSuchElementException when
     * it is empty. The user translator returns the resource directly, and monitors also need the
     * request context.
     */
    private SerenityResource translate(ResourceTypeEnum type, EntityWithId entity, UriInfo requestCtx) {
        switch (type) {
            case DEVICE:
                return deviceTranslator.translate((DeviceInfo) entity).get();
            case DATA_SOURCE:
                return dataSourceTranslator.translate((DataSourceInfo) entity).get();

            case DRAWING:
                return drawingTranslator.translate((DrawingInfo) entity).get();
            case USER:
                return userTranslator.translate((UserInfo) entity);
            case RELAY_OUTPUT:
                return relayOutputTranslator.translate((RelayOutputInfo) entity).get();
            case MONITOR:
                return monitorTranslator.translate(requestCtx, (MonitorInfo) entity).get();
            default:
                LOG.error("Requested to translate resource type {} {}", type, entity);
                // Any type without a case here fails the whole page.
                throw new IllegalArgumentException("Unsupported type");
        }
    }

    private Instance<? extends SerenityResource, ? extends EntityWithId> getInstance(
        URI requestUri, Map<String, List<String>> qp, TagInfo tag, ResourceTypeEnum queryType) {
        // The context user, possibly empty, is passed to every pager instance.
        Optional<UserInfo> contextUser = auth.getContextUser();
        switch (queryType) {
            // Devices filter on their own DELETED flag; data sources, relay outputs and monitors
            // exclude items whose parent device is deleted, through a join; drawings and users
            // have no deleted filter here.
            case DEVICE:
                Instance<Device, DeviceInfo> instance = devicePager.newInstance(requestUri, qp, contextUser);
                Query<DeviceInfo> q = instance.getQuery();
                q.addOperation(auth.getDeviceRestrictions());
                q.addOperation(DeviceInfo.Field.DELETED.isEqualTo(false));
                q.addOperation(DeviceInfo.Field.TAGS.contains(tag));
                return instance;
            case DATA_SOURCE:
                Instance<DataSource, DataSourceInfo> dsInstance =
                    dataSourcePager.newInstance(requestUri, qp, contextUser);
                Query<DataSourceInfo> dsq = dsInstance.getQuery();
                // Data source restrictions are expressed over the tags field, as are those for
                // drawings and relay outputs; devices and users use dedicated restriction queries.
                dsq.addOperation(auth.getRestrictions(queryType)
                                 .getQuery(DataSourceInfo.Field.TAGS));
                dsq.addOperation(
                        DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)));
                dsq.addOperation(DataSourceInfo.Field.TAGS.contains(tag));
                return dsInstance;
            case DRAWING:
                Instance<Drawing, DrawingInfo> drawInstance =
                    drawingPager.newInstance(requestUri, qp, contextUser);
                Query<DrawingInfo> dq = drawInstance.getQuery();
                dq.addOperation(auth.getRestrictions(ResourceTypeEnum.DRAWING)
                                .getQuery(DrawingInfo.Field.TAGS));
                dq.addOperation(DrawingInfo.Field.TAGS.contains(tag));
                return drawInstance;
            case USER:
                Instance<User, UserInfo> usInstance = usersPager.newInstance(requestUri, qp, contextUser);
                Query<UserInfo> ucq = usInstance.getQuery();
                ucq.addOperation(auth.getUserRestrictions());
                ucq.addOperation(UserInfo.Field.TAGS.contains(tag));
                return usInstance;
            case RELAY_OUTPUT:
                Instance<RelayOutput, RelayOutputInfo> roInstance =
                    relayOutputPager.newInstance(requestUri, qp, contextUser);
                Query<RelayOutputInfo> roq = roInstance.getQuery();
                roq.addOperation(auth.getRestrictions(ResourceTypeEnum.RELAY_OUTPUT)
                                 .getQuery(RelayOutputInfo.Field.TAGS));
                roq.addOperation(
                        RelayOutputInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)));
                roq.addOperation(RelayOutputInfo.Field.TAGS.contains(tag));
                return roInstance;
            case MONITOR:
                Instance<Monitor, MonitorInfo> monitorInstance =
                    monitorPager.newInstance(requestUri, qp, contextUser);
                Query<MonitorInfo> mq = monitorInstance.getQuery();
                mq.addOperation(
                        MonitorInfo.Field.PARENT.join(DeviceInfo.Field.DELETED.isEqualTo(false)));
                // Monitors carry no tags in the stored types (there is no tag_monitor table), so
                // no monitor is a resource of a tag.
                mq.addOperation(new LogicalContradiction<>());
                return monitorInstance;
            default:
                // Any type without a case here, NONE included, is answered with 503 Service
                // Unavailable.
                throw new ServiceUnavailableException();
        }

    }
}
