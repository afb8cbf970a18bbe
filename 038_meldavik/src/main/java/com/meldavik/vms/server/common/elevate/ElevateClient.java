/*
 * Talks to the remote service over HTTPS on port 443 to create, look up, delete and open tunnels
 * for vx connections, using the inherited serenityClient and the base client's link and resource
 * helpers. Connection lookup by id is the first step of every other per-connection call:
 * getOrganizationFromConnectionId, deleteConnection and requestTunnel each resolve the connection
 * through getConnection(String) and then follow a link carried by that connection. Unexpected
 * responses become SerenityClientException, except in requestTunnel, which turns any failure into
 * an empty result.
 */
package com.meldavik.vms.server.common.elevate;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.jaxrs2.RichSerenityClient;
import com.meldavik.vms.serenity.types.ChiselTunnel;
import com.meldavik.vms.serenity.types.NewVxConnection;
import com.meldavik.vms.serenity.types.Organization;
import com.meldavik.vms.serenity.types.Organizations;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.SystemRepresentation;
import com.meldavik.vms.serenity.types.VxConnection;
import com.meldavik.vms.serenity.types.VxConnections;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.VxConnectionConfigInfo;

import java.net.URI;
import java.util.Collections;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElevateClient extends RichSerenityClient {
    /**
     * Result of postConnection: the address of the new connection and the token string returned in
     * the response body.
     */
    interface CreatedConnection {
        URI getConnectionUri();
        String getToken();
    }

    private static final Logger LOG = LoggerFactory.getLogger(ElevateClient.class);
    private static final int HTTPS_PORT = 443;

    /**
     * The stored token, when present, is decrypted with CryptoUtil before it reaches the base
     * client; an absent token stays absent.
     */
    public ElevateClient(VxConnectionConfigInfo connectionConfig, Client jaxRsClient, int connectTimeoutMillis, int readTimeoutMillis) {
        super(
                new Host(connectionConfig.getHost()),
                HTTPS_PORT,
                connectionConfig.getToken().map(CryptoUtil::decryptString),
                jaxRsClient,
                connectTimeoutMillis,
                readTimeoutMillis,
                false
        );
        LOG.info("Using host={} https_port={}", host, HTTPS_PORT);
    }

    public CreatedConnection postConnection(NewVxConnection vxConnection, URI addConnectionUri) {
        // The response is closed when this block ends, so both values the returned object needs
        // are read inside it.
        try (SerenityResponse response = serenityClient
                .requestUri(addConnectionUri)
                .post(vxConnection)) {

            // Only 201 Created counts as success; any other code, 200 included, is thrown as a
            // SerenityClientException built from the response.
            if (response.getResponseCode() != Response.Status.CREATED.getStatusCode()) {
                throw SerenityClientException.create(response);
            }

            // The new connection's address comes from the Location header, not from the body.
            final URI newConnUri = URI.create(response.getLocation());
            final ResourceString token = response.getResponseEntity(ResourceString.class);
            return new CreatedConnection() {
                @Override
                public URI getConnectionUri() {
                    return newConnUri;
                }

                @Override
                public String getToken() {
                    return token.getValue();
                }
            };
        }
    }

    public VxConnection getConnection(URI connectionUri) {
        return serenityClient.requestUri(connectionUri).get(VxConnection.class);
    }

    /**
     * Queries the connections collection linked from the system resource, filtered by an id
     * parameter. Exactly one match gives a present result; zero or several give empty, so callers
     * can tell a duplicate from a miss only by the log level.
     */
    public Optional<VxConnection> getConnection(String id) {
        VxConnections connections = getResourceOffSystemResource(
                VxConnections.class,
                SystemRepresentation.Rel.CONNECTIONS,
                ImmutableMap.of("id", id)
        );
        if (connections.getConnections().size() == 1) {
            return Optional.of(connections.getConnections().get(0));
        } else if (connections.getConnections().size() > 1) {
            LOG.warn("More than one connection match id {}. Should never happen!", id);
        } else {
            LOG.debug("Could not find connection matching id {}", id);
        }
        return Optional.empty();
    }

    public Organization getOrganizationFromConnectionId(String connectionId) {
        VxConnection connection = getConnection(connectionId).orElse(null);
        // A missing connection fails here with IllegalStateException before any link is followed.
        Preconditions.checkState(connection != null, "Found no matching connection");

        URI orgsUri = getResourceLink(VxConnection.Rel.ORGANIZATIONS, connection);
        Organizations orgs = getResourceFromUri(Organizations.class, orgsUri, Collections.emptyMap());

        // Only the first listed organization is returned; an empty list fails with
        // IllegalStateException.
        Preconditions.checkState(orgs.getOrganizations().size() > 0, "Found no organization");
        return orgs.getOrganizations().get(0);
    }

    public void deleteConnection(String connectionId) {
        VxConnection connection = getConnection(connectionId).orElse(null);
        Preconditions.checkState(connection != null, "Found no matching connection");

        // The delete address is taken from the connection's own delete link rather than built from
        // the id.
        URI deleteUri = getResourceLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, connection);

        try (SerenityResponse response = deleteResourceWithUri(deleteUri)) {
            // Only 204 No Content is accepted; the failure is logged with the id and then thrown.
            if (response.getResponseCode() != Response.Status.NO_CONTENT.getStatusCode()) {
                LOG.warn("Failed to delete connection {}", connectionId);
                throw SerenityClientException.create(response);
            }
        }
    }

    /**
     * Empty when the id matches no single connection or when the tunnel request fails for any
     * reason; the tunnel link is followed with a POST that has no body.
     */
    public Optional<ChiselTunnel> requestTunnel(String connectionId) {
        return getConnection(connectionId)
                .map(c -> getResourceLink(VxConnection.Rel.REQUEST_CHISEL_TUNNEL, c))
                .flatMap(uri -> {
                    try (SerenityResponse resp = serenityClient.requestUri(uri).post()) {
                        // A non-2xx status trips this check, and its IllegalStateException is
                        // caught below like any other failure, so the caller gets empty instead of
                        // an exception.
                        Preconditions.checkState(Response.Status.Family.familyOf(resp.getResponseCode()) == Response.Status.Family.SUCCESSFUL,
                                "Failed to request ChiselTunnel", resp.getResponseCode());
                        return Optional.of(resp.getResource(ChiselTunnel.class));
                    } catch (Exception e) {
                        LOG.warn("Could not get tunnel", e);
                        return Optional.empty();
                    }
                });
    }
}
