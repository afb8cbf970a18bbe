/*
 * Asks the Core for a user's live and playback media permissions on one data source with a single
 * HTTP GET through CiaClient. Each call uses the connect and read timeouts current at that moment,
 * so the setters affect only later requests. A 200 response yields the parsed permissions. Not
 * found, forbidden, any other status and a CiaClientException each give an absent result after
 * logging.
 */
package com.meldavik.cia.client;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.meldavik.vms.common.internalApi.datamodel.InternalMediaPermissionEnumV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalMediaPermissionsV1;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.ClientResponse.Status;
import com.sun.jersey.api.uri.UriTemplate;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MediaPermissionDelegate
{
  private static final Logger LOG = LoggerFactory.getLogger(MediaPermissionDelegate.class);
  private final CiaClient coreGateway;
  private final String mediaPermissionsToCheck;
  private final UriTemplate dataSourcePathTemplate;
  /**
   * These are not final so the setters can change them; they are passed as Jersey client
   * properties on each request.
   */
  private int readTimeoutMillis;
  private int connectTimeoutMillis;

  MediaPermissionDelegate(final CiaClient coreGateway, final int connectTimeoutMilliseconds,
      final int readTimeoutMilliseconds)
  {
    this.coreGateway = coreGateway;
    this.connectTimeoutMillis = connectTimeoutMilliseconds;
    this.readTimeoutMillis = readTimeoutMilliseconds;
    // Joins the string forms of the two enum constants with a comma, the value sent as
    // media_permissions_to_check.
    this.mediaPermissionsToCheck =
        InternalMediaPermissionEnumV1.live.toString() + "," + InternalMediaPermissionEnumV1.playback.toString();
    this.dataSourcePathTemplate = new UriTemplate("/internal/datasources/{data_source_id}/mediaPermissions/v1");
  }

  Optional<InternalMediaPermissionsV1> getMediaPermissions(final String userAtDomain, final String dataSourceId)
  {
    // A null id throws NullPointerException and an empty id throws IllegalArgumentException.
    // userAtDomain gets no such check.
    checkArgument(!checkNotNull(dataSourceId).isEmpty());
    LOG.trace("Getting media permissions of data source [{}] for user [{}]", dataSourceId, userAtDomain);
    // For example, a data source id of "cam7" gives the path
    // "/internal/datasources/cam7/mediaPermissions/v1".
    final String urlPath = dataSourcePathTemplate.createURI(dataSourceId);
    final Map<String, String> queryParams = new HashMap<>();
    queryParams.put("media_permissions_to_check", mediaPermissionsToCheck);
    queryParams.put("user_at_domain", userAtDomain);
    final Map<String, Object> requestProperties = new HashMap<>();
    requestProperties.put("com.sun.jersey.client.property.connectTimeout", connectTimeoutMillis);
    requestProperties.put("com.sun.jersey.client.property.readTimeout", readTimeoutMillis);

    try
    {
      final ClientResponse response = coreGateway.get(urlPath, queryParams, requestProperties);
      if (response.getStatus() == Status.NOT_FOUND.getStatusCode())
      {
        LOG.info("No such datasource");
      }
      else if (response.getStatus() == Status.FORBIDDEN.getStatusCode())
      {
        // The forbidden body is read as text, and only the "NoSuchUser" case is logged. Other
        // forbidden responses give an absent result without logging.
        final String message = response.getEntity(String.class);
        if ("NoSuchUser".equals(message))
        {
          LOG.info("No such user [{}] to get permissions on core", userAtDomain);
        }
      }
      else if (response.getStatus() == Status.OK.getStatusCode())
      {
        // fromNullable turns a null entity into an absent result rather than throwing.
        return Optional.fromNullable(response.getEntity(InternalMediaPermissionsV1.class));
      }
      else
      {
        LOG.warn("Unexpected error occurred. Response status: {} message: {}", response.getStatus(),
            response.getEntity(String.class));
      }
    }
    catch (final CiaClientException e)
    {
      LOG.error("Error getting media permissions", e);
    }
    return Optional.absent();
  }

  void setConnectTimeoutMillis(final int millis)
  {
    this.connectTimeoutMillis = millis;
  }

  void setReadTimeoutMillis(final int millis)
  {
    this.readTimeoutMillis = millis;
  }
}
