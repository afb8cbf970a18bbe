/*
 * Converts a stored SituationInfo into the Situation resource returned to API clients. translate
 * copies the record's flags and settings and fills defaults: the type as name, and the default
 * snooze list when none is stored. It derives a service type from the service property id and
 * builds the hypermedia links from one self URI. For internal situation types it adds source
 * device types and, when one is fixed, a "log" limit. Authorization is injected after construction
 * through bindAuth and handed to TranslatorBase through getAuth.
 */
package com.meldavik.vms.serenity.handler.events;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LimitBoolean;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Situation;
import com.meldavik.vms.serenity.types.SituationType;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.vxs.db.types.NotificationInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

@Component
public class SituationTranslator extends TranslatorBase {

	/**
	 * Null until bindAuth runs, because it is injected by method rather than through the
	 * constructor.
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
		// Empty for types that are not internal ones; sourceDeviceTypes and the log limit are then
		// left out.
		Optional<InternalSituationTypeEnum> internalTypeOpt = InternalSituationTypeEnum.fromString(info.getType());

		// Null when absent, and getServiceType then returns null as well.
		String servicePropertyId = info.getServicePropertyId().orElse(null);

		// sourceDeviceTypes is null, not empty, when the internal type lists no device types.
		Situation.Builder builder = Situation.builder()
			.ackNeeded(info.isAckNeeded())
			.audibleLoopDelay(info.getAudibleLoopDelay())
			.audibleNotify(info.isAudibleNotify())
			.audiblePlayCount(info.getAudiblePlayCount())
			.autoAck(info.getAutoAck())
			.expandBanner(info.isExpandBanner())
			.log(info.isLog())
			.name(info.getName().orElse(info.getType()))
			.addNotificationIds(info.getNotifications().stream().map(NotificationInfo::getId).collect(Collectors.toSet()))
			.notify(info.isNotify())
			.popupBanner(info.isPopupBanner())
			.servicePropertyId(servicePropertyId)
			.serviceType(getServiceType(servicePropertyId))
			.severity(info.getSeverity())
			.addSnoozeIntervals(getSnoozeIntervals(info))
			.sourceDeviceId(info.getSourceDeviceId().orElse(null))
			.sourceDeviceTypes(internalTypeOpt.map(InternalSituationTypeEnum::getSourceDeviceTypes).filter(c -> !c.isEmpty()).orElse(null))
			.type(info.getType())
			.typeOpposite(info.getOppositeType().orElse(null))
			.addLinks(buildLinks(info))
			.systemId(SystemIdProvider.getSystemId())
			.lastModified(info.getLastModified())
			;

		// When the internal type allows only one log value, a "log" limit is added with that value
		// as both default and sole option, e.g. true gives default true and options [true].
		internalTypeOpt.flatMap(InternalSituationTypeEnum::isOnlyValidValueForLog).ifPresent(logMustBeThis ->
			builder.addLimits("log", LimitBoolean.builder()
				.fieldName("log")
				.defaultValue(logMustBeThis)
				.options(ImmutableList.of(logMustBeThis))
				.build())
		);
		return builder.build();
	}

	private Map<SerenityRel, URI> buildLinks(SituationInfo info) {
		LinkBuilder builder = new LinkBuilder(info, info.getType(), Optional.empty());
		// Every link is built from this self URI, which comes from the type and source device;
		// EDIT and SELF share it.
		URI selfUri = SituationsHandler.buildUriFromSituationTypeAndSourceDevice(info.getType(), info.getSourceDeviceId());
		URI audioUri = UriBuilder.fromUri(selfUri).path("/audio").build();
		builder
			.addOwnLink(SerenityRelationEnum.EDIT, selfUri)
			.addOwnLink(SerenityRelationEnum.SELF, selfUri);
		// Only user-created situation types get a delete link.
		if (SituationType.isValidUserCreatedSituationType(info.getType())) {
			builder.addOwnLink(SerenityRelationEnum.MELDAVIK_REL_DELETE, selfUri);
		}
		// SET_AUDIO is always offered. AUDIO and DELETE_AUDIO are added only when an audio
		// resource exists, and all three point at the same "/audio" path.
		builder.addOwnLink(Situation.Rel.SET_AUDIO, audioUri);
		if (info.getAudioResource().isPresent()) {
			builder
				.addOwnLink(Situation.Rel.AUDIO, audioUri)
				.addOwnLink(Situation.Rel.DELETE_AUDIO, audioUri);
		}
		// For a self URI ".../s", these are ".../s/resources", ".../s/resources/unlink" and
		// ".../s/resources/link".
		URI resourcesUri = UriBuilder.fromUri(selfUri).path("/resources").build();
		URI unlinkUri = UriBuilder.fromUri(resourcesUri).path("/unlink").build();
		URI linkUri = UriBuilder.fromUri(resourcesUri).path("/link").build();
		builder
			.addOwnLink(Situation.Rel.RESOURCES, resourcesUri)
			.addOwnLink(Situation.Rel.UNLINK, unlinkUri)
			.addOwnLink(Situation.Rel.LINK, linkUri);
		URI notificationsUri = NotificationsHandler.uriForNotificationsOfSituation(info.getType(), info.getSourceDeviceId());
		builder.addCollectionLink(ResourceTypeEnum.NOTIFICATIONS, Situation.Rel.NOTIFICATIONS, notificationsUri);
		return builder.build();
	}

	private Collection<Integer> getSnoozeIntervals(SituationInfo info) {
		// Stored intervals are sorted by key and only their values kept, e.g. key 1 to 10 and key
		// 2 to 30 give [10, 30]. With no stored map, the default list from SituationsHandler is
		// used.
		return info.getSnoozeIntervals()
			.map(snooze -> snooze.entrySet().stream()
				.sorted(Comparators.forField(Map.Entry::getKey))
				.map(Map.Entry::getValue)
				.collect(Collectors.toList()))
			.orElse(SituationsHandler.DEFAULT_SNOOZE);
	}

	/**
	 * Returns null when there is no id, when the id names no EventPropertyKey, or when the key has
	 * no service type. Otherwise it returns the service type's toString.
	 */
	private String getServiceType(String servicePropertyId) {
		if (servicePropertyId == null) {
			return null;
		}
		EventPropertyKey prop = EventPropertyKey.fromString(servicePropertyId).orElse(null);
		// the service property id is not necessarily a valid EventPropertyKey
		if (prop == null) {
			return null;
		}
		return prop.getServiceType().map(Object::toString).orElse(null);
	}
}
