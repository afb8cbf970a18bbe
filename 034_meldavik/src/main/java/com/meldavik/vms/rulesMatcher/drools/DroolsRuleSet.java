/*
 * Keeps the rules as a map from rule id to DRL text and compiles them into an in-memory Drools
 * module whose container serves stateless sessions. The no-argument constructor builds and
 * registers the module with no rules file, then opens a container on its release id. The
 * change-set constructors run that build first, then merge the change set into the map. They
 * regenerate the whole DRL, write it into the builder's file system and incrementally rebuild it.
 * Each instance owns its builder, file system and container; copying from another set takes only
 * its rule map, never its globals.
 */
package com.meldavik.vms.rulesMatcher.drools;

import com.meldavik.vms.rulesMatcher.RuleEngineEvent;

import java.util.HashMap;
import java.util.Map;

import org.drools.compiler.kie.builder.impl.KieBuilderImpl;
import org.kie.api.KieServices;
import org.kie.api.builder.KieBuilder;
import org.kie.api.builder.KieFileSystem;
import org.kie.api.builder.KieModule;
import org.kie.api.builder.Message;
import org.kie.api.builder.ReleaseId;
import org.kie.api.builder.model.KieBaseModel;
import org.kie.api.builder.model.KieModuleModel;
import org.kie.api.builder.model.KieSessionModel;
import org.kie.api.runtime.KieContainer;
import org.kie.internal.builder.IncrementalResults;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DroolsRuleSet {

    private static final Logger LOG = LoggerFactory.getLogger(DroolsRuleSet.class);

    private final static String rulesFileInMemoryPath = "/src/main/resources/rules.drl";
    /**
     * DRL import line placed first in the generated text, so rules can name RuleEngineEvent by its
     * simple name.
     */
    private static String rulesFileHeading = "import " + RuleEngineEvent.class.getName() + "\n";

    /**
     * Values come from DroolsRule.toString(); the generated file lists them in HashMap iteration
     * order, which is unspecified.
     */
    private Map<String, String> ruleIdToRule = new HashMap<>();
    /**
     * Replaced wholesale by the change set's map in both change-set constructors; each entry
     * becomes a DRL global declaration.
     */
    private Map<String, Object> globalVariables = new HashMap<>();

    private final KieBuilderImpl builder;
    private final KieContainer container;
    private final ReleaseId releaseId;
    private final KieFileSystem fileSystem;

    public DroolsRuleSet() {
        KieServices services = KieServices.Factory.get();

        // configure the module communicated through the xml on the file system
        KieModuleModel moduleModel = services.newKieModuleModel();

        // create a default base with a single default stateless session
        KieBaseModel baseModel = moduleModel.newKieBaseModel("base")
                .setDefault(true);
        // Marked default so the container's no-argument newStatelessKieSession() returns this
        // session.
        baseModel.newKieSessionModel("session")
                .setDefault(true)
                .setType(KieSessionModel.KieSessionType.STATELESS);

        // The container is opened on this id and later updated to the same id after each
        // incremental build.
        this.releaseId = services.newReleaseId("com.meldavik.vms", "drools", "0.0.0");

        this.fileSystem = services.newKieFileSystem();
        fileSystem.writeKModuleXML(moduleModel.toXML());
        fileSystem.generateAndWritePomXML(releaseId);

        // The cast gives access to incrementalBuild(), used in internalApply; it fails if the
        // factory returns another builder type.
        this.builder = (KieBuilderImpl) services.newKieBuilder(fileSystem);

        long build_time = System.currentTimeMillis();
        LOG.info("Building rules engine");
        builder.buildAll();
        LOG.info("Building took [{}] milliseconds", System.currentTimeMillis() - build_time);

        // getMessages() returns messages of every level, so even a warning aborts construction.
        throwForErrors(builder);
        KieModule module = builder.getKieModule();
        // Must precede newKieContainer, which resolves the module by release id from this
        // repository.
        services.getRepository().addKieModule(module);

        container = services.newKieContainer(releaseId);
    }

    public DroolsRuleSet(DroolsRuleChangeSet changeSet) {
        this();
        // Set before internalApply because makeRuleText declares one global per entry.
        this.globalVariables = changeSet.getGlobalVariables();
        internalApply(changeSet);
    }

    public DroolsRuleSet(DroolsRuleSet originalRuleSet, DroolsRuleChangeSet changeSet) {
        this();
        // Copied so the original set's map stays unchanged by this change set.
        this.ruleIdToRule = new HashMap<>(originalRuleSet.ruleIdToRule);
        this.globalVariables = changeSet.getGlobalVariables();
        internalApply(changeSet);
    }

    // A map of names to the global variables this rule set wants to use
    public Map<String, Object> getGlobalVariables() {
        return globalVariables;
    }

    /**
     * Applies the additions/deletions of the change set to the rules, then writes the drl and incrementally rebuilds the container
     */
    private void internalApply(DroolsRuleChangeSet changeSet) {
        // Additions run before deletions, so an id in both lists ends up absent.
        for (DroolsRule rule : changeSet.getToAddOrModify()) {
            this.ruleIdToRule.put(rule.getId(), rule.toString());
        }
        for (String id : changeSet.getToDelete()) {
            this.ruleIdToRule.remove(id);
        }

        // The text covers the entire merged map, not only the changed rules.
        String content = makeRuleText(changeSet);

        try {
            fileSystem.write(rulesFileInMemoryPath, content);

            long build_time = System.currentTimeMillis();
            LOG.info("Building rules engine");
            IncrementalResults results = builder.incrementalBuild();
            LOG.info("Building took [{}] milliseconds", System.currentTimeMillis() - build_time);

            // Any added or removed message counts as failure; this exception is caught below and
            // rethrown wrapped, with the rules text logged.
            if (!results.getAddedMessages().isEmpty() || !results.getRemovedMessages().isEmpty()) {
                LOG.warn("Could not build rules engine: added messages: [{}], removed messages: [{}]", results.getAddedMessages(), results.getRemovedMessages());
                throw new RuntimeException("Could not build rules engine. Please see log.");
            }

            // Reached only after a build with no messages, so the container never switches to
            // rules that failed to compile.
            container.updateToVersion(releaseId);
        } catch (Exception ex) {
            LOG.error("Could not build rules engine unexpectedly. Rules text [{}]", content, ex);
            throw new RuntimeException("Could not build rules engine. Please see log.", ex);
        }

    }

    KieContainer getContainer() {
        return container;
    }

    private void throwForErrors(KieBuilder builder) {
        if (!builder.getResults().getMessages().isEmpty()) {
            LOG.warn("Couldn't build/compile rules. Here are the messages");
            //log each message
            for (Message msg : builder.getResults().getMessages()) {
                LOG.warn("Path [{}], text [{}]", msg.getPath(), msg.getText());
            }

            throw new RuntimeException("Errors occurred during the attempt to compile the rules engine.");
        }

    }

    private String makeRuleText(DroolsRuleChangeSet changeSet) {

        StringBuilder sb = new StringBuilder();
        sb.append(rulesFileHeading);

        for (Map.Entry<String, Object> varEntry : globalVariables.entrySet()) {
            // The declared type is the value's runtime class, e.g. a String under key "x" gives
            // "global java.lang.String x;".
            sb.append("global ").append(varEntry.getValue().getClass().getName()).append(' ').append(varEntry.getKey()).append(";\n");
        }

        for (Map.Entry<String, String> entry : ruleIdToRule.entrySet()) {
            sb.append(entry.getValue());
            sb.append('\n');
        }

        return sb.toString();
    }

}
