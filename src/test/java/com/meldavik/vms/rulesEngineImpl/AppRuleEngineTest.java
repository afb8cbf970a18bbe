package com.meldavik.vms.rulesEngineImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.meldavik.vms.actionEngine.api.ActionEngine;
import com.meldavik.vms.actionEngine.api.ActionEngineResult;
import com.meldavik.vms.actionEngine.impl.ActionEngineImpl;
import com.meldavik.vms.actionEngine.impl.ActionFactory;
import com.meldavik.vms.actionEngine.impl.EventGenerator;
import com.meldavik.vms.actionEngine.impl.ScriptRunner;
import com.meldavik.vms.actionEngine.impl.SerenityDetailsSupplier;
import com.meldavik.vms.auth.api.PasswordType;
import com.meldavik.vms.cluster.local.LocalCluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.hsql.HsqlDatabaseProvider;
import com.meldavik.vms.db.jpa.JpaDataStoreImpl;
import com.meldavik.vms.notification.api.TwilioSmsManager;
import com.meldavik.vms.notification.impl.EmailManagerImpl;
import com.meldavik.vms.rulesEngine.ActionEngineExecutor;
import com.meldavik.vms.rulesEngine.RuleEngineUserCredentialSupplier;
import com.meldavik.vms.rulesMatcher.RuleEngineEvent;
import com.meldavik.vms.rulesMatcher.RuleMatchingResult;
import com.meldavik.vms.rulesMatcher.drools.DroolsExpressionGenerator;
import com.meldavik.vms.rulesMatcher.drools.DroolsRulesMatcher;
import com.meldavik.vms.scr.AutoBindingsModule;
import com.meldavik.vms.scr.LifecycleModule;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.jaxrs2.ClientBuilderImpl;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.server.common.schemas.HsqlSchemaProvider;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vmsActions.api.VariableStore;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.RuleInfo;
import com.meldavik.vms.vxs.db.types.RuleTriggerInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.ClientBuilder;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules engine as the program puts it together (the same component bindings and activation),
 * over the embedded database: rules stored with their triggers are compiled to Drools rules, an
 * event is matched against them and the script of each matching rule runs as the rule_engine user.
 * The scripts record what they saw in the shared variables; the status events they send go to a
 * server that isn't there, which only costs a warning. A script that fails, is empty or whose
 * action can't be done gives a failed result, and a running script can be killed.
 */
class AppRuleEngineTest {

    private static final String SCRIPT = "vars.put(rule.id, event.getSourceDeviceId())";

    @TempDir
    static Path config;
    static JpaDataStoreImpl dataStore;
    static Injector injector;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("config.rw", config.toString());
        Files.writeString(config.resolve("com.meldavik.vms.db.hsql.HsqlDatabaseProvider.json"), "{\"databaseName\":\"rules\"}");
        HsqlDatabaseProvider provider = new HsqlDatabaseProvider();
        provider.bindSchemaProvider(new HsqlSchemaProvider());
        provider.start();
        dataStore = new JpaDataStoreImpl(provider);
        dataStore.start();

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.insert(UserInfo.builder().id(UUID.randomUUID().toString()).name("rule_engine").domain("LOCAL")
                    .upnInLowerCase("rule_engine@local").passwordType(PasswordType.AES_128)
                    .password(CryptoUtil.encryptString("secret")).build());
            tx.commit();
        }
        addRule("any-alarm", true, "system/alarm_active", ResourceTypeEnum.NONE, null);
        addRule("alarm-1", true, "system/alarm_active", ResourceTypeEnum.ALARM_INPUT, "alarm-1");
        addRule("alarm-2", true, "system/alarm_active", ResourceTypeEnum.ALARM_INPUT, "alarm-2");
        addRule("camera-2", true, "system/alarm_active", ResourceTypeEnum.DEVICE, "camera-2");
        addRule("inactive", true, "system/alarm_inactive", ResourceTypeEnum.NONE, null);
        addRule("disabled", false, "system/alarm_active", ResourceTypeEnum.NONE, null);

        List<Class<?>> components = List.of(AppRuleEngine.class, AppTagOracle.class, AppGroovyScriptIncludeSupplier.class,
                ActionEngineThreadPoolDefinitionProvider.class, ActionEngineExecutor.class, ActionEngineImpl.class,
                ActionFactory.class, EventGenerator.class, ScriptRunner.class, DroolsRulesMatcher.class,
                DroolsExpressionGenerator.class, RuleEngineUserCredentialSupplier.class, LocalCluster.class,
                EmailManagerImpl.class, TwilioSmsManager.class);
        injector = Guice.createInjector(new AutoBindingsModule(components, Set.of(), Set.of()), new LifecycleModule(),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(DataStore.class).toInstance(dataStore);
                        bind(SerenityDetailsSupplier.class).toInstance(new NoServer());
                    }
                });
    }

    @AfterAll
    static void stop() {
        injector.getInstance(AppRuleEngine.class).stop();
        dataStore.stop();
    }

    @Test
    void matchingRulesRunTheirScriptsAndAddedRulesJoinThem() throws Exception {
        AppRuleEngine engine = injector.getInstance(AppRuleEngine.class);
        VariableStore vars = injector.getInstance(VariableStore.class);

        RuleMatchingResult result = engine.submit(alarmActive("camera-1", "alarm-1")).get();
        assertTrue(result.isSuccess());
        assertEquals(Set.of("any-alarm", "alarm-1"), result.getMatchedRuleIds());
        awaitVars(vars, 2);
        assertEquals(Map.of("any-alarm", "camera-1", "alarm-1", "camera-1"), vars);

        // A rule stored while the engine runs reaches it through the database hook and the cluster.
        addRule("added", true, "system/alarm_active", ResourceTypeEnum.DEVICE, "camera-1");
        long end = System.currentTimeMillis() + 20_000;
        while (!engine.submit(alarmActive("camera-1", "alarm-3")).get().getMatchedRuleIds().contains("added")) {
            assertTrue(System.currentTimeMillis() < end, "the added rule never matched");
            Thread.sleep(200);
        }
        awaitVars(vars, 3);
        assertEquals("camera-1", vars.get("added"));
        assertFalse(vars.containsKey("alarm-2") || vars.containsKey("camera-2") || vars.containsKey("disabled"));
    }

    @Test
    void failingScriptsAndActionsGiveFailedResultsAndRunningScriptsCanBeKilled() throws Exception {
        addRule("broken", true, "system/none", ResourceTypeEnum.NONE, null, "throw new IllegalStateException('boom')");
        addRule("empty", true, "system/none", ResourceTypeEnum.NONE, null, "  ");
        addRule("mailer", true, "system/none", ResourceTypeEnum.NONE, null,
                "actions.sendEmail('Alarm', 'at {vx_eventsource}', ['ops@example.com'] as Set)");
        addRule("sleeper", true, "system/none", ResourceTypeEnum.NONE, null,
                "vars.put('asleep', true); try { Thread.sleep(60000) } finally { vars.remove('asleep') }");
        ActionEngineExecutor executor = injector.getInstance(ActionEngineExecutor.class);
        ActionEngine actionEngine = injector.getInstance(ActionEngine.class);
        VariableStore vars = injector.getInstance(VariableStore.class);

        Map<String, Future<ActionEngineResult>> results = new HashMap<>();
        for (String id : List.of("broken", "empty", "mailer", "sleeper")) {
            RuleEngineEvent event = new RuleEngineEvent("system/none", "camera-1", null, null, Map.of(),
                    ZonedDateTime.now(), LocalDateTime.now());
            event.addRuleId(id);
            results.put(id, executor.executeTasks(event).get(0));
        }
        ActionEngineResult broken = results.get("broken").get(20, TimeUnit.SECONDS);
        assertFalse(broken.isSuccess());
        assertTrue(broken.getException().get().getMessage().contains("boom"));
        ActionEngineResult empty = results.get("empty").get(20, TimeUnit.SECONDS);
        assertFalse(empty.isSuccess());
        assertTrue(empty.getException().get() instanceof IllegalStateException);
        // No SMTP server is configured, so the e-mail action can't be queued.
        ActionEngineResult mailer = results.get("mailer").get(20, TimeUnit.SECONDS);
        assertFalse(mailer.isSuccess());
        assertTrue(mailer.getException().get().getMessage().contains("E-mail is not configured"));

        long end = System.currentTimeMillis() + 20_000;
        while (!vars.containsKey("asleep")) {
            assertTrue(System.currentTimeMillis() < end, "the sleeping script never started");
            Thread.sleep(50);
        }
        String running = actionEngine.getExecutionIds().stream().filter(id -> id.startsWith("Rule[sleeper]")).findFirst().get();
        assertTrue(actionEngine.killAction(running));
        // The stop reaches the script either directly or wrapped by Groovy's reflective call.
        try {
            assertFalse(results.get("sleeper").get(20, TimeUnit.SECONDS).isSuccess());
        } catch (ExecutionException killed) {
            // the stop passed through the script unwrapped
        }
        assertFalse(actionEngine.getExecutionIds().contains(running));
        assertFalse(actionEngine.killAction(running));
    }

    @Test
    void aRuleIsDeletedWithItsTriggers() {
        addRule("deleted", true, "system/fault", ResourceTypeEnum.NONE, null);
        // As RulesHandler deletes a rule: read and removed in one transaction.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            assertTrue(dataStore.remove(dataStore.getById(RuleInfo.class, "deleted").get()));
            tx.commit();
        }
        assertFalse(dataStore.getById(RuleInfo.class, "deleted").isPresent());
        assertTrue(dataStore.readAll(RuleTriggerInfo.class, RuleTriggerInfo.Field.SITUATION_TYPE.isEqualTo("system/fault")).isEmpty());
    }

    @Test
    void aTriggerAddedToItsRuleBeforeItIsSavedCanBeRemoved() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            RuleInfo rule = dataStore.insert(RuleInfo.builder().id("unsaved-trigger").name("unsaved-trigger").enabled(false)
                    .alwaysActive(true).script(SCRIPT).build());
            RuleTriggerInfo trigger = RuleTriggerInfo.builder().parent(rule).situationType("system/fault")
                    .resourceType(ResourceTypeEnum.NONE).build();
            rule.addTriggers(trigger);
            dataStore.insert(trigger);
            assertTrue(trigger.getPrimaryKey().isPresent());

            rule.removeTriggers(trigger);
            assertTrue(rule.getTriggers().isEmpty());
        }
    }

    private static void awaitVars(VariableStore vars, int size) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (vars.size() < size && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static EventInfo alarmActive(String cameraId, String alarmInputId) {
        DateTime now = DateTime.now();
        return EventInfo.builder().id(UUID.randomUUID().toString()).ackState(AckStateEnum.NO_ACK_NEEDED).ackTime(now)
                .eventTime(now).audibleNotify(false).severity(1).situationType("system/alarm_active")
                .situation(SituationInfo.builder().type("system/alarm_active").build()).sourceId(cameraId)
                .addEventProperties("alarm_input_id", alarmInputId).initial(true).lastModified(now).build();
    }

    private static void addRule(String id, boolean enabled, String situation, ResourceTypeEnum sourceType, String sourceId) {
        addRule(id, enabled, situation, sourceType, sourceId, SCRIPT);
    }

    private static void addRule(String id, boolean enabled, String situation, ResourceTypeEnum sourceType, String sourceId,
            String script) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            RuleInfo rule = dataStore.insert(RuleInfo.builder().id(id).name(id).enabled(enabled).alwaysActive(true)
                    .script(script).build());
            dataStore.insert(RuleTriggerInfo.builder().parent(rule).situationType(situation).resourceType(sourceType)
                    .resourceId(sourceId).build());
            tx.commit();
        }
    }

    /** The REST server the scripts' status events go to: nothing listens on its port. */
    private static class NoServer implements SerenityDetailsSupplier {
        @Override
        public String getSerenityVersion() {
            return "5.5";
        }

        @Override
        public URL getSerenityUrl() {
            try {
                return new URL("https://127.0.0.1:9/");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getSourceDeviceIdForEvents() {
            return "this-system";
        }

        @Override
        public SerenityClientBuilder getSerenityClientBuilder() {
            return new ClientBuilderImpl(ClientBuilder.newClient());
        }
    }
}
