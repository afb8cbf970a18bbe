/*
 * Turns a stored RuleInfo into the API Rule resource. Optional fields become null when absent, and
 * time tables are reduced to their ids. Each trigger is converted to a situation type plus source
 * references, and self, edit, delete and time-tables links are added through TranslatorBase's
 * LinkBuilder. The Authorization injected here is what getAuth hands to the base class.
 */
package com.meldavik.vms.serenity.handler.rules;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.config.TimeTablesHandler;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.ResourceRef;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Rule;
import com.meldavik.vms.serenity.types.RuleTrigger;
import com.meldavik.vms.vxs.db.types.RuleInfo;
import com.meldavik.vms.vxs.db.types.RuleTriggerInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.net.URI;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleTranslator extends TranslatorBase {

    private static final Logger LOG = LoggerFactory.getLogger(RuleTranslator.class);

    private Authorization auth;

    @Inject
    public RuleTranslator(Authorization auth) {
        // Passes the RULE resource type to the base class.
        super(ResourceTypeEnum.RULE);
        this.auth = auth;
        LOG.debug("New RuleTranslator");
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    public Rule translate(RuleInfo ruleInfo) {
        String ruleId = ruleInfo.getId();

        // An always-active rule gets null timetableIds. Any other rule gets the list of its time
        // table ids, which is empty if it has none.
        Rule.Builder builder = Rule.builder()
                .id(ruleId)
                .name(ruleInfo.getName().orElse(null))
                .enabled(ruleInfo.isEnabled())
                .script(ruleInfo.getScript().orElse(null))
                .timetableIds(ruleInfo.isAlwaysActive() ? null :
                        ruleInfo.getTimeTables().stream().map(TimeTableInfo::getId).collect(toImmutableList()))
                .triggers(translateTriggers(ruleInfo))
                .systemId(SystemIdProvider.getSystemId())
                .lastModified(ruleInfo.getLastModified());

        LinkBuilder links = new LinkBuilder(ruleInfo, ruleId,  Optional.empty());
        // One URI serves as the self, edit and delete target of the rule.
        URI ruleUri = RulesHandler.createUriForRule(ruleId);

        links.addOwnLink(SerenityRelationEnum.SELF, ruleUri)
                .addOwnLink(SerenityRelationEnum.EDIT, ruleUri)
                .addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, ruleUri)
                .addCollectionLink(ResourceTypeEnum.TIME_TABLES,
                        SerenityRelationEnum.MELDAVIK_REL_TIME_TABLES,
                        TimeTablesHandler.createUriForTimeTablesOfRule(ruleId));

        builder.addLinks(links.build());

        return builder.build();
    }

    /**
     * Triggers keep their stored order, and a missing situation type becomes null.
     */
    private ImmutableList<RuleTrigger> translateTriggers(RuleInfo ruleInfo) {
        return ruleInfo.getTriggers().stream()
                .map(trigger -> RuleTrigger.builder()
                        .situationType(trigger.getSituationType().orElse(null))
                        .sourceRefs(getTriggerSourceRefs(trigger))
                        .build())
                    .collect(toImmutableList());
    }

    /**
     * Type NONE yields null rather than an empty list. Any other type yields a single reference
     * and requires the trigger to have a resource id, since get() throws on an empty Optional.
     */
    private ImmutableList<ResourceRef> getTriggerSourceRefs(RuleTriggerInfo trigger) {
        ResourceTypeEnum refType = trigger.getResourceType();
        return refType == ResourceTypeEnum.NONE ? null :
                ImmutableList.of(new ResourceRef(trigger.getResourceId().get(), refType));
    }
}
