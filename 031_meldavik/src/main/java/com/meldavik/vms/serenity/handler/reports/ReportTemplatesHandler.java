/*
 * Serves the REST collection of saved report templates: list, read, create, patch and delete. At
 * construction it asks the ReportManager for every report type and its schema and builds one
 * read-only "available" template per type, which later serves as the field layout when stored
 * templates are rendered. Each request runs in its own data store block or transaction and checks
 * authorization. Mutating requests report an admin event only after the transaction commits.
 * Stored ReportTemplateInfo rows and their field and filter child rows are rebuilt into
 * ReportTemplate resources by translate, and the child rows are reconciled against request lists
 * by updateFields and updateFilters.
 */
package com.meldavik.vms.serenity.handler.reports;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.reporting.SerenityReportManager;
import com.meldavik.vms.reporting.api.ReportManager;
import com.meldavik.vms.reporting.api.ReportSchema;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.ReportQueryEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LanguageEnum;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.LimitList;
import com.meldavik.vms.serenity.types.LimitString;
import com.meldavik.vms.serenity.types.NetworkStorageInfo;
import com.meldavik.vms.serenity.types.NewReportTemplate;
import com.meldavik.vms.serenity.types.ReportField;
import com.meldavik.vms.serenity.types.ReportFieldTypeEnum;
import com.meldavik.vms.serenity.types.ReportFilter;
import com.meldavik.vms.serenity.types.ReportFormatEnum;
import com.meldavik.vms.serenity.types.ReportTemplate;
import com.meldavik.vms.serenity.types.ReportTemplates;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.util.FieldFilterHelper;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.ReportFieldInfo;
import com.meldavik.vms.vxs.db.types.ReportFilterInfo;
import com.meldavik.vms.vxs.db.types.ReportTemplateInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.net.URI;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(ReportTemplatesHandler.PATH)
@Authorized(ResourceTypeEnum.REPORT_TEMPLATE)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_REPORT_TEMPLATES, since = SerenityVersion.V5_8)
public class ReportTemplatesHandler implements RestSingleton
{
    /**
     * Resource path template; the {version} segment is filled from RequestContext whenever a URI
     * is built, so each link matches the API version of the request.
     */
    static final String PATH = "/system/{version}/report_templates";

    private static final Logger LOG = LoggerFactory.getLogger(ReportTemplatesHandler.class);

    /**
     * Builds a paging instance per list request over ReportTemplateInfo, ordered or keyed by its
     * ID field, with query filters from ReportQueryEnum.
     */
    private SerenityPagingHelper.Factory<ReportTemplate, ReportTemplateInfo> pagingFactory;

    /**
     * One schema-derived template per report type, built once in the constructor and never changed
     * afterwards. It is used both to advertise templates on the first list page and as the field
     * skeleton in buildFields.
     */
    private final Map<ReportTypeEnum, ReportTemplate> availableTemplates;

    private Authorization auth;
    private DataStore dataStore;
    private EventReporting eventReporting;

    /**
     * Computes the change and original property sets for modification events, rendering templates
     * with translate; it performs no authorization check of its own, so callers check first.
     */
    private ModPropertiesUtil<ReportTemplateInfo, ReportTemplate> util = ModPropertiesUtil.createWithNoAuthCheck(ReportTemplate.FieldEnum.class,
                                                                                                                 this::translate);

    @Inject
    public ReportTemplatesHandler(DataStore dataStore,
                                  Authorization auth,
                                  SerenityPagingHelper pagingHelper,
                                  ReportManager reportManager,
                                  EventReporting eventReporting)
    {
        LOG.debug("Constructing ReportTemplateHandler");
        this.dataStore = dataStore;
        this.auth = auth;
        this.eventReporting = eventReporting;

        // The paging factory is created once and reused; each list request asks it for a fresh
        // instance bound to that request's UriInfo.
        this.pagingFactory = pagingHelper.newFactory(ReportTemplateInfo.class,
                                                     ReportTemplateInfo.Field.ID,
                                                     ReportTemplate.FieldEnum.class,
                                                     ReportQueryEnum.class);

        // A mutable map is filled per report type and then frozen with ImmutableMap.copyOf, so the
        // field can be final and shared across requests without further copying.
        Map<ReportTypeEnum, ReportTemplate> schemas = new HashMap<>();
        reportManager.getReportTypes().forEach(reportType ->
        {
            // Report types from the manager are mapped by enum name, so every manager type must
            // have a ReportTypeEnum constant of the same name, or valueOf throws and construction
            // fails.
            ReportTypeEnum type = ReportTypeEnum.valueOf(reportType.name());
            ReportSchema schema = reportManager.getReportSchema(reportType);
            // The type string serves as both id and name. Schema fields are translated recursively
            // and all start enabled, and the format is fixed to CSV. Only schema filter names that
            // map to a ResourceTypeEnum other than NONE become filters.
            ReportTemplate.Builder builder = ReportTemplate.builder()
                                            .type(type)
                                            .name(type.toString())
                                            .addFields(schema.getSupportedFields()
                                                             .stream()
                                                             .map(this::translateSchemaField)
                                                             .collect(Collectors.toList()))
                                            .filters(schema.getSupportedFilters()
                                                           .stream()
                                                           .map(f -> ResourceTypeEnum.fromString(f.name()))
                                                           .filter(f -> f != ResourceTypeEnum.NONE)
                                                           .map(f -> ReportFilter.builder().type(f).build())
                                                           .collect(ImmutableList.toImmutableList()))
                                            .format(ReportFormatEnum.CSV)
                                            .id(type.toString())
                                            .systemId(SystemIdProvider.getSystemId())
                                            .addLimits(buildRecurLimits());

            // Worked example: a type in REPORT_TYPES_SUPPORTING_TIME_BOUNDING ends with four limit
            // entries (recur, recur_time, duration, end_time). Any other type keeps only the two
            // recurrence entries.
            if(SerenityReportManager.REPORT_TYPES_SUPPORTING_TIME_BOUNDING.contains(type))
                builder.addLimits(buildTimeBoundingLimits());

            schemas.put(type, builder.build());
        });

        this.availableTemplates = ImmutableMap.copyOf(schemas);
    }

    /**
     * Advertises the time-bounding limits: an integer duration with a minimum of 1 and a string
     * end_time. translate adds the same limits, so the available and stored templates of one type
     * describe the same limits.
     */
    private Map<String, SerenityResource> buildTimeBoundingLimits()
    {
        return ImmutableMap.<String,SerenityResource>builder()
                           .put("duration",
                                LimitInteger.builder().fieldName("duration").min(1).build())
                           .put("end_time",
                                LimitString.builder().fieldName("end_time").build())
                           .build();
    }

    /**
     * Advertises the recurrence limits, a list recur and a string recur_time, which every template
     * gets regardless of type.
     */
    private Map<String, SerenityResource> buildRecurLimits()
    {
        return ImmutableMap.<String,SerenityResource>builder()
                           .put("recur",
                                LimitList.builder().fieldName("recur").build())
                           .put("recur_time",
                                LimitString.builder().fieldName("recur_time").build())
                           .build();
    }

    /**
     * Recursively converts a reporting-schema field into the REST field type. The result carries
     * no name, and subfields are set only when the schema field has any, so leaf fields have no
     * subfield list at all.
     */
    private ReportField translateSchemaField(com.meldavik.vms.reporting.api.ReportField schemaField)
    {
        ReportField.Builder builder = ReportField.builder();
        if(!schemaField.getAllSubFields().isEmpty())
        {
            builder.subfields(schemaField.getAllSubFields()
                                         .stream()
                                         .map(this::translateSchemaField)
                                         .collect(Collectors.toList()));
        }

        // The schema type is matched by enum name. A name with no ReportFieldTypeEnum counterpart
        // becomes __INVALID rather than failing, and every schema field starts enabled.
        builder.type(ReportFieldTypeEnum.getMapper().fromName(schemaField.getType().name()).orElse(ReportFieldTypeEnum.__INVALID))
               .enabled(true);

        return builder.build();
    }

    @GET
    public ReportTemplates getTemplates(@Context UriInfo uriInfo,
                                        @QueryParam("qf") String qf)
    {
        // The qf query parameter selects optional parts of the response; here it only decides
        // whether available_report_templates is included.
        FieldFilterHelper helper = new FieldFilterHelper(qf);
        SerenityPagingHelper.Instance<ReportTemplate, ReportTemplateInfo> pager = this.pagingFactory.newInstance(uriInfo);
        // When the caller is restricted to certain report owners, the owner condition is added to
        // the paged query before reading, so the page and its header count only templates the
        // caller may see.
        this.auth.getReportOwnerRestrictions().ifPresent(op -> pager.getQuery().addOperation(ReportTemplateInfo.Field.OWNER.join(op)));

        ReportTemplates.Builder builder = ReportTemplates.builder();

        try(Resource rx = this.dataStore.beginReadOnlyBlock())
        {
            this.dataStore.readAll(ReportTemplateInfo.class, pager.getPageQuery())
                          .forEach(template -> builder.addReportTemplates(translate(template)));

            // Available templates are attached only to the first page, and only when qf asks for
            // them, so later pages never repeat them. They are further narrowed to the report
            // types the caller is permitted to use.
            if(pager.isFirstPage() && helper.includes("available_report_templates"))
            {
                Set<ReportTypeEnum> permittedReportTypes = auth.getPermittedReportTypes();
                builder.availableReportTemplates(availableTemplates.values().stream()
                                                                   .filter(r -> permittedReportTypes.contains(r.getType()))
                                                                   .collect(ImmutableList.toImmutableList()));
            }

            // The add link points at the collection path itself, since POST on that path creates a
            // template. It is offered only when the caller may create report templates.
            if(this.auth.isPermissible(ResourceTypeEnum.REPORT_TEMPLATE, CrudOperationEnum.CREATE))
            {
                builder.addLinks(ReportTemplates.Rel.ADD_REPORT_TEMPLATE,
                                 UriBuilder.fromPath(PATH).build(RequestContext.getVersion()));
            }

            // The collection header comes from the same pager instance that built the page query,
            // so paging links and counts match the items returned.
            return builder.collectionHeader(pager.buildHeader()).build();
        }
    }

    @GET
    @Path("/{id}")
    public ReportTemplate getTemplate(@PathParam("id") String id)
    {
        try(Resource rx = this.dataStore.beginReadOnlyBlock())
        {
            // Existence is checked before authorization, so an unknown id yields NotFound even for
            // a caller who would be denied. The owner's id is passed so the owner-based rules can
            // apply.
            ReportTemplateInfo template = SerenityPreconditions.checkIsPresent(this.dataStore.getById(ReportTemplateInfo.class, id),
                                                                               SerenityPreconditions.NotFound);
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.REPORT_TEMPLATE,
                                                                        template,
                                                                        id,
                                                                        template.getOwner().map(UserInfo::getId),
                                                                        CrudOperationEnum.READ));

            return translate(template);
        }
    }

    @DELETE
    @Path("/{id}")
    public void deleteTemplate(@PathParam("id") String id)
    {
        try(DbTransaction tx = this.dataStore.beginReadWriteTransaction())
        {
            // The lookup and the authorization check run inside the read-write transaction, so the
            // row that is checked is the row that gets removed.
            ReportTemplateInfo template = SerenityPreconditions.checkIsPresent(this.dataStore.getById(ReportTemplateInfo.class, id),
                                                                               SerenityPreconditions.NotFound);

            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.REPORT_TEMPLATE,
                                                                        template,
                                                                        id,
                                                                        template.getOwner().map(UserInfo::getId),
                                                                        CrudOperationEnum.DELETE));
            this.dataStore.remove(template);
            // The event is reported only after commit succeeds. If removal or commit throws, no
            // removal event is emitted; the template object still holds its id, name and owner for
            // the event properties.
            tx.commitAndClose();

            this.eventReporting.report(InternalSituationTypeEnum.ADMIN_REPORT_TEMPLATE_REMOVED, getProps(template));
        }
    }

    @POST
    public Response addTemplate(NewReportTemplate newReportTemplate)
    {
        // A missing body is rejected as BadRequest before validate is called on it. The body is
        // validated before any authorization or database work.
        SerenityPreconditions.checkCondition(newReportTemplate != null,
                                             SerenityPreconditions.BadRequest,
                                             "NewReportTemplate must be provided");
        newReportTemplate.validate();

        // The caller must be permitted to use the requested report type; this is the same set used
        // to filter the available templates in the list.
        Set<ReportTypeEnum> permittedReportTypes = auth.getPermittedReportTypes();
        SerenityPreconditions.checkAuthorization(permittedReportTypes.contains(newReportTemplate.getType()));

        try(DbTransaction tx = this.dataStore.beginReadWriteTransaction())
        {
            // The owner is always the calling user. Language defaults to ENGLISH and recur to an
            // empty list, while the other optional values are stored as null when absent.
            ReportTemplateInfo newTemplateInfo = ReportTemplateInfo.builder()
                                                                   .name(newReportTemplate.getName())
                                                                   .owner(auth.getContextUser().get())
                                                                   .type(newReportTemplate.getType())
                                                                   .duration(newReportTemplate.getDuration().orElse(null))
                                                                   .endTime(newReportTemplate.getEndTime().orElse(null))
                                                                   .language(newReportTemplate.getLanguage().orElse(LanguageEnum.ENGLISH))
                                                                   .interval(newReportTemplate.getInterval().orElse(null))
                                                                   .recurTime(newReportTemplate.getRecurTime().orElse(null))
                                                                   .addRecur(newReportTemplate.getRecur().orElseGet(ImmutableList::of))
                                                                   .build();
            // Storage settings are kept only for recurring templates. A storage location sent
            // without recur is ignored, which keeps the rule that a non-recurring template has no
            // storage location. The password is stored only in its encrypted form.
            if(newReportTemplate.getRecur().isPresent())
            {
                Optional<NetworkStorageInfo> storageOpt = newReportTemplate.getStorageLocation();
                newTemplateInfo.setStoragePath(storageOpt.flatMap(NetworkStorageInfo::getPath).orElse(null));
                newTemplateInfo.setStorageUsername(storageOpt.flatMap(NetworkStorageInfo::getUsername).orElse(null));
                newTemplateInfo.setStoragePassword(storageOpt.flatMap(NetworkStorageInfo::getPassword)
                                                             .map(CryptoUtil::encryptString)
                                                             .orElse(null));
            }

            // The template row is inserted before its field and filter rows, which are built with
            // it as parent. Both updates start from an empty stored set here, so every requested
            // field and filter with ids is inserted.
            this.dataStore.insert(newTemplateInfo);
            updateFields(newTemplateInfo, newReportTemplate.getFields());
            updateFilters(newTemplateInfo, newReportTemplate.getFilters().orElseGet(ImmutableList::of));

            tx.commitAndClose();

            this.eventReporting.report(InternalSituationTypeEnum.ADMIN_REPORT_TEMPLATE_ADDED, getProps(newTemplateInfo));
            // Responds 201 Created with a Location of the collection path plus the new id, which
            // is available only after insert.
            return Response.created(buildResourceUri(newTemplateInfo.getId())).build();
        }
    }

    @PATCH
    @Path("/{id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public void updateTemplate(@PathParam("id") String id,
                               @PatchReader.Validate(ReportTemplate.FieldEnum.class) ReportTemplate.Patch patch)
    {
        SerenityPreconditions.checkCondition(patch != null,
                                             SerenityPreconditions.BadRequest,
                                             "Patch must be provided");
        // The patch is validated before the transaction opens, so a malformed patch never touches
        // the database.
        patch.validate();
        try(DbTransaction tx = this.dataStore.beginReadWriteTransaction())
        {
            ReportTemplateInfo template = SerenityPreconditions.checkIsPresent(this.dataStore.getById(ReportTemplateInfo.class, id),
                                                                               SerenityPreconditions.NotFound);
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.REPORT_TEMPLATE,
                                                                        template,
                                                                        id,
                                                                        template.getOwner().map(UserInfo::getId),
                                                                        CrudOperationEnum.UPDATE));

            // Modification properties are computed before any setter runs, so they see the stored
            // values the patch replaces.
            ModPropertiesUtil.ModProperties modProps = this.util.buildModProperties(template, patch);
            // Name, language and fields are applied only when the patch holds a value and cannot
            // be cleared. The ifSet properties run whenever the patch sets them, and an empty
            // value clears them to null or to an empty list.
            patch.getFields().asOptional().ifPresent(newFields -> updateFields(template, newFields));
            patch.getFilters().ifSet(newFiltersOpt -> updateFilters(template, newFiltersOpt.orElseGet(ImmutableList::of)));
            patch.getName().asOptional().ifPresent(template::setName);
            patch.getDuration().ifSet(durationOpt -> template.setDuration(durationOpt.orElse(null)));
            patch.getEndTime().ifSet(endOpt -> template.setEndTime(endOpt.orElse(null)));
            patch.getLanguage().asOptional().ifPresent(template::setLanguage);
            patch.getInterval().ifSet(intervalOpt -> template.setInterval(intervalOpt.orElse(null)));
            patch.getRecur().ifSet(recurOpt -> template.setRecur(recurOpt.orElseGet(ImmutableList::of)));
            patch.getRecurTime().ifSet(recurTimeOpt -> template.setRecurTime(recurTimeOpt.orElse(null)));
            // A non-recurring template keeps no storage location
            if(template.getRecur().isEmpty())
            {
                template.setStoragePath(null).setStorageUsername(null).setStoragePassword(null);
            }
            else
            {
                // With recurrence kept, the storage location changes only if the patch sets it. An
                // explicit empty location clears all three storage values, and a new password is
                // encrypted before it is stored.
                patch.getStorageLocation().ifSet(storageOpt -> template.setStoragePath(storageOpt.flatMap(NetworkStorageInfo::getPath).orElse(null))
                                                                       .setStorageUsername(storageOpt.flatMap(NetworkStorageInfo::getUsername).orElse(null))
                                                                       .setStoragePassword(storageOpt.flatMap(NetworkStorageInfo::getPassword).map(CryptoUtil::encryptString).orElse(null)));
            }

            tx.commitAndClose();

            // getProps returns a mutable map, so the change and original sets can be added before
            // the modification event is reported.
            Map<EventPropertyKey,Object> props = getProps(template);
            props.put(EventPropertyKey.MOD_CHANGES, modProps.changes);
            props.put(EventPropertyKey.MOD_ORIGINAL, modProps.original);
            this.eventReporting.report(InternalSituationTypeEnum.ADMIN_REPORT_TEMPLATE_MODIFIED, props);
        }
    }

    /**
     * Reconciles the template's stored filter rows with a requested list. Each stored filter is
     * keyed by resource type, which assumes at most one stored filter per type, because toMap
     * throws on duplicate keys.
     */
    private void updateFilters(ReportTemplateInfo template,
                               ImmutableList<ReportFilter> filters)
    {
        Map<ResourceTypeEnum, ReportFilterInfo> existing = template.getFilters().stream().collect(Collectors.toMap(ReportFilterInfo::getType,
                                                                                                                  Function.identity()));
        Set<ResourceTypeEnum> filtersInUpdate = EnumSet.noneOf(ResourceTypeEnum.class);
        for(ReportFilter filter : filters)
        {
            // A filter with no ids, or an empty id list, counts as absent. It is not added to the
            // seen set, and its stored row stays in existing, so it is deleted below. Example:
            // stored A and B, request A with [x] and B with [] gives A updated to [x] and B
            // removed.
            if(!filter.getFilterIds().orElse(ImmutableList.of()).isEmpty())
            {
                // EnumSet.add returns false for a type already seen, so two non-empty filters of
                // the same type are rejected as BadRequest; duplicates with empty ids are not
                // detected.
                SerenityPreconditions.checkCondition(filtersInUpdate.add(filter.getType()),
                                                     SerenityPreconditions.BadRequest,
                                                     "Request contains a duplicate filter");
                // Removing the match from existing marks it as kept, so whatever remains in
                // existing after the loop is exactly the set of stored filters to delete.
                ReportFilterInfo toUpdate = existing.remove(filter.getType());
                if(toUpdate == null)
                {
                    this.dataStore.insert(ReportFilterInfo.builder()
                                                          .parent(template)
                                                          .type(filter.getType())
                                                          .ids(filter.getFilterIds().get())
                                                          .build());
                }
                else
                {
                    toUpdate.setIds(filter.getFilterIds().get());
                }
            }
        }

        // Unlike fields, filters left out of the request are deleted rather than disabled.
        existing.values().forEach(this.dataStore::remove);
    }

    /**
     * Reconciles stored field rows with the requested field tree. Nested subfields are flattened
     * first, so each field type at any depth maps to one flat row under the template.
     */
    private void updateFields(ReportTemplateInfo template,
                              List<ReportField> fields)
    {
        Map<ReportFieldTypeEnum, ReportFieldInfo> existing = template.getFields().stream()
                                                                     .collect(Collectors.toMap(ReportFieldInfo::getType,
                                                                                               Function.identity()));
        Set<ReportFieldTypeEnum> fieldsInUpdate = EnumSet.noneOf(ReportFieldTypeEnum.class);
        // Example: a field P with subfields Q and R yields the stream P, Q, R. Each type may
        // appear only once across the whole tree, so Q under two parents is a duplicate.
        fields.stream()
              .flatMap(this::getAllSubFieldsAndSelf)
              .forEach(field ->
                       {
                           SerenityPreconditions.checkCondition(fieldsInUpdate.add(field.getType()),
                                                                SerenityPreconditions.BadRequest,
                                                                "Request contains duplicate field");
                           // A matched row has its name and enabled flag overwritten, and a
                           // missing name clears the stored name to null. An unmatched type is
                           // inserted as a new row under the template.
                           ReportFieldInfo toUpdate = existing.remove(field.getType());
                           if(toUpdate != null)
                           {
                               toUpdate.setName(field.getName().orElse(null))
                                       .setEnabled(field.isEnabled());
                           }
                           else
                           {
                               dataStore.insert(ReportFieldInfo.builder()
                                                               .parent(template)
                                                               .type(field.getType())
                                                               .name(field.getName().orElse(null))
                                                               .enabled(field.isEnabled())
                                                               .build());
                           }
                       });

        // Fields left out of the update are kept but disabled
        existing.values().forEach(remaining -> remaining.setEnabled(false));
    }

    /**
     * Flattens a field tree in pre-order, parent before children. A field with no subfield list
     * yields just itself.
     */
    private Stream<ReportField> getAllSubFieldsAndSelf(ReportField field)
    {
        if(field.getSubfields().isEmpty())
            return Stream.of(field);

        return Stream.concat(Stream.of(field),
                             field.getSubfields().get().stream().flatMap(this::getAllSubFieldsAndSelf));
    }

    /**
     * Builds the event properties shared by add, modify and delete: id, name and, when present,
     * the owner as a UPN. A HashMap is used because updateTemplate adds further entries.
     */
    private Map<EventPropertyKey, Object> getProps(ReportTemplateInfo entry)
    {
        Map<EventPropertyKey, Object> ret = new HashMap<>();
        ret.put(EventPropertyKey.REPORT_TEMPLATE_ID, entry.getId());
        ret.put(EventPropertyKey.REPORT_TEMPLATE_NAME, entry.getName());
        entry.getOwner().ifPresent(owner -> ret.put(EventPropertyKey.OWNER, UserUtil.makeUpn(owner)));
        return ret;
    }

    /**
     * Renders a stored template as a REST resource. Format is always CSV, and recur is null rather
     * than an empty list when there is no recurrence. The owner is rendered as a UPN, and limits
     * follow the same type rule as the constructor.
     */
    private ReportTemplate translate(ReportTemplateInfo template)
    {
        ReportTemplate.Builder builder = ReportTemplate.builder()
                                        .name(template.getName())
                                        .id(template.getId())
                                        .format(ReportFormatEnum.CSV)
                                        .type(template.getType())
                                        .language(template.getLanguage())
                                        .interval(template.getInterval().orElse(null))
                                        .duration(template.getDuration().orElse(null))
                                        .endTime(template.getEndTime().orElse(null))
                                        .recurTime(template.getRecurTime().orElse(null))
                                        .recur(template.getRecur().isEmpty() ?
                                                null :
                                                ImmutableList.copyOf(template.getRecur()))
                                        .filters(buildFilters(template))
                                        .addFields(buildFields(template))
                                        .systemId(SystemIdProvider.getSystemId())
                                        .owner(template.getOwner().map(UserUtil::makeUpn).orElse(null))
                                        .addLimits(buildRecurLimits());

        // The storage location is rendered only when a path is stored, and it carries only path
        // and username; the encrypted password is never put into the response.
        if(template.getStoragePath().isPresent())
        {
            builder.storageLocation(NetworkStorageInfo.builder()
                                                      .path(template.getStoragePath().get())
                                                      .username(template.getStorageUsername().orElse(null))
                                                      .build());
        }

        if(SerenityReportManager.REPORT_TYPES_SUPPORTING_TIME_BOUNDING.contains(template.getType()))
            builder.addLimits(buildTimeBoundingLimits());

        URI reportUri = buildResourceUri(template.getId());
        // Delete, edit and self links all point at the same item URI; they are added without
        // checking the caller's permissions.
        builder.addLinks(SerenityResource.BaseRel.DELETE, reportUri)
               .addLinks(SerenityResource.BaseRel.EDIT, reportUri)
               .addLinks(SerenityResource.BaseRel.SELF, reportUri);

        return builder.build();
    }

    /**
     * Example: with request version v5 and id abc, this yields /system/v5/report_templates/abc;
     * the version fills the {version} placeholder and the id becomes an appended path segment.
     */
    static URI buildResourceUri(String id)
    {
        return UriBuilder.fromPath(PATH)
                         .path(id)
                         .build(RequestContext.getVersion());
    }

    /**
     * Field order and the set of fields come from the type's available template, not from stored
     * rows. Stored rows whose type is absent from the schema are not rendered, and schema fields
     * with no stored row appear disabled.
     */
    private Collection<ReportField> buildFields(ReportTemplateInfo template)
    {
        ReportTemplate schema = availableTemplates.get(template.getType());
        Map<ReportFieldTypeEnum, ReportFieldInfo> fieldsByType = template.getFields().stream()
                                                                         .collect(Collectors.toMap(ReportFieldInfo::getType,
                                                                                                   Function.identity()));
        return schema.getFields().stream().map(f -> translate(f, fieldsByType)).collect(Collectors.toList());
    }

    /**
     * Copies one schema field and overlays the stored row of the same type, recursing into
     * subfields with the same flat type map. This mirrors the flattening in updateFields.
     */
    private ReportField translate(ReportField schema,
                                  Map<ReportFieldTypeEnum, ReportFieldInfo> fieldsByType)
    {
        ReportFieldInfo fieldInfo = fieldsByType.get(schema.getType());
        ReportField.Builder builder = ReportField.builder(schema);
        if(fieldInfo != null)
        {
            // A stored name replaces the schema's empty name only when present, and the stored
            // enabled flag always applies. A field never stored, including one newly added to the
            // schema, is rendered disabled.
            fieldInfo.getName().ifPresent(builder::name);
            builder.enabled(fieldInfo.isEnabled());
        }
        else
        {
            builder.enabled(false);
        }

        if(schema.getSubfields().isPresent())
        {
            builder.subfields(schema.getSubfields().get().stream()
                            .map(f -> translate(f, fieldsByType))
                            .collect(Collectors.toList()));
        }

        return builder.build();
    }

    /**
     * Filters are rendered straight from the stored rows, one per row with its type and ids,
     * without consulting the schema's supported filters.
     */
    private ImmutableList<ReportFilter> buildFilters(ReportTemplateInfo template)
    {
        return template.getFilters().stream()
                .map(f -> ReportFilter.builder().type(f.getType()).filterIds(f.getIds())
                        .build())
                .collect(ImmutableList.toImmutableList());
    }
}
