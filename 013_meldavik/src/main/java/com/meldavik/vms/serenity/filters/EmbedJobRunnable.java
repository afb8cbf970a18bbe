package com.meldavik.vms.serenity.filters;

import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.net.URI;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Run the actual HTTP GET and add the resource to the parent resource map if it succeeded
 */
class EmbedJobRunnable implements RunnableWithCatch {

  private static final Logger LOG = LoggerFactory.getLogger(SerenityLinkExpansionFilter.class);

  /**
   * Holds only 200.
   */
  private static final Set<Integer> successStatusCodesSet = new TreeSet<>();
  static {
    Collections.addAll(successStatusCodesSet, 200);
  }

  private final URI uri;
  private final SerenityRelationEnum rel;
  private final SerenityResource resource;
  private final SerenityClientBuilder serenityClientBuilder;
  private SerenityError error;
  /**
   * Starts at 200; a failed fetch sets it and getError() to what the linked resource answered.
   */
  private int responseCode = 200;

  EmbedJobRunnable(URI uri, SerenityRelationEnum rel, SerenityResource resource, SerenityClientBuilder serenityClientBuilder) {
    this.uri = uri;
    this.rel = rel;
    this.resource = resource;
    this.serenityClientBuilder = serenityClientBuilder;
  }

  @Override
  public void runWithCatch() {
    // A new client is built per job and closed by try-with-resources, even when the request
    // throws.
    try (SerenityClient client = serenityClientBuilder.build()) {
      SerenityResource embedResource = client.requestUri(uri).get(SerenityResource.class);
      LOG.trace("Embedding to {} {}", rel, embedResource);
      // Only a successful fetch changes the parent resource; a client failure is logged and kept
      // as this job's status and error, and the parent is left without that embedded relation.
      resource.putEmbedded(rel, embedResource);
    } catch (SerenityClientException ex) {
      LOG.warn("Link expansion failed for rel {}, resource: {}", rel, resource, ex);
      responseCode = ex.getResponseCode();
      error = ex.getError().orElse(null);
    }
  }

  public Optional<SerenityError> getError() {
    return Optional.ofNullable(error);
  }

  public int getResponseCode() {
    return responseCode;
  }
}
