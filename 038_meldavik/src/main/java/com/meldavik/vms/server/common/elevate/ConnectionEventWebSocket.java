/*
 * Keeps an event WebSocket to the remote system open while the local VX connection config is
 * active, and turns the connection events it receives into local state changes. start schedules
 * checkWebSocketStatus through Cluster.scheduleLeaderTask to run every minute. That check opens
 * the socket through startEventWebSocket when the config is active and no client exists, and
 * closes it when the config is inactive. Received events are filtered to this system's remote
 * connection ID and mapped by situation type onto ConnectionStateMutator calls. The
 * webSocketClient field is shared by the scheduled check, the listener callbacks and stop.
 * Disconnects raised by callbacks are handed to a single-thread executor before reaching the
 * synchronized disconnectEventWebSocket.
 */
package com.meldavik.vms.server.common.elevate;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.ClusterLeaderTask;
import com.meldavik.vms.elevate.ConnectionStateMutator;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.serenity.types.ConnectionStatusReasonEnum;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NotificationRequest;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionEventWebSocket {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionEventWebSocket.class);

    /**
     * Together with TASK_INTERVAL_UNIT this makes the status check repeat every 1 minute.
     */
    private static final int TASK_INTERVAL = 1;
    private static final TimeUnit TASK_INTERVAL_UNIT = TimeUnit.MINUTES;
    /**
     * Situation types requested in the NotificationRequest; they are exactly the five cases that
     * processEvent switches on.
     */
    private static final Set<String> situationTypes;
    /**
     * Error codes from the WSS-URL request for which the connection is marked failed before the
     * exception is rethrown; any other error is only rethrown.
     */
    private static final Set<SerenityCode> fatalCodes;

    private final Cluster cluster;
    private final ElevateClientFactory elevateClientFactory;
    private final CurrentVxConnectionConfig currentConfig;
    /**
     * Single thread used to run the teardown that onDisconnect requests, off the socket client's
     * callback thread.
     */
    private final ExecutorService executor;
    private final ConnectionStateMutator connectionStateMutator;
    private final Runnable onSocketConnected;
    /**
     * Null while no socket is open; set by startEventWebSocket and cleared by
     * disconnectEventWebSocket.
     */
    private SerenityWebSocketClient webSocketClient;
    /**
     * Non-null means the periodic check is scheduled, which start uses to refuse a second start.
     */
    private ClusterLeaderTask task;

    static {
        situationTypes = ImmutableSet.of(InternalSituationTypeEnum.ADMIN_VX_CONNECTION_APPROVED.getType(),
            InternalSituationTypeEnum.ADMIN_VX_CONNECTION_DISABLED.getType(),
            InternalSituationTypeEnum.ADMIN_VX_CONNECTION_ENABLED.getType(),
            InternalSituationTypeEnum.ADMIN_VX_CONNECTION_EXPIRED.getType(),
            InternalSituationTypeEnum.ADMIN_VX_CONNECTION_REMOVED.getType());

        fatalCodes = ImmutableSet.of(SerenityCode.AUTH_EXPIRED, SerenityCode.UNAUTHENTICATED, SerenityCode.UNAUTHORIZED);
    }

    public ConnectionEventWebSocket(Cluster cluster,
                                    ElevateClientFactory elevateClientFactory, CurrentVxConnectionConfig currentConfig,
                                     ConnectionStateMutator connectionStateMutator, Runnable onSocketConnected) {
        this.cluster = cluster;
        this.elevateClientFactory = elevateClientFactory;
        this.currentConfig = currentConfig;
        executor = Executors.newSingleThreadExecutor();
        this.connectionStateMutator = connectionStateMutator;
        this.onSocketConnected = onSocketConnected;
    }

    synchronized public void start() {
        // Calling start twice without stop in between throws IllegalStateException instead of
        // scheduling a second task.
        Preconditions.checkState(task == null, "Already started!");
        LOG.debug("Starting WebSocket daemon");
        task = cluster.scheduleLeaderTask(getClass().getName(), (RunnableWithCatch) this::checkWebSocketStatus,
            TASK_INTERVAL, TASK_INTERVAL_UNIT);
    }

    synchronized public void stop() {
        LOG.debug("Stopped WebSocket");
        // Closes the task only when one exists, then closes the socket, with each step run as a
        // suppressed step of one Suppressor chain.
        Suppressor.start().conditionallyDoSuppressed(task != null, () -> task.close())
            .doSuppressed(this::disconnectEventWebSocket).suppress();
        // Clearing the handle lets start be called again later.
        task = null;
    }

    /**
     * Inactive config closes any socket; active with no client opens one; active with an existing
     * client does nothing.
     */
    private void checkWebSocketStatus() {
        LOG.debug("Running WebSocket status check");

        if (!StatusHelper.isActive(currentConfig)) {
            disconnectEventWebSocket();
        } else {
            // An existing client is left alone, so reconnecting after a drop relies on
            // disconnectEventWebSocket having set the field back to null.
            if (webSocketClient == null) {
                startEventWebSocket();
            }
        }

    }

    private void startEventWebSocket() {
        // Create client/socket connection
        ElevateClient elevateClient = elevateClientFactory.get();
        SerenityClientBuilder clientBuilder = elevateClient.getClientBuilder();

        NotificationRequest notificationRequest = NotificationRequest.builder()
            .addSituationTypes(situationTypes)
            .userNotification(false)
            .build();

        LOG.debug("Attempting to start WebSocket");

        URI wssUri;
        // The WSS URI comes from the Location of the response to posting the notification request;
        // try-with-resources closes the response.
        try (SerenityResponse resp = elevateClient.postResourceOffSystemResource(SystemRepresentation.Rel.EVENT_WSS, notificationRequest)) {
            LOG.debug("Going to use {} as WebSocket URL", resp.getLocation());
            wssUri = URI.create(resp.getLocation());
        }
        catch (SerenityClientException e) {
            // An exception that carries no error body maps to false through orElse, so it is not
            // fatal. For example, UNAUTHORIZED marks the connection failed with the translated
            // reason, while any other code leaves the state untouched.
            boolean shouldGiveUp = e.getError().map(error -> fatalCodes.contains(error.getCode())).orElse(false);
            if (shouldGiveUp) {
                connectionStateMutator.markFailed(ErrorHelper.translateSerenityExceptionToReason(e));
            }

            // Rethrown in every case, so webSocketClient stays null and the next scheduled check
            // tries again.
            throw e;
        }

        webSocketClient = clientBuilder.buildWebSocketClient(wssUri, new SerenityWebSocketClient.EventsListener() {
            @Override
            public void onConnected() {
                LOG.debug("WebSocket connected");
                // Failures in the connected hook are logged here so they do not propagate into the
                // socket client's callback.
                try {
                    onSocketConnected.run();
                } catch (Exception ex) {
                    LOG.warn("Error occurred after WebSocket connected", ex);
                }
            }

            @Override
            public void onEvents(Events events) {
                LOG.debug("WebSocket got events {}", events);
                handleConnectionEvents(events);
            }

            @Override
            public void onError(Throwable t) {
                    LOG.debug("WebSocket experienced an error", t);
                    // An error is handled as a disconnect, so the client is closed and cleared and
                    // a later check can reopen it.
                    onDisconnect();
            }

            @Override
            public void onDisconnect() {
                LOG.debug("WebSocket disconnected");

                // disconnect on the executor instead of the calling thread
                executor.execute((RunnableWithCatch) () -> disconnectEventWebSocket());
            }
        });
    }

    /**
     * Synchronized with start and stop on this instance, so a close from the executor cannot
     * interleave with stop. The close runs only when a client exists, and the field is set to null
     * either way.
     */
    synchronized private void disconnectEventWebSocket() {
            Suppressor.start().conditionallyDoSuppressed(webSocketClient != null, () -> webSocketClient.close()).finish();
        webSocketClient = null;
    }

    private void handleConnectionEvents(Events events) {
        // With no stored remote ID this is null, and a non-null property value never equals null,
        // so no event passes the filter.
        final String connectionId = currentConfig.getConfig().getRemoteVxConnectionId().orElse(null);
        // Only handle the events that pertain to this system's VX connection
        events.getEvents().stream()
            .filter(e -> e.getProperties().containsKey(EventPropertyKey.VX_CONNECTION_ID.toString()))
            .filter(e -> e.getProperties().get(EventPropertyKey.VX_CONNECTION_ID.toString()).equals(connectionId))
            .forEach(this::processEvent);
    }

    private void processEvent(Event event) {
        // The status is read once, so the activity check and the REMOVED branch both use the same
        // value.
        final ConnectionStatusEnum currentStatus = currentConfig.getConfig().getStatus();
        // Events that arrive while the local config is inactive change nothing.
        if (!StatusHelper.isActive(currentStatus)) {
            return;
        }

        LOG.info("Got event {} and config is {}", event.getSituationType(), currentStatus);

        // An unknown or missing situation type becomes __INVALID, which no case handles, so the
        // event is dropped.
        switch(InternalSituationTypeEnum.fromString(event.getSituationType()).orElse(InternalSituationTypeEnum.__INVALID)) {
            case ADMIN_VX_CONNECTION_APPROVED:
                connectionStateMutator.markApproved();
                break;
            case ADMIN_VX_CONNECTION_DISABLED:
                connectionStateMutator.markRemotelyDisabled();
                break;
            case ADMIN_VX_CONNECTION_ENABLED:
                connectionStateMutator.markRemotelyEnabled();
                break;
            case ADMIN_VX_CONNECTION_EXPIRED:
                connectionStateMutator.markFailed(ConnectionStatusReasonEnum.EXPIRED);
                break;
            case ADMIN_VX_CONNECTION_REMOVED: {
                ConnectionStatusReasonEnum removeReason = ConnectionStatusReasonEnum.REMOVED;
                // PENDING plus REMOVED gives markFailed(DENIED), while CONNECTED plus REMOVED
                // gives markFailed(REMOVED).
                if (currentStatus == ConnectionStatusEnum.PENDING) {
                    removeReason = ConnectionStatusReasonEnum.DENIED;
                }

                connectionStateMutator.markFailed(removeReason);
                break;
            }
        }
    }
}
