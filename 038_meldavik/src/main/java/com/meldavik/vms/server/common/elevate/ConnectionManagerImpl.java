/*
 * Manages this system's connection to the remote service. It stores status in the single
 * VxConnectionConfigInfo row and acts as the ConnectionStateMutator for the event socket it owns.
 * requestConnection registers the system remotely and stores the encrypted token and then the
 * remote connection ID, each in its own transaction, before starting the socket. On every socket
 * connect, updateConnectionStatus reconciles the local status with the remote one. disconnect and
 * stop both clear the cached organization and stop the socket, and disconnect also deletes the
 * remote connection. Each mark method writes one status in its own read-write transaction.
 */
package com.meldavik.vms.server.common.elevate;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.elevate.ConnectionManager;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.serenity.types.ConnectionStatusReasonEnum;
import com.meldavik.vms.serenity.types.NewVxConnection;
import com.meldavik.vms.serenity.types.Organization;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.VxConnection;
import com.meldavik.vms.serenity.types.VxConnections;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.VxConnectionConfigInfo;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.InternalServerErrorException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ConnectionManagerImpl implements ConnectionManager {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionManagerImpl.class);
    /**
     * With CACHE_DURATION_UNIT, the connected organization is cached for 60 minutes.
     */
    private static final int CACHE_DURATION = 60;
    private static final TimeUnit CACHE_DURATION_UNIT = TimeUnit.MINUTES;

    private final DataStore dataStore;
    private final ProductInformation productInformation;
    private final CurrentVxConnectionConfig currentConfig;
    private final ElevateClientFactory elevateClientFactory;
    /**
     * Loaded by getConnectedOrganizationDirect; resetState invalidates it so a new or removed
     * connection does not keep serving the previous organization.
     */
    private final MemoizingSupplier<Organization> connectedOrganizationCached;
    private final ConnectionEventWebSocket eventWebSocket;

    @Inject
    public ConnectionManagerImpl(DataStore dataStore, ProductInformation productInformation, Cluster cluster,
                                 CurrentVxConnectionConfig currentConfig, ElevateClientFactory elevateClientFactory) {
        this.dataStore = dataStore;
        this.productInformation = productInformation;
        this.currentConfig = currentConfig;
        this.elevateClientFactory = elevateClientFactory;
        connectedOrganizationCached = MemoizingSupplier.fromCallable(this::getConnectedOrganizationDirect, CACHE_DURATION,
                CACHE_DURATION_UNIT);
        // Passes this object as the mutator and updateConnectionStatus as the connected hook, so
        // every socket connect or reconnect triggers a status sync.
        eventWebSocket = new ConnectionEventWebSocket(cluster, elevateClientFactory, currentConfig, this, this::updateConnectionStatus);
    }

    @Activate
    public void start() {
        // The socket starts on activation only for an active stored status; otherwise
        // requestConnection starts it later.
        if (StatusHelper.isActive(currentConfig)) {
            eventWebSocket.start();
        }
    }

    @Deactivate
    public void stop() {
        resetState();
    }

    @Override
    public void markApproved() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // A missing config row surfaces as InternalServerErrorException;
            // CurrentVxConnectionConfig.start inserts that row on activation.
            VxConnectionConfigInfo config = dataStore.readOne(VxConnectionConfigInfo.class)
                .orElseThrow(InternalServerErrorException::new);
            config.setStatus(ConnectionStatusEnum.CONNECTED);
            tx.commit();
        }
    }

    @Override
    public void markRemotelyDisabled() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            VxConnectionConfigInfo config = dataStore.readOne(VxConnectionConfigInfo.class)
                .orElseThrow(InternalServerErrorException::new);
            config.setStatus(ConnectionStatusEnum.DISABLED_REMOTELY);
            tx.commit();
        }
    }

    @Override
    public void markRemotelyEnabled() {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            VxConnectionConfigInfo config = dataStore.readOne(VxConnectionConfigInfo.class)
                .orElseThrow(InternalServerErrorException::new);
            // A remote enable maps to the same CONNECTED status as an approval.
            config.setStatus(ConnectionStatusEnum.CONNECTED);
            tx.commit();
        }
    }

    public VxConnection requestConnection() {
        // Stops any running socket first, so the eventWebSocket.start call further down does not
        // fail its already-started check.
        resetState();

        // determine meta data
        DeviceInfo systemDeviceInfo = SerenityPreconditions.checkIsPresent(dataStore.getById(DeviceInfo.class, productInformation.getDeviceId()),
            SerenityPreconditions.NotFound);

        try {
            // setup client for remote server
            ElevateClient elevateClient = elevateClientFactory.get();

            // The URI for adding a connection is found through the CONNECTIONS collection rel of
            // the system resource.
            URI connsAddUri = elevateClient.getRelFromCollectionOffSystem(SystemRepresentation.Rel.CONNECTIONS, VxConnections.Rel.ADD_CONNECTION);

            NewVxConnection vxConnection = NewVxConnection.builder()
                .systemHost(systemDeviceInfo.getHost())
                .systemName(systemDeviceInfo.getName().orElse(null))
                .systemId(systemDeviceInfo.getId())
                .build();

            ElevateClient.CreatedConnection createdConnectionData = elevateClient.postConnection(vxConnection, connsAddUri);

            // Persist credentials so future operations can be performed by this service
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                // With no config row, the no-argument orElseThrow throws NoSuchElementException,
                // which the generic catch turns into UNKNOWN and OPERATION_FAILED.
                VxConnectionConfigInfo config = dataStore.readOne(VxConnectionConfigInfo.class).orElseThrow();
                config.setToken(CryptoUtil.encryptString(createdConnectionData.getToken()));
                tx.commit();
            }

            // Fetch a new client after storing the token
            elevateClient = elevateClientFactory.get();
            final VxConnection createdConnection = elevateClient.getConnection(createdConnectionData.getConnectionUri());

            // Save the connection ID locally as status is updated based on this ID
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                VxConnectionConfigInfo config = dataStore.readOne(VxConnectionConfigInfo.class).orElseThrow();
                config.setRemoteVxConnectionId(createdConnection.getId());
                // The ID is committed before the socket starts, because the socket's event filter
                // and the status sync both read it from the config.
                tx.commitAndClose();
                // Start listening for changes once the connection ID is stored
                eventWebSocket.start();
            }

            // This will be set to CONNECTED by the websocket
            return createdConnection;
        }
        catch (SerenityClientException ex) {
            LOG.info("Received exception from remote system", ex);
            // One translated code serves as both the stored failure reason and the error thrown to
            // the caller.
            SerenityCode translatedCode = ErrorHelper.translateSerenityExceptionToCode(ex);
            markFailed(translatedCode);
            LOG.warn("Got error from remote system {} and translated to {}", ex.getMessage(), translatedCode);
            throw ErrorHelper.buildError(ex, translatedCode);
        }
        catch (Exception ex) {
            // Any other failure, such as a missing config row, stores UNKNOWN and throws
            // OPERATION_FAILED.
            LOG.warn("didn't work!", ex);
            markFailed(ConnectionStatusReasonEnum.UNKNOWN);
            throw ErrorHelper.buildError(ex, SerenityCode.OPERATION_FAILED);
        }
    }

    public void disconnect() {
        // Clear our local state first
        resetState();

        try {
            ElevateClient elevateClient = elevateClientFactory.get();
            // With no stored remote ID nothing is sent to the remote system.
            currentConfig.getConfig().getRemoteVxConnectionId().ifPresent(elevateClient::deleteConnection);
        }
        catch (Exception ex) {
            // the local state is already cleared, so a remote failure is only logged
            LOG.warn("Failed to remove connection from remote host {}", ex);
        }
    }

    private void resetState() {
        connectedOrganizationCached.invalidate();
        eventWebSocket.stop();
    }

    /**
     * Reconciles the local status with the remote one: a missing remote connection gives
     * FAILED(MISSING), remote DISABLED gives DISABLED_REMOTELY, remote CONNECTED gives CONNECTED,
     * and any other differing status gives FAILED(UNKNOWN). For example, local PENDING with remote
     * CONNECTED leads to markApproved.
     */
    public void updateConnectionStatus() {
        try {
            ElevateClient elevateClient = elevateClientFactory.get();
            final String connectionId = currentConfig.getConfig().getRemoteVxConnectionId().orElse(null);
            final ConnectionStatusEnum localStatus = currentConfig.getConfig().getStatus();
            // Don't attempt to sync status if this connection is disabled or disconnected
            if (!StatusHelper.isActive(localStatus)) {
                LOG.debug("Not updating local status for disconnected or disabled connection {}", localStatus);
                return;
            }

            // An empty result means the remote system has no connection with this ID.
            final VxConnection connection = elevateClient.getConnection(connectionId).orElse(null);

            if (connection == null) {
                // the remote system no longer has this connection
                LOG.info("Connection was denied or removed while this system was offline");
                markFailed(ConnectionStatusReasonEnum.MISSING);
            }
            else {
                // Status doesn't match?
                if (connection.getStatus() != currentConfig.getConfig().getStatus()) {
                    LOG.debug("While this system was offline remote status changed (remote '{}') vs (local '{}')",
                        connection.getStatus(), localStatus);
                    switch (connection.getStatus()) {
                        case DISABLED:
                            markRemotelyDisabled();
                            break;
                        case CONNECTED:
                            markApproved();
                            break;
                        default:
                            markFailed(ConnectionStatusReasonEnum.UNKNOWN);
                            break;
                    }
                }
            }
        }
        catch (SerenityClientException ex) {
            LOG.warn("Could not connect to the remote system to check status", ex);
            // For example, a CREDENTIAL_INVALID reason is stored as EXPIRED.
            ConnectionStatusReasonEnum failureReason = ErrorHelper.translateSerenityExceptionToReason(ex);

            // Treat invalid credentials as an expired connection
            if (failureReason == ConnectionStatusReasonEnum.CREDENTIAL_INVALID) {
                failureReason = ConnectionStatusReasonEnum.EXPIRED;
            }

            // If the config became DISCONNECTED in the meantime, no failure is written, so it
            // stays DISCONNECTED.
            if (currentConfig.getConfig().getStatus() == ConnectionStatusEnum.DISCONNECTED) {
                return;
            }

            markFailed(failureReason);
        }
    }

    /**
     * A remote fetch happens only on the first call, after 60 minutes, or after resetState
     * invalidates the cache; otherwise the cached value is returned.
     */
    public Organization getConnectedOrganization() throws Exception {
        return connectedOrganizationCached.get();
    }

    private Organization getConnectedOrganizationDirect() {
        try {
            final ElevateClient elevateClient = elevateClientFactory.get();
            // With no stored remote ID this throws InternalServerErrorException before any remote
            // call.
            final String connectionId = currentConfig.getConfig().getRemoteVxConnectionId()
                .orElseThrow(InternalServerErrorException::new);

            final Organization rawOrg = elevateClient.getOrganizationFromConnectionId(connectionId);

            // Hide all resource links
            return Organization.builder(rawOrg).clearLinks().build();
        }
        catch (SerenityClientException ex) {
            throw ErrorHelper.buildError(ex);
        }
    }

    /**
     * Used by requestConnection: the translated SerenityCode is mapped to a stored reason.
     */
    private void markFailed(SerenityCode serenityError) {
        ConnectionStatusReasonEnum failureReason = ErrorHelper.translateSerenityCodeToReason(serenityError);
        markFailed(failureReason);
    }

    @Override
    public void markFailed(ConnectionStatusReasonEnum failureReason) {
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Unlike the other mark methods, a missing row only logs and returns, so the
            // transaction closes without a commit and nothing is thrown.
            VxConnectionConfigInfo config = dataStore.readOne(VxConnectionConfigInfo.class).orElse(null);
            if (config == null) {
                LOG.warn("No connection configuration exists to update. This should not happen");
                return;
            }
            config.setStatus(ConnectionStatusEnum.FAILED);
            config.setStatusReason(failureReason);
            tx.commit();
        }
    }
}
