/*
 * Converts stored SituationInfo records into the REST Situation representation by copying fields
 * into a builder, deriving a service type and snooze list, and attaching hypermedia links. Links
 * are built relative to the situation's own URI, which comes from its type and source device.
 * Which links are added depends on the type name, on whether an audio resource exists, and on the
 * API version of the current request. Internal situation types that allow a single log value also
 * get a boolean limit on "log". Authorization is injected through bindAuth and handed to
 * TranslatorBase through getAuth.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LimitBoolean;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Situation;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.Comparables;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import static com.meldavik.vms.serenity.SerenityRelationEnum.EDIT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_NOTIFICATION;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_AUDIO;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE_AUDIO;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_LINK;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_NOTIFICATIONS;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_REMOVE_NOTIFICATION;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_RESOURCES;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_SET_AUDIO;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_UNLINK;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.handler.events.SituationsHandler.DEFAULT_SNOOZE;
import static com.meldavik.vms.util.collections.Comparators.forField;
import static java.util.Optional.empty;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

@Component
public class SituationTranslator extends TranslatorBase {

    /**
     * Set by injection after construction, and null until bindAuth runs.
     */
    private Authorization auth;

    public SituationTranslator() {
        super(ResourceTypeEnum.SITUATION);
    }

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }

    @Override
    protected Authorization getAuth() {
        return auth;
    }

    public Situation translate(SituationInfo info) {
        // Empty when the type string matches no internal situation type; in that case
        // sourceDeviceTypes and the log limit are both omitted.
        Optional<InternalSituationTypeEnum> internalTypeOpt = InternalSituationTypeEnum.fromString(info.getType());
        String servicePropertyId = info.getServicePropertyId().orElse(null);

        // The name falls back to the type when none is stored. sourceDeviceTypes is null both for
        // non-internal types and for internal types whose list is empty, so an empty list is never
        // sent.
        Situation.Builder builder = Situation.builder().ackNeeded(info.isAckNeeded())
                .audibleLoopDelay(info.getAudibleLoopDelay())
                .audibleNotify(info.isAudibleNotify())
                .audiblePlayCount(info.getAudiblePlayCount())
                .autoAck(info.getAutoAck())
                .expandBanner(info.isExpandBanner())
                .log(info.isLog())
                .name(info.getName().orElse(info.getType()))
                .addNotificationIds(info.getNotifications().stream().map(NotificationInfo::getId).collect(toSet()))
                .notify(info.isNotify())
                .popupBanner(info.isPopupBanner())
                .servicePropertyId(servicePropertyId)
                .serviceType(getServiceType(servicePropertyId))
                .severity(info.getSeverity())
                .addSnoozeIntervals(getSnoozeIntervals(info))
                .sourceDeviceId(info.getSourceDeviceId().orElse(null))
                .sourceDeviceTypes(internalTypeOpt.map(InternalSituationTypeEnum::getSourceDeviceTypes).filter(c -> !c.isEmpty()).orElse(null))
                .type(info.getType())
                .addLinks(buildLinks(info))
                .systemId(SystemIdProvider.getSystemId())
                .lastModified(info.getLastModified());

        // The limit is added only when the internal type reports the single value log must have.
        // Its default and its only option are both that value, so true gives defaultValue true and
        // options [true].
        internalTypeOpt.flatMap(InternalSituationTypeEnum::isOnlyValidValueForLog)
        .ifPresent(logMustBeThis -> builder.addLimits("log",
            LimitBoolean.builder().fieldName("log").defaultValue(logMustBeThis).options(ImmutableList.of(logMustBeThis)).build()));

        return builder.build();
    }

    private Map<SerenityRelationEnum, URI> buildLinks(SituationInfo info) {
        // The links in the map all come from this builder, in the order they are added below.
        LinkBuilder builder = new LinkBuilder(info, info.getType(), empty());

        URI selfUri = SituationsHandler.buildUriFromSituationTypeAndSourceDevice(info.getType(), info.getSourceDeviceId());
        // SET_AUDIO is always offered, while AUDIO and DELETE_AUDIO share the same /audio URI and
        // appear only when an audio resource is set.
        URI audioUri = UriBuilder.fromUri(selfUri).path("/audio").build();

        builder.addOwnLink(EDIT, selfUri).addOwnLink(SELF, selfUri);

        // Only types whose name begins with "external" get a delete link; other situations are
        // offered edit and self only.
        if (info.getType().startsWith("external")) {
            builder.addOwnLink(MELDAVIK_REL_DELETE, selfUri);
        }

        builder.addOwnLink(MELDAVIK_REL_SET_AUDIO, audioUri);

        if (info.getAudioResource().isPresent()) {
            builder.addOwnLink(MELDAVIK_REL_AUDIO, audioUri)
                    .addOwnLink(MELDAVIK_REL_DELETE_AUDIO, audioUri);
        }

        // The link and unlink URIs nest under the resources URI, so they end in /resources/link
        // and /resources/unlink.
        URI resourcesUri = UriBuilder.fromUri(selfUri).path("/resources").build();
        URI unlinkUri = UriBuilder.fromUri(resourcesUri).path("/unlink").build();
        URI linkUri = UriBuilder.fromUri(resourcesUri).path("/link").build();

        builder.addOwnLink(MELDAVIK_REL_RESOURCES, resourcesUri)
                .addOwnLink(MELDAVIK_REL_UNLINK, unlinkUri)
                .addOwnLink(MELDAVIK_REL_LINK, linkUri);

        // Notifications are exposed as a collection link of the NOTIFICATIONS resource type, using
        // a URI supplied by NotificationsHandler, not as an own link.
        URI notificationsUri = NotificationsHandler.uriForNotificationsOfSituation(info.getType(), info.getSourceDeviceId());
        builder.addCollectionLink(ResourceTypeEnum.NOTIFICATIONS, MELDAVIK_REL_NOTIFICATIONS, notificationsUri);



        // Requests at a version below V4_8 also get add and remove notification action links. From
        // V4_8 on, only the collection link above is given.
        if (Comparables.lessThan(RequestContext.getVersion(), SerenityVersion.V4_8)) {
            URI addNoteUri = UriBuilder.fromUri(selfUri).path("/notifications/add").build();
            URI removeNoteUri = UriBuilder.fromUri(selfUri).path("/notifications/remove").build();
            builder.addOwnLink(MELDAVIK_REL_ADD_NOTIFICATION, addNoteUri)
                    .addOwnLink(MELDAVIK_REL_REMOVE_NOTIFICATION, removeNoteUri);
        }


        return builder.build();
    }

    private Collection<Integer> getSnoozeIntervals(SituationInfo info) {
        // Entries are sorted by key so the list follows key order whatever order the map iterates
        // in. When no intervals are stored, DEFAULT_SNOOZE is used.
        return info.getSnoozeIntervals()
                .map(snooze -> snooze.entrySet().stream()
                        .sorted(forField(Entry::getKey))
                        .map(Entry::getValue)
                        .collect(toList()))
                .orElse(DEFAULT_SNOOZE);
    }

    /**
     * Maps the event property key named by servicePropertyId to a resource type name. It returns
     * null for a null id, for a string that matches no EventPropertyKey, and for any key not
     * listed in the switch.
     */
    private String getServiceType(String servicePropertyId) {
        if (servicePropertyId == null) {
            return null;
        }
        EventPropertyKey prop = EventPropertyKey.fromString(servicePropertyId).orElse(null);
        if (prop == null) {
            return null;
        }
        switch (prop) {
            // ALARM_ID and ALARM_INPUT_ID both give "AlarmInput", and RELAY_OUTPUT_ID and RELAY_ID
            // both give "RelayOutput".
            case ALARM_ID:
            case ALARM_INPUT_ID:
                return "AlarmInput";
            case DATA_SOURCE_ID:
                return "DataSource";
            case DATA_STORAGE_ID:
                return "DataStorage";
            case MONITOR_ID:
                return "Monitor";
            case RELAY_OUTPUT_ID:
            case RELAY_ID:
                return "RelayOutput";
            case ACCESS_POINT_ID:
                return "AccessPoint";
            default:
                return null;
        }
    }
}
