/*
 * Turns one rule-engine event into one action-engine run per matched rule, and returns a future
 * for each run. The event time is converted to a Joda DateTime. A single NewEvent is built and
 * shared by all rules, credentials are fetched once, and the rules are then looked up by id. A
 * rule that is missing, has a blank script, or throws while its context is built or submitted
 * still gets an already-completed failed result. So the returned list holds exactly one future per
 * rule the provider returns.
 */
package com.meldavik.vms.rulesEngine;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.actionEngine.api.ActionContext;
import com.meldavik.vms.actionEngine.api.ActionEngine;
import com.meldavik.vms.actionEngine.api.ActionEngineResult;
import com.meldavik.vms.actionEngine.api.Rule;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.rulesMatcher.RuleEngineEvent;
import com.meldavik.vms.rulesMatcher.RuleEngineEventTasksExecutor;
import com.meldavik.vms.serenity.types.NewEvent;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ActionEngineExecutor implements RuleEngineEventTasksExecutor<ActionEngineResult> {
    private static final Logger LOG = LoggerFactory.getLogger(ActionEngineExecutor.class);

    private final ActionEngine actionEngine;

    /**
     * Declared as a plain Supplier, so any credential supplier can be injected through the
     * constructor below.
     */
    private final Supplier<Credential> ruleUserCredentialsSupplier;
    private final RuleProvider ruleProvider;

    @Inject
    public ActionEngineExecutor(ActionEngine actionEngine, RuleEngineUserCredentialSupplier ruleUserCredentialsSupplier,
            RuleProvider ruleProvider) {
        this.actionEngine = actionEngine;
        this.ruleUserCredentialsSupplier = ruleUserCredentialsSupplier;
        this.ruleProvider = ruleProvider;
    }

    @Override
    public List<Future<ActionEngineResult>> executeTasks(RuleEngineEvent event) {
        List<Future<ActionEngineResult>> results = new ArrayList<>();

        // With no rule ids there is no work, so an empty list is returned before the event is
        // built or credentials are fetched.
        if (event.getRuleIds().isEmpty()) {
            return results;
        }

        ZonedDateTime originalTime = event.getEventTime();
        // Keeps both the instant and the zone: a time of 10:00 at +02:00 keeps the same epoch
        // milliseconds, paired with a Joda zone converted from the java.time zone.
        DateTime time = new DateTime(originalTime.toInstant().toEpochMilli(),
                DateTimeZone.forTimeZone(TimeZone.getTimeZone(originalTime.getZone())));

        // Guava's copyOf gives the shared NewEvent its own immutable properties map; a null key or
        // value in the event's properties makes it throw here, before any rule runs.
        NewEvent newEvent = new NewEvent.Builder().properties(ImmutableMap.copyOf(event.getProperties()))
                .situationType(event.getSituationType()).sourceDeviceId(event.getSourceDeviceId())
                .generatorDeviceId(event.getGeneratorDeviceId()).time(time).build();

        // Fetched once and reused for every rule of this event.
        Credential credentials = ruleUserCredentialsSupplier.get();

        for (Rule rule : ruleProvider.getRules(event.getRuleIds())) {
            // a missing rule or an empty script yields a failed result

            if ((rule == null) || (rule.getScript() == null) || rule.getScript().trim().isEmpty()) {
                Exception exc = new IllegalStateException("The rule must exist and have a non empty script");

                LOG.warn("Could not run rule [{}]", rule, exc);

                ActionEngineResult result = new ActionEngineResult();
                result.setSuccess(false);
                result.setException(exc);

                results.add(CompletableFuture.completedFuture(result));

                continue;
            }

            // Failures while building the context or submitting it are caught for each rule, so
            // the remaining rules are still submitted.
            try {
                ActionContext actionContext = new ActionContext(newEvent, rule, credentials.getUsername(),
                        credentials.getPassword(), null);

                Future<ActionEngineResult> future = actionEngine.execute(actionContext);

                results.add(future);

            } catch (Exception cantProcessEx) {
                // Recorded the same way as the missing-rule case: a failed result inside an
                // already-completed future, so the caller sees it alongside the real futures.
                LOG.warn("Could not run rule [{}]", rule, cantProcessEx);

                ActionEngineResult result = new ActionEngineResult();
                result.setSuccess(false);
                result.setException(cantProcessEx);

                results.add(CompletableFuture.completedFuture(result));
            }
        }

        return results;
    }

}
