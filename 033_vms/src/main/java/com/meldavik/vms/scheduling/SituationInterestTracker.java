package com.meldavik.vms.scheduling;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.server.api.SerenityWssEndpoint;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.threading.SignalThread;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class tracks the set of situation interests for connected clients and notifies
 * consumers of situation interests with the interest change set (whenever it changes).
 */
@Component
public class SituationInterestTracker implements SerenityWssEndpoint {
    private static final Logger LOG = LoggerFactory.getLogger(SituationInterestTracker.class);

    /**
     * Maps connection id to that client's interest set. Each value is immutable and replaced whole
     * on register.
     */
    private ConcurrentHashMap<String, Set<String>> tracker = new ConcurrentHashMap<>();
    private Set<String> interestSet = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private Set<Consumer<Set<String>>> interestNotifierSet = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Recompiles the union on a background thread, so signals from rapid register and unregister
     * calls are handled off the caller's thread.
     */
    private SignalThread interestChangeHandler = new SignalThread("InterestChangeHandler", this::compileInterestSet);

    @Activate
    public void start() {
        interestChangeHandler.startAsync();
    }

    @Deactivate
    public void stop() {
        interestChangeHandler.stopAsync();
    }

    /**
     * Registers a set of situation interests for a client. This is intended to be used when a
     * client has subscribed to a set of situation types. A new registration with the same id
     * replaces the previous one. Registered consumers will be notified whenever the set of
     * interested situation types changes.
     *
     * @param id                      - Identifier of the connection. Any string that uniquely identifies the client.
     * @param situationType           - Situation type that the client is interested in.
     * @param additionalSituationType - Additional situation type that the client might
     *                                be interested in.
     */
    public void register(String id, String situationType, Optional<String> additionalSituationType) {
        if (additionalSituationType.isPresent()) {
            tracker.put(id, ImmutableSet.of(
                    situationType,
                    additionalSituationType.get()
            ));
        } else {
            tracker.put(id, Collections.singleton(situationType));
        }
        // Notification is asynchronous; consumers see the change only after the handler thread
        // runs.
        interestChangeHandler.signal();
    }

    public void unregister(String id) {
        tracker.remove(id);
        interestChangeHandler.signal();
    }

    /**
     * Registers a function that receives notifications on situation interest changes.
     * This function will be present until the Resource returned by this function
     * is closed.
     *
     * @param changeFunction - The function to apply when the set of situation interests changes
     * @return The resource tied to this particular registration. Closing this
     * resource removes the registered function.
     */
    public Resource registerForInterestChangeNotifications(Consumer<Set<String>> changeFunction) {
        LOG.info("Registering for situation interest changes");
        interestNotifierSet.add(changeFunction);
        // Removal relies on equality of the consumer instance, so the same lambda registered twice
        // is held once.
        return () -> interestNotifierSet.remove(changeFunction);
    }

    /**
     * Rebuilds the union of all client interests and notifies only when it differs from the last
     * published set. A failing consumer is logged and does not stop the others from being
     * notified.
     */
    private void compileInterestSet() {
        Set<String> newSet = tracker.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        if (!newSet.equals(interestSet)) {
            // Replaced with a new set rather than mutated, so readers of getInterestSet never
            // observe a partly built set.
            interestSet = newSet;
            Suppressor.start().doSuppressedForEach(interestNotifierSet, n -> n.accept(newSet)).suppress(LOG::warn);
        }
    }

    /**
     * Returns the last compiled set; it can lag behind register and unregister calls until the
     * handler runs.
     */
    public Set<String> getInterestSet() {
        return interestSet;
    }
}
