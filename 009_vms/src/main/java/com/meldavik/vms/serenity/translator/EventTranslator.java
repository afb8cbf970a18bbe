/*
 * Turns stored event records into API Event objects carrying acknowledgement details, device and
 * user references, properties and links. translate consults the inherited rejectItem with the
 * event id and no parent, and returns empty for a rejected event. Otherwise it delegates to
 * translateNoAuthCheck, which callers can also call directly to skip that check.
 * translateNoAuthCheck fills every field, then adds a self link, acknowledgement links only for
 * events that still need action, and links to the generator device, source device and source user
 * when each is present.
 */
package com.meldavik.vms.serenity.translator;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.devices.DevicesHandler;
import com.meldavik.vms.serenity.handler.events.EventsHandler;
import com.meldavik.vms.serenity.handler.user.UsersHandler;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.Event;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translate from EventInfo to Serenity Event.
 *
 */
@Component(service = EventTranslator.class)
public class EventTranslator extends TranslatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(EventTranslator.class);

    /**
     * Injected through bindAuth and returned by getAuth for the base class; null until injected.
     */
    private Authorization auth;

    public EventTranslator() {
        super(ResourceTypeEnum.EVENT);
    }

    @Inject
    public void bindAuth(Authorization auth) {
        this.auth = auth;
    }
    @Override
    protected Authorization getAuth() {
        return auth;
    }

    /**
     * Translate a EventInfo to an Event.
     *
     * @param eventInfo the event to translate
     * @return the translated event, or empty if the event is rejected
     */
    public Optional<Event> translate(EventInfo eventInfo) {
        // rejectItem has the opposite sense to the filterItem used by the other translators: true
        // here means the event is dropped.
        if (rejectItem(eventInfo, eventInfo.getId(), Optional.empty())) {
            LOG.debug("Rejecting event {}", eventInfo);
            return Optional.empty();
        }
        return Optional.of(translateNoAuthCheck(eventInfo));
    }

    /**
     * Translate a EventInfo to an Event without the authorization check, for events the query
     * already limited to those the caller may read.
     */
    public Event translateNoAuthCheck(EventInfo eventInfo) {
        LOG.debug("Translating event {}", eventInfo);
        // Absent optional values become null rather than empty fields. Device names go through
        // flatMap, so a name is null both when the device is missing and when it has no name.
        // Unlike the other translators, the system id is derived from the event itself.
        Event.Builder eventBuilder = Event.builder()
                .ackState(eventInfo.getAckState())
                .ackTime(eventInfo.getAckTime())
                .ackUser(eventInfo.getAckUserName().orElse(null))
                .ackClientId(eventInfo.getAckClientId().orElse(null))
                .ackClientName(eventInfo.getAckClientName().orElse(null))
                .audibleNotify(eventInfo.isAudibleNotify())
                .generatorDeviceId(eventInfo.getGeneratorId().orElse(null))
                .generatorDeviceName(eventInfo.getGeneratorDevice().flatMap(DeviceInfo::getName).orElse(null))
                .id(eventInfo.getId())
                .initial(eventInfo.isInitial())
                .severity(eventInfo.getSeverity())
                .situationType(eventInfo.getSituationType().toString())
                .sourceDeviceId(eventInfo.getSourceId())
                .sourceDeviceName(eventInfo.getSourceDevice().flatMap(DeviceInfo::getName).orElse(null))
                .sourceUserName(eventInfo.getSourceUserName().orElse(null))
                .sourceClientId(eventInfo.getSourceClientId().orElse(null))
                .time(eventInfo.getEventTime())
                .wakeup(eventInfo.getWakeup().orElse(null))
                .addProperties(eventInfo.getEventProperties())
                .systemId(SystemIdProvider.getSystemId(eventInfo))
                .lastModified(eventInfo.getLastModified());

        String eventId = eventInfo.getId();
        AckStateEnum eventAckState = eventInfo.getAckState();
        LinkBuilder links;

        links = new LinkBuilder(eventInfo, eventInfo.getId(), Optional.empty());
        // Every event gets the self link, whatever its acknowledgement state.
        links.addOwnLink(SerenityRelationEnum.SELF, EventsHandler.getEventSelfUri(eventId));

        // eventAckState must not be null, since a switch on a null enum throws
        // NullPointerException.
        switch (eventAckState) {
            // Silence and ack links are offered both while acknowledgement is needed and after
            // silencing, so a silenced event can still be acknowledged. Every other state gets no
            // action links.
            case ACK_NEEDED:
            case SILENCED:
                links.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_SILENCE, EventsHandler.buildEventSilenceUri(eventId));
                links.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_ACK, EventsHandler.buildEventAckUri(eventId));
                break;

            default:
                // do nothing
                break;
        }

        // Each related resource is linked through addOtherLink under its own resource type (DEVICE
        // or USER) and its own id, not under the event type.
        if (eventInfo.getGeneratorDevice().isPresent()) {
            DeviceInfo device = eventInfo.getGeneratorDevice().get();
            links.addOtherLink(ResourceTypeEnum.DEVICE,
                    device,
                    device.getId(),
                    Optional.empty(),
                    SerenityRelationEnum.MELDAVIK_REL_GENERATOR_DEVICE,
                    DevicesHandler.createUriForSingleDevice(device.getId()));
        }
        if (eventInfo.getSourceDevice().isPresent()) {
            DeviceInfo device = eventInfo.getSourceDevice().get();
            links.addOtherLink(ResourceTypeEnum.DEVICE,
                    device,
                    device.getId(),
                    Optional.empty(),
                    SerenityRelationEnum.MELDAVIK_REL_SOURCE_DEVICE,
                    DevicesHandler.createUriForSingleDevice(device.getId()));
        }
        if (eventInfo.getSourceUser().isPresent()) {
            UserInfo user = eventInfo.getSourceUser().get();
            links.addOtherLink(ResourceTypeEnum.USER,
                    user,
                    user.getId(),
                    Optional.empty(),
                    SerenityRelationEnum.MELDAVIK_REL_SOURCE_USER,
                    UsersHandler.createUriForSingleUser(user.getId()));
        }
        // Links are attached only after every conditional link has been added to the builder.
        return eventBuilder.addLinks(links.build()).build();
    }
}
