/*
 * Serves the REST endpoints that list, create, read, rename, delete and merge tags, and that link
 * or unlink resources to them. Each request is checked through Authorization and Preconditions,
 * then read or written in the DataStore inside a transaction or read-only block, and most changes
 * are followed by an event sent to EventReporting. addTag creates tags with no owner and
 * addPrivateTag creates tags owned by the calling user; listings filter on that owner field. Tag
 * listings are paged by a factory that start builds from the injected services, so the binders
 * must run before start. Public static helpers build the URI of each endpoint from PATH.
 */
package com.meldavik.vms.serenity.handler.ui;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.ReversePatchBuilder;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.AdvancedPagingSessionFactory;
import com.meldavik.vms.serenity.handler.paging.PagingHandler;
import com.meldavik.vms.serenity.handler.paging.SimplePagingSession;
import com.meldavik.vms.serenity.queryfilter.UltraFilter;
import com.meldavik.vms.serenity.queryfilter.enums.TagQueryEnum;
import com.meldavik.vms.serenity.translator.ResourcesTranslator;
import com.meldavik.vms.serenity.translator.TagTranslator;
import com.meldavik.vms.serenity.types.CollectionHeader;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewTag;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Resources;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SerenityResourceRefs;
import com.meldavik.vms.serenity.types.Tag;
import com.meldavik.vms.serenity.types.Tags;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;
import com.meldavik.vms.vxs.db.types.TagUtil;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/system/tags")
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@Authorized({ResourceTypeEnum.TAG, ResourceTypeEnum.TAG_PRIVATE})
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_TAGS, modes = ProductInformation.ProductType.VXPRO)
@Component
public class TagsHandler implements RestSingleton {

  // Must match the class-level @Path value, because every static URI helper below builds on this
  // constant rather than on the annotation.
  public static final String PATH = "/system/tags";
  private static final String RESOURCE_ID = "resource_id";
  // Generated once when the class loads, so it names no user the caller could choose. getAllTags
  // asks for READ permission on this id when no user id is given, and narrows the results if that
  // is refused.
  private static final String RANDOM_GUID = UUID.randomUUID().toString();
  // This and the next templates carry a {tag_id} segment that JAX-RS fills from
  // @PathParam("tag_id") and that the URI helpers fill through UriBuilder.build(id).
  private static final String LINK = "/{tag_id}/link";
  private static final String UNLINK = "/{tag_id}/unlink";
  private static final String MERGE = "/{tag_id}/merge";
  private static final String RESOURCES = "/{tag_id}/resources";
  private static final String RESOURCE_REFS = "/{tag_id}/resource_refs";
  private static final Logger LOG = LoggerFactory.getLogger(TagsHandler.class);
  // Relative sub-path of the POST that creates an ownerless tag; the collection links built by
  // createUriForPublicTag use the same string.
  private static final String ADD_TAG = "add_tag";
  private static final String ADD_PRIVATE_TAG = "add_private_tag";
  // Upper bound, inclusive, enforced by checkTagName: a 64-character name passes, a 65-character
  // name is rejected as a bad request.
  private static final int TAG_NAME_MAX_LENGTH = 64;
  // Shared by every request; getAllTags derives a per-request instance from it with newInstance.
  private static final UltraFilter<Tag, TagInfo> filterFactory =
      UltraFilter.create(Tag.FieldEnum.class, TagQueryEnum.class);

  // Used by mergeTags when the tag id taken from the request body does not exist, so that case
  // reports an invalid value rather than not found.
  private static final Preconditions.Thrower THROW_INVALID_VALUE =
      Preconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE);

  private DataStore datastore;
  private Authorization auth;
  private EventReporting eventReporter;
  private TagTranslator tagsTranslator;
  private ResourcesTranslator resourcesTranslator;
  private PagingHandler pagingHandler;

  // Stays null until start runs, so getAllTags can page only after activation.
  private AdvancedPagingSessionFactory<Tag, TagInfo> pagingFactory;

  @Inject
  public void bindAuth(Authorization auth) {
    this.auth = auth;
  }

  @Inject
  public void bindResourcesTranslator(ResourcesTranslator resourcesTranslator) {
    this.resourcesTranslator = resourcesTranslator;
  }

  @Inject
  public void bindDataStore(DataStore datastore) {
    this.datastore = datastore;
  }

  @Inject
  public void bindTagsTranslator(TagTranslator translator) {
    this.tagsTranslator = translator;
  }

  @Inject
  public void bindEventReporter(EventReporting eventReporter) {
    this.eventReporter = eventReporter;
  }

  @Inject
  public void bindPagingHandler(PagingHandler pagingHandler) {
    this.pagingHandler = pagingHandler;
  }

  @Activate
  public void start() {
    // Pages over TagInfo ordered by its ID field, converts each row with the tag translator, and
    // wraps every page through finalizeCollection; the paging handler keeps the session for later
    // pages.
    pagingFactory = AdvancedPagingSessionFactory.builder(TagInfo.Field.ID, tagsTranslator::translate)
        .withDataStore(datastore, TagInfo.class)
        .withSessionManager(this.pagingHandler)
        .withFinalizer(this::finalizeCollection)
        .build();
  }

  private Tags finalizeCollection(List<Tag> tags, CollectionHeader header) {
    // The private-tag link is added for every caller, while the next check decides whether the
    // public-tag link is offered.
    Tags.Builder builder =
        Tags.builder()
            .addTags(tags)
            .addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_PRIVATE_TAG, createUriForPrivateTag());

    // Only callers allowed to create TAG resources see the link for adding an ownerless tag.
    if (auth.isPermissible(ResourceTypeEnum.TAG, CrudOperationEnum.CREATE)) {
      builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_PUBLIC_TAG, createUriForPublicTag());
    }

    return builder.collectionHeader(header).build();
  }

  /**
   * Retrieve all tags available to the current user. A provided user id filters tags to that of the
   * user's and public tags.
   *
   * @param userId id of the user, may be null
   * @param resourceId id of a data source or device whose tags are wanted, may be null
   * @param requestCtx request context for filtering and paging purposes
   * @return the tags
   */
  @GET
  public SerenityResource getAllTags(
      @QueryParam("user_id") String userId,
      @QueryParam("resource_id") String resourceId,
      @Context UriInfo requestCtx) {

    // Combines the request's query parameters with the context user into one filter; further
    // conditions are added to its query before the first page is read.
    UltraFilter<Tag, TagInfo>.Instance filter =
        filterFactory.newInstance(requestCtx, auth.getContextUser());

    Query<TagInfo> dbFilter = filter.getQuery();
    // Internal tags are excluded from every listing, whatever other filters apply.
    dbFilter.addOperation(TagInfo.Field.INTERNAL.isEqualTo(false));

    if (userId != null) {
      // An unknown user id stops the request with not found before any filtering on owner.
      UserInfo user =
          Preconditions.checkIsPresent(
              datastore.getById(UserInfo.class, userId), Preconditions.NotFound);

      // With READ permission on that user's tags the result holds ownerless tags plus that user's;
      // without it only ownerless tags remain, since the single-operand or keeps just that
      // condition.
      if (auth.isPermissible(ResourceTypeEnum.TAG, userId, CrudOperationEnum.READ)) {
        dbFilter.addOperation(
            Query.or(TagInfo.Field.OWNER.doesNotExist(), TagInfo.Field.OWNER.isEqualTo(user)));
      } else {
        dbFilter.addOperation(Query.or(TagInfo.Field.OWNER.doesNotExist()));
      }
    } else if (!auth.isPermissible(ResourceTypeEnum.TAG, RANDOM_GUID, CrudOperationEnum.READ)) {
      // Callers refused READ on the random id see only ownerless tags and their own.
      dbFilter.addOperation(
          Query.or(
              TagInfo.Field.OWNER.doesNotExist(),
              TagInfo.Field.OWNER.isEqualTo(this.auth.getContextUser().get())));
    }

    // The resource id is looked up as a data source first and as a device only if no data source
    // matches.
    if (resourceId != null) {
      java.util.Optional<DataSourceInfo> dsOpt =
          datastore.getById(DataSourceInfo.class, resourceId);

      if (dsOpt.isPresent()) {

        dbFilter.addOperation(TagInfo.Field.DATA_SOURCES.contains(dsOpt.get()));

      } else {
        java.util.Optional<DeviceInfo> devOpt = datastore.getById(DeviceInfo.class, resourceId);

        if (devOpt.isPresent()) {
          dbFilter.addOperation(TagInfo.Field.DEVICES.contains(devOpt.get()));
        } else {
          // An id that is neither a data source nor a device returns an empty collection with no
          // header and no paging session; it still carries the add links from finalizeCollection.
          return finalizeCollection(Collections.emptyList(), null);
        }
      }
    }
    return pagingFactory.getFirstPage(filter);
  }

  @POST
  @Path(ADD_TAG)
  public Response addTag(NewTag tag) {
    Preconditions.checkNotNull(tag, Preconditions.BadRequest, "Must provide a NewTag");

    // An empty owner makes the tag ownerless, and createNewTag checks CREATE permission with a
    // null owner id.
    String id = createNewTag(tag, java.util.Optional.empty());

    eventReporter.report(
        InternalSituationTypeEnum.SYSTEM_TAG_ADDED,
        ImmutableMap.of(
            EventPropertyKey.TAG_ID, id,
            EventPropertyKey.TAG_NAME, tag.getName()));

    // Answers 201 Created with the new tag's URI as its location.
    return Response.created(createUriForTag(id)).build();
  }

  @POST
  @Path(ADD_PRIVATE_TAG)
  public Response addPrivateTag(NewTag tag) {
    Preconditions.checkNotNull(tag, Preconditions.BadRequest, "Must provide a NewTag");

    // The context user becomes the owner, so the CREATE permission and the name-uniqueness check
    // are both scoped to that user.
    String id = createNewTag(tag, auth.getContextUser());

    eventReporter.report(
        InternalSituationTypeEnum.SYSTEM_TAG_ADDED,
        ImmutableMap.of(
            EventPropertyKey.TAG_ID, id,
            EventPropertyKey.TAG_NAME, tag.getName()));

    return Response.created(createUriForTag(id)).build();
  }

  // Checks run in order: authorization, license, then name validity and uniqueness. Only after all
  // pass is a fresh random UUID assigned and the tag stored; that id is returned.
  private String createNewTag(NewTag tag, java.util.Optional<UserInfo> ownerOpt) {
    Preconditions.checkAuthorization(
        auth.isPermissible(
            ResourceTypeEnum.TAG, ownerOpt.map(UserInfo::getId).orElse(null), CrudOperationEnum.CREATE));
    Preconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO));

    // Uniqueness is per owner, so the same name may exist once without an owner and once for each
    // owning user.
    checkTagName(tag.getName(), ownerOpt);

    String id = UUID.randomUUID().toString();

    TagInfo toAdd =
        TagInfo.builder()
            .name(tag.getName())
            .id(id)
            .internal(false)
            .owner(ownerOpt.orElse(null))
            .build();

    LOG.debug("building tag with following properties: {}", toAdd);

    // Linking resources and inserting the tag share one transaction; if linkAll throws, commit is
    // never reached.
    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      tag.getResourceRefs()
          .ifPresent(
              resourceList -> {
                LOG.debug("adding linked resources to tag");
                ResourcesTranslator.linkAll(resourceList, toAdd, auth, datastore);
              });

      datastore.insert(toAdd);

      LOG.debug("Added tag {}", toAdd);
      tx.commit();
    }
    return id;
  }

  @GET
  @Path("/{tag_id}")
  public Tag getThisTag(@PathParam("tag_id") String tagId) {
    // An unknown tag id gives not found.
    TagInfo tagInfo =
        Preconditions.checkIsPresent(
            datastore.getById(TagInfo.class, tagId), Preconditions.NotFound);

    // The translator returns an empty result for a tag it will not expose, and that case is
    // reported as unauthorized rather than not found.
    Tag selectedTag =
        Preconditions.checkIsPresent(
            tagsTranslator.translate(tagInfo),
            Preconditions.serenityErrorThrower(SerenityCode.UNAUTHORIZED));

    return selectedTag;
  }

  @DELETE
  @Path("/{tag_id}")
  public Response deleteTag(@PathParam("tag_id") String tagId) {

    // Lookup, permission check and removal happen in one transaction, so the tag checked is the
    // tag removed.
    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      TagInfo tag =
          Preconditions.checkIsPresent(
              datastore.getById(TagInfo.class, tagId), Preconditions.NotFound);

      // Permission is judged on the tag, its id and its owner's id, so owner-specific rules can
      // differ between private and ownerless tags.
      Preconditions.checkAuthorization(
          auth.isPermissible(
              ResourceTypeEnum.TAG, tag, tag.getId(), tag.getOwner().map(UserInfo::getId),
              CrudOperationEnum.DELETE));

      boolean isDeleted = datastore.removeById(TagInfo.class, tagId);
      if (!isDeleted) {
        // A removal that reports failure is raised as a data-store error, and the transaction is
        // left without commit.
        throw new DataStoreException("Unable to delete tag " + tag);
      }
      // The event is reported before commit, using the name read from the tag before removal.
      eventReporter.report(
          InternalSituationTypeEnum.SYSTEM_TAG_REMOVED,
          ImmutableMap.of(
              EventPropertyKey.TAG_ID, tagId,
              EventPropertyKey.TAG_NAME, tag.getName().get()));

      LOG.debug("Successfully deleted tag {}", tag);
      tx.commit();
    }

    return Response.noContent().build();
  }

  @PATCH
  @Path("/{tag_id}")
  @Consumes("application/vnd.meldavik.patch+json")
  public Response editTag(
      @PathParam("tag_id") String tagId,
      @PatchReader.Validate(Tag.FieldEnum.class) Tag.Patch patch) {
    // The patch must be present and must carry a name, since only the name is applied below.
    Preconditions.checkNotNull(patch, Preconditions.BadRequest, "Must provide a valid patch");
    String potentialTagName = patch.getName().get();

    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      TagInfo tag =
          Preconditions.checkIsPresent(
              datastore.getById(TagInfo.class, tagId), Preconditions.NotFound);

      Preconditions.checkAuthorization(
          auth.isPermissible(
              ResourceTypeEnum.TAG, tag, tag.getId(), tag.getOwner().map(UserInfo::getId),
              CrudOperationEnum.UPDATE));

      // Validated against the tag's current owner, so a rename conflicts only with tags of the
      // same owner.
      checkTagName(potentialTagName, tag.getOwner());

      ReversePatchBuilder<TagInfo, Tag> rpb =
          ReversePatchBuilder.create(Tag.FieldEnum.class, tagsTranslator::translate);
      // Built before the name changes so the map holds the old values for the modification event.
      Map<String, Object> original = rpb.buildReversePatch(tag, patch);

      LOG.debug("Renaming tag name {} to {}", tag.getName().get(), potentialTagName);
      tag.setName(potentialTagName);
      // The change is made on the loaded entity; the commit below persists it.
      tag.setLastModified(DateTime.now());

      // The modified event is sent only after the commit has succeeded.
      tx.commitAndClose();

      Map<EventPropertyKey, Object> props = new HashMap<>();

      props.put(EventPropertyKey.MOD_ORIGINAL, original);
      props.put(EventPropertyKey.MOD_CHANGES, patch.toMap());
      props.put(EventPropertyKey.TAG_ID, tagId);
      props.put(EventPropertyKey.TAG_NAME, tag.getName().get());

      eventReporter.report(InternalSituationTypeEnum.SYSTEM_TAG_MODIFIED, props);
    }

    return Response.noContent().build();
  }

  @POST
  @Path(LINK)
  public Response linkTagToResources(@PathParam("tag_id") String id, SerenityResourceRefs refs) {
    Preconditions.checkNotNull(refs, Preconditions.BadRequest, "Must provide a ResourceRefs");

    // An empty reference list opens no transaction and still answers 204 No Content.
    if (!refs.getRefs().isEmpty()) {
      try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
        TagInfo tag =
            Preconditions.checkIsPresent(
                datastore.getById(TagInfo.class, id), Preconditions.NotFound);

        Preconditions.checkAuthorization(
            auth.isPermissible(
                ResourceTypeEnum.TAG,
                tag,
                tag.getId(),
                tag.getOwner().map(UserInfo::getId),
                CrudOperationEnum.UPDATE));

        // linkAll returns one event property map per resource it linked; these are reported only
        // after the commit succeeds.
        List<Map<EventPropertyKey, Object>> events =
            ResourcesTranslator.linkAll(refs.getRefs(), tag, auth, datastore);
        tag.setLastModified(DateTime.now());
        tx.commitAndClose();
        events.forEach(
            event -> this.eventReporter.report(InternalSituationTypeEnum.SYSTEM_TAG_LINKED, event));
      }
    }
    return Response.noContent().build();
  }

  @POST
  @Path(UNLINK)
  public Response unlinkTagFromResources(
      @PathParam("tag_id") String id, SerenityResourceRefs refs) {
    Preconditions.checkNotNull(refs, Preconditions.BadRequest, "Must provide a ResourceRefs");

    if (!refs.getRefs().isEmpty()) {
      try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
        TagInfo tag =
            Preconditions.checkIsPresent(
                datastore.getById(TagInfo.class, id), Preconditions.NotFound);

        Preconditions.checkAuthorization(
            auth.isPermissible(
                ResourceTypeEnum.TAG,
                tag,
                tag.getId(),
                tag.getOwner().map(UserInfo::getId),
                CrudOperationEnum.UPDATE));

        LOG.debug("Unlinking resources from {}", tag);

        // Each reference is unlinked and reported one at a time inside the transaction, before the
        // commit.
        refs.getRefs()
            .forEach(
                ref -> {
                  // The unlink result may carry the resource's name; the event gets a
                  // RESOURCE_NAME entry only when it does.
                  java.util.Optional<String> name = TagUtil.unlink(tag, ref).name();

                  Map<EventPropertyKey, Object> props = new HashMap<>();
                  props.put(EventPropertyKey.TAG_ID, tag.getId());
                  props.put(EventPropertyKey.TAG_NAME, tag.getName().get());
                  props.put(EventPropertyKey.RESOURCE_ID, ref.getResourceRefId());
                  props.put(EventPropertyKey.RESOURCE_TYPE, ref.getResourceRefTypeEnum());
                  name.ifPresent(n -> props.put(EventPropertyKey.RESOURCE_NAME, n));

                  eventReporter.report(InternalSituationTypeEnum.SYSTEM_TAG_UNLINKED, props);
                });

        tag.setLastModified(DateTime.now());
        tx.commit();
      }
    }
    return Response.noContent().build();
  }

  @POST
  @Path(MERGE)
  public Response mergeTags(
      @PathParam("tag_id") String id, ResourceString tagIdToMerge) {
    // The second tag's id comes from the request body, while the first comes from the path.
    String mergeId = tagIdToMerge.getValue();

    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
      TagInfo tag1 =
          Preconditions.checkIsPresent(
              datastore.getById(TagInfo.class, id), Preconditions.NotFound);

      // The path tag needs DELETE because it is removed; the body tag needs UPDATE because it
      // receives the links.
      checkUserAuthorizedOnTagForOp(tag1, CrudOperationEnum.DELETE);

      TagInfo tag2 =
          Preconditions.checkIsPresent(
              datastore.getById(TagInfo.class, mergeId), THROW_INVALID_VALUE);

      checkUserAuthorizedOnTagForOp(tag2, CrudOperationEnum.UPDATE);

      // Devices, data sources, users and drawings are copied onto tag2 before tag1 is removed. Reversing the order
      // would lose tag1's links.
      tag2.addDevices(tag1.getDevices());
      LOG.debug("Adding devices from {} to {}", tag1, tag2);

      tag2.addDataSources(tag1.getDataSources());
      LOG.debug("Adding datasources from {} to {}", tag1, tag2);

      tag2.addUsers(tag1.getUsers());
      tag2.addDrawings(tag1.getDrawings());
      LOG.debug("Adding users and drawings from {} to {}", tag1, tag2);

      LOG.info("Merged resources of tag {} into {}", tag1, tag2);

      // Removed only after its links have been copied to tag2.
      datastore.remove(tag1);

      tx.commit();

      // Reported after commit; the names come from the in-memory entities, so tag1's name is still
      // readable after its removal.
      eventReporter.report(
          InternalSituationTypeEnum.SYSTEM_TAG_MERGED,
          ImmutableMap.of(
              EventPropertyKey.TAG1_ID, tag1.getId(),
              EventPropertyKey.TAG1_NAME, tag1.getName().get(),
              EventPropertyKey.TAG2_ID, tag2.getId(),
              EventPropertyKey.TAG2_NAME, tag2.getName().get()));
    }

    return Response.noContent().build();
  }

  // Shared permission check passing the tag, its id and its owner's id for the given operation.
  private void checkUserAuthorizedOnTagForOp(TagInfo tag, CrudOperationEnum op) {

    Preconditions.checkAuthorization(
        auth.isPermissible(
            ResourceTypeEnum.TAG,
            tag,
            tag.getId(),
            tag.getOwner().map(UserInfo::getId),
            op));
  }

  // Finalizer for the resource paging session: wraps one page of resources with its collection
  // header.
  private Resources finalizeResources(List<SerenityResource> resources, CollectionHeader header) {
    return Resources.builder().addResources(resources).collectionHeader(header).build();
  }

  @GET
  @Path(RESOURCES)
  public SerenityResource getResourcesForTag(
      @PathParam("tag_id") String id, @Context UriInfo requestCtx,
      @QueryParam("count") Integer count) {

    List<SerenityResource> resources;

    // Translation and collection happen inside the read-only block, so the stream is fully
    // consumed before the block closes.
    try (Resource block = datastore.beginReadOnlyBlock()) {
      TagInfo tag =
          Preconditions.checkIsPresent(
              datastore.getById(TagInfo.class, id), Preconditions.NotFound);

      checkUserAuthorizedOnTagForOp(tag, CrudOperationEnum.READ);

      resources = resourcesTranslator.translate(requestCtx, tag).collect(Collectors.toList());
    }

    SimplePagingSession<SerenityResource> pagedResources =
        new SimplePagingSession<>(resources, this::finalizeResources);

    // Registering the session lets the paging handler serve the following pages.
    pagingHandler.addSession(pagedResources);

    // A missing count means Integer.MAX_VALUE, so the whole list comes back as one page; count 10
    // on 25 resources returns the first 10.
    return pagedResources.getNextPage(Optional.ofNullable(count).orElse(Integer.MAX_VALUE));
  }

  /**
   * The references (id and type) of the resources linked to a tag, with no translation of the
   * resources themselves.
   */
  @GET
  @Path(RESOURCE_REFS)
  public SerenityResourceRefs getResourceRefsForTag(@PathParam("tag_id") String id) {
    // Reads inside a read-only block, so no transaction or commit is needed.
    try (Resource block = datastore.beginReadOnlyBlock()) {
      TagInfo tag =
          Preconditions.checkIsPresent(
              datastore.getById(TagInfo.class, id), Preconditions.NotFound);

      checkUserAuthorizedOnTagForOp(tag, CrudOperationEnum.READ);

      // References are listed in a fixed order: devices, data sources, users, then drawings.
      SerenityResourceRefs.Builder builder = SerenityResourceRefs.builder();
      tag.getDevices().forEach(d -> builder.addRefs(new ResourceRef(d.getId(), ResourceTypeEnum.DEVICE)));
      tag.getDataSources().forEach(ds -> builder.addRefs(new ResourceRef(ds.getId(), ResourceTypeEnum.DATA_SOURCE)));
      tag.getUsers().forEach(u -> builder.addRefs(new ResourceRef(u.getId(), ResourceTypeEnum.USER)));
      tag.getDrawings().forEach(dr -> builder.addRefs(new ResourceRef(dr.getId(), ResourceTypeEnum.DRAWING)));
      // The result carries a self link to this same endpoint.
      return builder.addLinks(SerenityRelationEnum.SELF, createUriForResourceRefs(id)).build();
    }
  }

  private void checkTagName(String tagName, java.util.Optional<UserInfo> ownerOpt) {
    Preconditions.checkNotNull(tagName, Preconditions.BadRequest, "Null tag name");
    // Rejects empty names, names longer than TAG_NAME_MAX_LENGTH and names containing a comma;
    // "red,blue" fails, "red" passes.
    Preconditions.checkCondition(!tagName.isEmpty() && (tagName.length() <= TAG_NAME_MAX_LENGTH) &&
                                 (!tagName.contains(",")), Preconditions.BadRequest, "Invalid tag name");

    // Matches tags with this exact name and the same owner, or with no owner when none is given.
    Operation<TagInfo> filter = Query.and(TagInfo.Field.NAME.isEqualTo(tagName),
        (ownerOpt.isPresent() ? TagInfo.Field.OWNER.isEqualTo(ownerOpt.get()) :
          TagInfo.Field.OWNER.doesNotExist()));
    long tagCount = datastore.readAll(TagInfo.class, filter).stream().count();

    LOG.debug("Found {} matching tags", tagCount);

    // Any existing match, even a single one, stops the request with a conflict.
    Preconditions.checkCondition(tagCount == 0L,
        Preconditions.serenityErrorThrower(SerenityCode.CONFLICT), "Tag already exists");
  }

  /**
   * Provide the URI for the {@link TagsHandler} tags path.
   *
   * @param id the id of the user
   * @return the URI
   */
  public static URI createUriForTags(String id) {
    // Builds the tag listing URI filtered by user, for example /system/tags?user_id=u1 for id u1.
    Objects.requireNonNull(id);
    return UriBuilder.fromUri(PATH).queryParam("user_id", id).build();
  }

  /**
   * Provide the URI for the tags linked to a resource.
   *
   * @param id the id of the resource
   * @return the URI
   */
  public static URI createUriForTagsOfAResource(String id) {
    Objects.requireNonNull(id);
    // Builds the listing URI filtered by resource, the resource_id parameter read by getAllTags.
    return UriBuilder.fromUri(PATH).queryParam(RESOURCE_ID, id).build();
  }

  /**
   * Provide the URI for the {@link TagsHandler} path.
   *
   * @param id the tag id
   * @return the URI
   */
  public static URI createUriForTag(String id) {
    Objects.requireNonNull(id);
    // Appends the tag id as a path segment, giving /system/tags/abc for id abc.
    return UriBuilder.fromUri(PATH).path(id).build();
  }

  /**
   * Provide the URI for {@link #LINK}.
   *
   * @param id the tag id
   * @return the URI
   */
  public static URI createUriToLinkTag(String id) {
    Objects.nonNull(id);
    // The id fills the {tag_id} template, so id abc gives /system/tags/abc/link.
    return UriBuilder.fromUri(PATH).path(LINK).build(id);
  }

  /**
   * Provide the URI for {@link #MERGE}.
   *
   * @param id the tag id
   * @return the URI
   */
  public static URI createUriToMergeTag(String id) {
    Objects.nonNull(id);
    // Gives /system/tags/abc/merge for id abc, the endpoint served by mergeTags.
    return UriBuilder.fromUri(PATH).path(MERGE).build(id);
  }

  /**
   * Provide the URI for {@link #UNLINK}.
   *
   * @param id the tag id
   * @return the URI
   */
  public static URI createUriToUnlinkTag(String id) {
    Objects.nonNull(id);
    // Gives /system/tags/abc/unlink for id abc, the endpoint served by unlinkTagFromResources.
    return UriBuilder.fromUri(PATH).path(UNLINK).build(id);
  }

  /**
   * Provide the URI for {@link #RESOURCES}.
   *
   * @param id the tag id
   * @return the URI
   */
  public static URI createUriForTagResources(String id) {
    Objects.nonNull(id);
    // Gives /system/tags/abc/resources for id abc, the endpoint served by getResourcesForTag.
    return UriBuilder.fromUri(PATH).path(RESOURCES).build(id);
  }

  /**
   * Provide the URI for {@link #RESOURCE_REFS}.
   *
   * @param id the tag id
   * @return the URI
   */
  public static URI createUriForResourceRefs(String id) {
    Objects.requireNonNull(id);
    // Gives /system/tags/abc/resource_refs for id abc; getResourceRefsForTag uses it for its self
    // link.
    return UriBuilder.fromUri(PATH).path(RESOURCE_REFS).build(id);
  }

  private static URI createUriForPublicTag() {
    // Appends the relative add_tag segment, giving /system/tags/add_tag, the path of addTag.
    return UriBuilder.fromPath(PATH).path(ADD_TAG).build();
  }

  private static URI createUriForPrivateTag() {
    // Gives /system/tags/add_private_tag, the path of addPrivateTag, linked from every tag
    // collection.
    return UriBuilder.fromPath(PATH).path(ADD_PRIVATE_TAG).build();
  }
}
