/*
 * Performs one embed step: it fetches the resource at a URI and attaches the result to a parent
 * resource under the given relation.
 */
package com.meldavik.vms.serenity.filters;

import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EmbedJobRunnable implements RunnableWithCatch {

    private static final Logger LOG = LoggerFactory.getLogger(SerenityLinkExpansionFilter.class);
    private static final Set<Integer> successStatusCodesSet = new TreeSet<>();

    static {
        // This set holds only the 200 status code.
        Collections.addAll(successStatusCodesSet, Status.OK.getStatusCode());
    }

    private final URI uri;
    private final SerenityRelationEnum rel;
    private final SerenityResource resource;
    private final SerenityClientBuilder serenityClientBuilder;



    EmbedJobRunnable(URI uri, SerenityRelationEnum rel, SerenityResource resource,
                         SerenityClientBuilder serenityClientBuilder) {
        this.uri = uri;
        this.rel = rel;
        this.resource = resource;
        this.serenityClientBuilder = serenityClientBuilder;
    }


    @Override
    public void runWithCatch() {

        // A fresh client is built for each run, and the try block closes it even if the request
        // throws.
        try (SerenityClient client = serenityClientBuilder.build()) {

            // The relation decides which class the response body is read into. The following get()
            // assumes the relation supplies such a class.
            SerenityResource embedResource = client.requestUri(uri).get(rel.getRelationClass().get());

            LOG.trace("Embedding to {} {}", rel, embedResource);
            // The fetched resource is attached to the shared parent, so several jobs that target
            // one parent all write into that same object.
            resource.putEmbedded(rel, embedResource);
        }
    }

}
