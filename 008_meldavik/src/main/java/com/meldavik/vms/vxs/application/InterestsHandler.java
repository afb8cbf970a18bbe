/*
 * Publishes the set of situation types the tracker currently has an interest in, both as a REST
 * GET and as a websocket subscription. The GET snapshot carries subscribe and unsubscribe links
 * that both point at the same subscription URI. A subscription registers a listener with
 * SituationInterestTracker that pushes every later change to the client's stream, and the returned
 * Resource is the tracker's registration handle.
 */
package com.meldavik.vms.vxs.application;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.scheduling.SituationInterestTracker;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.wss.WssSerenityHandler;
import com.meldavik.vms.serenity.types.Interests;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.types.SubscriptionRequest;
import com.meldavik.vms.server.api.SerenitySocketInputStream;
import com.meldavik.vms.server.api.SerenitySubscribe;
import com.meldavik.vms.server.api.SerenityWssEndpoint;
import com.meldavik.vms.util.Resource;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(InterestsHandler.PATH)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_INTERESTS, modes = ProductInformation.ProductType.VXS)
public class InterestsHandler implements RestSingleton, SerenityWssEndpoint {

    static final String PATH = "/system/{version}/interests";

    private static final Logger LOG = LoggerFactory.getLogger(InterestsHandler.class);

    private SituationInterestTracker interestTracker;

    @Inject
    public InterestsHandler(SituationInterestTracker interestTracker) {
        this.interestTracker = interestTracker;
    }

    @GET
    public Interests getInterestSet() {
        URI subscriptionUri = WssSerenityHandler.buildSubscriptionUri(ResourceTypeEnum.INTERESTS);
        // The tracker's set is copied into an immutable list, so the response is a snapshot.
        return Interests.builder().situationTypes(ImmutableList.copyOf(interestTracker.getInterestSet()))
                .addLinks(SerenityResource.BaseRel.SUBSCRIBE, subscriptionUri)
                .addLinks(SerenityResource.BaseRel.UNSUBSCRIBE, subscriptionUri).build();
    }

    @SerenitySubscribe(ResourceTypeEnum.INTERESTS)
    public Resource subscribeForSituationInterest(SubscriptionRequest request,
                                                  SerenitySocketInputStream responseStream) {
        LOG.info("Creating a new subscription for our interests");

        // Change notifications carry only the situation types, without the links the GET response
        // adds.
        Resource resource = interestTracker.registerForInterestChangeNotifications(interestSet -> responseStream.accept(
                Interests.builder().situationTypes(ImmutableList.copyOf(interestSet)).build()));

        // The listener is registered before the optional initial snapshot is sent, so a change
        // landing between the two still reaches the client; an absent sync flag counts as false.
        if (request.isSync().orElse(false)) {
            responseStream.accept(getInterestSet());
        }

        return resource;
    }

}
