/*
 * Serves the rules REST collection: list, read, create, patch and delete rule records kept in the
 * data store, returning them as Rule API objects through RuleTranslator. Each request works inside
 * its own read-only block or read-write transaction, which try-with-resources closes. Write
 * requests load the stored rule, check authorization against it, then commit, and only after
 * committing report an admin event. Create and patch both check that every given timetable id
 * exists. Both also call updateRuleTriggers, which builds trigger records with buildNewTrigger and
 * compares them with the stored triggers by a (resource type, resource id, situation type) key.
 */
package com.meldavik.vms.serenity.handler.rules;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RuleEngineConstants;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.ModPropertiesUtil;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.paging.SerenityPagingHelper;
import com.meldavik.vms.serenity.queryfilter.enums.RuleQueryEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewRule;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Rule;
import com.meldavik.vms.serenity.types.RuleTrigger;
import com.meldavik.vms.serenity.types.Rules;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SituationType;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.vxs.db.types.RuleInfo;
import com.meldavik.vms.vxs.db.types.RuleTriggerInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle CRUD requests for a {@link com.meldavik.vms.serenity.types.Rule}
 */
@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = {"rules-engine"})
@Path(RulesHandler.PATH)
@Authorized(ResourceTypeEnum.RULE)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@SystemLink(since = SerenityVersion.V4_3, value = SerenityRelationEnum.MELDAVIK_REL_RULES)
public class RulesHandler implements RestSingleton {

    // Template for the collection path; the {version} placeholder is filled from
    // RequestContext.getVersion() whenever getRules or createUriForRule builds a link.
    static final String PATH = "/system/{version}/rules";

    private static final Logger LOG = LoggerFactory.getLogger(RulesHandler.class);

    private DataStore dataStore;
    private final Authorization auth;
    private EventReporting eventReporting;
    // Factory built once in the constructor; getRules makes a per-request instance from it that
    // supplies both the DB query and the matching collection header.
    private SerenityPagingHelper.Factory<Rule, RuleInfo> pagingHelper;
    // Produces the changed-values and original-values maps that updateRule puts into the modified
    // event; stored objects are rendered through the translator.
    private ModPropertiesUtil<RuleInfo, Rule> modUtils;
    private RuleTranslator ruleTranslator;

    @Inject
    public RulesHandler(DataStore dataStore,
                        Authorization auth,
                        EventReporting eventReporting,
                        RuleTranslator ruleTranslator,
                        SerenityPagingHelper pagingHelper) {
        this.dataStore = dataStore;
        this.auth = auth;
        this.eventReporting = eventReporting;
        this.ruleTranslator = ruleTranslator;
        // Binds RuleInfo, its ID field, the Rule field enum and RuleQueryEnum into the factory, so
        // each request only has to pass its UriInfo.
        this.pagingHelper = pagingHelper.newFactory(RuleInfo.class, (DbField) RuleInfo.Field.ID,
                Rule.FieldEnum.class, RuleQueryEnum.class);
        this.modUtils = ModPropertiesUtil.createWithNoAuthCheck(Rule.FieldEnum.class, ruleTranslator::translate);
    }

    /**
     * Get collection of rules
     *
     * @param uri query params for rules endpoint
     * @return collection of rules
     */
    @GET
    public Rules getRules(@Context UriInfo uri) {
        // Listing needs one of the two product licenses; this runs before any filter is built or
        // data is read.
        SerenityPreconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXCORE));
        LOG.trace("Building rules data selector");
        // The filter is built from the request's query parameters before the read block opens, so
        // bad paging or query input fails without touching the store.
        SerenityPagingHelper.Instance<Rule, RuleInfo> filter = pagingHelper.newInstance(uri);

        try (Resource readBlock = dataStore.beginReadOnlyBlock()) {
            List<RuleInfo> collectionData = dataStore.readAll(RuleInfo.class, filter.getQuery());

            Rules.Builder rules = Rules.builder();
            collectionData.stream()
                    .map(ruleTranslator::translate)
                    .forEach(rules::addRules);

            // The add-rule link appears only for callers allowed to create rules; it points at the
            // collection path with the current version filled in.
            if (auth.isPermissible(ResourceTypeEnum.RULE, CrudOperationEnum.CREATE)) {
                rules.addLinks(SerenityRelationEnum.MELDAVIK_REL_ADD_RULE,
                        UriBuilder.fromPath(PATH).build(RequestContext.getVersion()));
            }

            // The header comes from the same filter instance that produced the query, so the
            // paging data matches the rules actually returned.
            return rules.collectionHeader(filter.buildHeader()).build();
        }
    }

    /**
     * Get a specific rule by id
     *
     * @param ruleId id of the rule to get
     * @return a rule
     */
    @GET
    @Path("/{id}")
    public Rule getRule(@PathParam("id") String ruleId) {
        // A missing id is reported as not found rather than as a bad request.
        SerenityPreconditions.checkNotNull(ruleId, SerenityPreconditions.NotFound,
                "Rule ID must be provided");

        try (Resource readBlock = dataStore.beginReadOnlyBlock()) {
            // Authorization is checked after loading because isPermissible takes the stored
            // object; an unknown id therefore yields not found before any permission check.
            RuleInfo ruleDbObject = SerenityPreconditions.checkIsPresent(dataStore
                    .getById(RuleInfo.class, ruleId), SerenityPreconditions.NotFound);

            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.RULE, ruleDbObject, ruleId,
                    CrudOperationEnum.READ));

            LOG.debug("Retrieving rule with id [{}] for user [{}]", ruleId, auth.getContextUser().get());
            return ruleTranslator.translate(ruleDbObject);
        }
    }

    /**
     * Create new rule and save to DB
     *
     * @param newRule rule to save to DB
     * @return 201 with location Header for new rule
     */
    @POST
    public Response createNewRule(NewRule newRule) {
        // Body validation runs before the license and permission checks, so a malformed body is
        // rejected first.
        SerenityPreconditions.checkNotNull(newRule, SerenityPreconditions.BadRequest, "Must provide a NewRule");
        newRule.validate();

        SerenityPreconditions.checkLicense(LicensingGuard.check(ProductInformation.ProductType.VXPRO,
                ProductInformation.ProductType.VXCORE));

        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.RULE, CrudOperationEnum.CREATE));

        // When timetable_ids is absent this is an empty list, so the lookup finds nothing and the
        // size check below passes with 0 == 0.
        final List<String> timeTableIds = newRule.getTimetableIds().orElseGet(ImmutableList::of);
        try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
            List<TimeTableInfo> timeTables = dataStore.readAll(TimeTableInfo.class,
                    TimeTableInfo.Field.ID.isIn(timeTableIds));
            // Every requested id must match a stored timetable: ids [a, b] with only a stored give
            // 2 != 1 and the request fails on timetable_ids.
            SerenityPreconditions.checkValid(timeTableIds.size() == timeTables.size(), "timetable_ids");

            // enabled defaults to true. alwaysActive is true only when timetable_ids is absent; a
            // present but empty list gives alwaysActive false with no timetables. The id is a
            // fresh random UUID.
            RuleInfo ruleDbObject = RuleInfo.builder()
                    .script(newRule.getScript().orElse(null))
                    .enabled(newRule.isEnabled().orElse(true))
                    .alwaysActive(!newRule.getTimetableIds().isPresent())
                    .name(newRule.getName().orElse(null))
                    .id(UUID.randomUUID().toString())
                    .addTimeTables(timeTables)
                    .build();
            // The rule is inserted before its triggers, which are then inserted with this rule as
            // their parent, all in the same transaction.
            dataStore.insert(ruleDbObject);

            newRule.getTriggers().ifPresent(triggers -> updateRuleTriggers(ruleDbObject, triggers));
            // Commit happens before the link and event are built, so the added event is reported
            // only after the commit call returns; any earlier failed check leaves this call
            // unreached.
            transaction.commitAndClose();

            final String id = ruleDbObject.getId();
            final URI selfLink = createUriForRule(id);

            final Map<EventPropertyKey, Object> map = new HashMap<>();
            map.put(EventPropertyKey.RULE_ID, id);
            // The rule name is added to the event only when the request supplied one.
            newRule.getName().ifPresent(name -> map.put(EventPropertyKey.RULE_NAME, name));
            eventReporting.report(InternalSituationTypeEnum.ADMIN_RULE_ADDED, map);
            return Response.created(selfLink).build();
        }
    }

    // Only the first source ref is used; with no refs the trigger gets type NONE and a null
    // resource id. A situation type is validated only when one is given.
    private RuleTriggerInfo buildNewTrigger(RuleTrigger trigger, RuleInfo parent) {
        final Optional<ResourceRef> refOpt = trigger.getSourceRefs()
                .orElseGet(ImmutableList::of)
                .stream().findFirst();
        final ResourceTypeEnum type = refOpt.map(ResourceRef::getResourceRefTypeEnum).orElse(ResourceTypeEnum.NONE);
        final Optional<String> refId = refOpt.map(ResourceRef::getResourceRefId);

        if (trigger.getSituationType().isPresent()) {
            SerenityPreconditions.checkValid(SituationType.isValidSituation(trigger.getSituationType().get()),
                    "situation_type");
        }

        return RuleTriggerInfo.builder()
                .situationType(trigger.getSituationType().orElse(null))
                .resourceId(refId.orElse(null))
                .resourceType(type)
                .parent(parent)
                .build();
    }

    /**
     * Update an existing rule
     *
     * @param ruleId id of the rule to update
     * @param rulePatch {@link Rule.Patch} of modifications
     */
    @PATCH
    @Path("/{id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public void updateRule(@PathParam("id") String ruleId,
                           @PatchReader.Validate(Rule.FieldEnum.class) Rule.Patch rulePatch) {
        // The patch body is checked before the id, so a request missing both fails with bad
        // request.
        SerenityPreconditions.checkNotNull(rulePatch, SerenityPreconditions.BadRequest, "Must provide a Rule patch");
        SerenityPreconditions.checkNotNull(ruleId, SerenityPreconditions.NotFound,
                "Rule ID must be provided");
        rulePatch.validate();

        try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
            // The rule is loaded inside the read-write transaction, so the changes below apply to
            // the same object that is committed.
            RuleInfo ruleDbObject = SerenityPreconditions.checkIsPresent(dataStore.getById(RuleInfo.class, ruleId),
                    SerenityPreconditions.NotFound);

            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.RULE, ruleDbObject, ruleId,
                    CrudOperationEnum.UPDATE));

            LOG.debug("Getting rule from datastore using id filter for id {}", ruleId);

            // Both maps are built before any setter runs, so the original-values map holds the
            // stored values from before this patch.
            final Map<String, Object> modChanges = modUtils.buildModChanges(rulePatch);
            final Map<String, Object> modOriginal = modUtils.buildReversePatch(ruleDbObject, rulePatch);

            // Each field changes only when the patch marks it set. A set but empty enabled becomes
            // true; a set but empty name or script becomes null.
            if (rulePatch.isEnabledSet()) {
                ruleDbObject.setEnabled(rulePatch.isEnabled().orElse(true));
            }

            if (rulePatch.isNameSet()) {
                ruleDbObject.setName(rulePatch.getName().orElseNull());
            }

            if (rulePatch.isScriptSet()) {
                ruleDbObject.setScript(rulePatch.getScript().orElseNull());
            }

            // Setting timetable_ids to null makes the rule always active with no timetables. A
            // list clears alwaysActive and replaces the timetables, but only after every id has
            // been found.
            if (rulePatch.isTimetableIdsSet()) {
                final List<String> timeTableIds = rulePatch.getTimetableIds().orElseGet(ImmutableList::of);
                ruleDbObject.setAlwaysActive(!rulePatch.getTimetableIds().isPresent());
                List<TimeTableInfo> timeTables = dataStore.readAll(TimeTableInfo.class,
                        TimeTableInfo.Field.ID.isIn(timeTableIds));
                SerenityPreconditions.checkValid(timeTableIds.size() == timeTables.size(), "timetable_ids");
                ruleDbObject.clearTimeTables().addTimeTables(timeTables);
            }

            // Triggers set to null become an empty list, so every stored trigger of the rule is
            // removed.
            if (rulePatch.isTriggersSet()) {
                final ImmutableList<RuleTrigger> newTriggers = rulePatch.getTriggers().orElseGet(ImmutableList::of);
                updateRuleTriggers(ruleDbObject, newTriggers);
            }

            // An empty patch sets no field, skips the commit and reports no event.
            boolean modified = !rulePatch.getPatchKeys().isEmpty();
            if (modified) {
                LOG.debug("Saving rule {}", ruleDbObject);
                transaction.commitAndClose();

                LOG.info("Saved rule {}", ruleDbObject);

                final Map<EventPropertyKey, Object> map = new HashMap<>();
                map.put(EventPropertyKey.RULE_ID, ruleId);
                ruleDbObject.getName().ifPresent(name -> map.put(EventPropertyKey.RULE_NAME, name));
                map.put(EventPropertyKey.MOD_CHANGES, modChanges);
                map.put(EventPropertyKey.MOD_ORIGINAL, modOriginal);
                eventReporting.report(InternalSituationTypeEnum.ADMIN_RULE_MODIFIED, map);
            }
        }
    }

    // Every source ref of every trigger is checked against the supported types before anything is
    // built or written, so one bad ref rejects the whole trigger list even though buildNewTrigger
    // keeps only the first ref.
    private void updateRuleTriggers(RuleInfo ruleDbObject, ImmutableList<RuleTrigger> newTriggers) {
        for (RuleTrigger trigger : newTriggers) {
            if (trigger.getSourceRefs().isPresent()) {
                for (ResourceRef ref : trigger.getSourceRefs().get()) {
                    SerenityPreconditions.check(RuleEngineConstants.SUPPORTED_SOURCE_REF_TYPES
                                    .contains(ref.getResourceRefTypeEnum()),
                            SerenityCode.INVALID_VALUE,
                            "Unsupported source ref");
                }
            }
        }

        // New triggers are turned into records with this rule as parent, duplicates are dropped
        // with distinct, and the rest are keyed by buildTriggerKey.
        final Map<Object, RuleTriggerInfo> newTriggerMap = newTriggers.stream()
                .map(t -> buildNewTrigger(t, ruleDbObject))
                .distinct()
                .collect(Collectors.toMap(this::buildTriggerKey, Function.identity()));

        // Stored triggers are keyed the same way, so a new trigger and a stored one match whenever
        // type, resource id and situation type agree.
        final Map<Object, RuleTriggerInfo> existingMap = ruleDbObject
                .getTriggers().stream()
                .collect(Collectors.toMap(this::buildTriggerKey, Function.identity()));

        // mapDifference is called with the new map first to choose inserts, then with the maps
        // swapped to choose removals. For example, stored keys {A, B} and new keys {B, C} insert C
        // and remove A. Each insert and removal is applied to both the store and the rule's
        // trigger list.
        CollectionUtils.mapDifference(newTriggerMap, existingMap).values().forEach(addedTrigger -> {
            dataStore.insert(addedTrigger);
            ruleDbObject.addTriggers(addedTrigger);
        });
        CollectionUtils.mapDifference(existingMap, newTriggerMap).values().forEach(removedTrigger -> {
            dataStore.remove(removedTrigger);
            ruleDbObject.removeTriggers(removedTrigger);
        });
    }

    // Uses the commons-lang Triple, whose equality compares the three parts, so the trigger's
    // parent and any other fields do not affect matching.
    private Object buildTriggerKey(RuleTriggerInfo trigger) {
        return Triple.of(trigger.getResourceType(), trigger.getResourceId(), trigger.getSituationType());
    }

    /**
     * Remove an existing rule
     *
     * @param ruleId id of the rule to delete
     */
    @DELETE
    @Path("/{id}")
    public void deleteRule(@PathParam("id") String ruleId) {
        // As in getRule, a missing id is reported as not found.
        SerenityPreconditions.checkNotNull(ruleId, SerenityPreconditions.NotFound, "Rule ID must be provided");

        try (DbTransaction transaction = dataStore.beginReadWriteTransaction()) {
            RuleInfo ruleDbObject = SerenityPreconditions.checkIsPresent(dataStore.getById(RuleInfo.class, ruleId),
                    SerenityPreconditions.NotFound);

            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.RULE, ruleDbObject, ruleId,
                    CrudOperationEnum.DELETE));

            LOG.debug("Deleting Rule with id [{}].", ruleId);
            // Commit, logging and the removed event happen only when remove returns true;
            // otherwise the transaction closes uncommitted and the request still returns normally.
            if (dataStore.remove(ruleDbObject)) {
                transaction.commitAndClose();
                LOG.info("The Rule with id [{}] is deleted", ruleId);

                final Map<EventPropertyKey, Object> map = new HashMap<>();
                map.put(EventPropertyKey.RULE_ID, ruleId);
                ruleDbObject.getName().ifPresent(name -> map.put(EventPropertyKey.RULE_NAME, name));
                eventReporting.report(InternalSituationTypeEnum.ADMIN_RULE_REMOVED, map);
            }
        }
    }

    // Builds the collection path plus the id, for example id abc gives /system/{version}/rules/abc
    // with the version taken from RequestContext.
    public static URI createUriForRule(String id) {
        return UriBuilder.fromPath(PATH).path("/{id}").build(RequestContext.getVersion(), id);
    }
}
