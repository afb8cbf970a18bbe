/*
 * Turns events from registered device drivers into internal situation events and publishes them to
 * the event manager's INCOMING topic. addDriver stores a driver by UUID and subscribes a
 * RouterEventReceiver for it. When the receiver is built, it works out how that driver's camera
 * and alarm-input ids map to external ids. For each incoming event, newEvent picks a situation
 * type from the event type and its active flag, drops the event if that type is null, and copies
 * type-specific properties onto a SerenityEvent builder before publishing. stop sets a shared flag
 * that blocks later addDriver calls and silences every receiver, then unsubscribes each driver
 * still in the table.
 */
package com.meldavik.vms.driver.management;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IODevice;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticCapacityReachedEvent;
import com.meldavik.camera.driver.api.event.AnalyticCapacityReachedInDurationEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.AudioAnalyticEvent;
import com.meldavik.camera.driver.api.event.RecordingJobStateEnum;
import com.meldavik.camera.driver.api.event.RecordingJobStateEvent;
import com.meldavik.camera.driver.api.event.Val5AnalyticEvent;
import com.meldavik.vms.driver.management.api.EventRoutingHelper;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventRouterImpl {

  private static final Logger LOG = LoggerFactory.getLogger(EventRouterImpl.class);

  /**
   * Shared between the synchronized outer methods and the receivers, which read it without taking
   * the lock. No shown code ever resets it, so once stop runs, the router stays stopped.
   */
  private final AtomicBoolean isStopped = new AtomicBoolean(false);

  private EventManager eventManagerRef;
  /**
   * Keyed by the caller's UUID. A second addDriver with the same id replaces the earlier driver,
   * which stop will then no longer unsubscribe.
   */
  private Map<UUID, DeviceDriver> driverTable = new ConcurrentHashMap<>();
  private EventRoutingHelper routingHelper;


  public EventRouterImpl(EventManager eventManagerRef, EventRoutingHelper routingHelper) {
    this.eventManagerRef = eventManagerRef;
    this.routingHelper = routingHelper;
  }

  /**
   * Handles only the four listed states; any other value throws a RuntimeException out of
   * getSituationType and newEvent. A null state throws a NullPointerException when the switch
   * evaluates it.
   */
  private InternalSituationTypeEnum getRecordingSituationType(RecordingJobStateEnum state) {
    switch (state) {
      case Active:
        return InternalSituationTypeEnum.HARDWARE_SD_CARD_RECORDING_STARTED;
      case Idle:
        return InternalSituationTypeEnum.HARDWARE_SD_CARD_RECORDING_STOPPED;
      case Error:
        return InternalSituationTypeEnum.HARDWARE_SD_CARD_FAULT;
      case Missing_Sd:
        return InternalSituationTypeEnum.HARDWARE_SD_CARD_NOT_DETECTED;
      default:
        throw new RuntimeException("Invalid state: " + state);
    }
  }

  /**
   * Synchronized with stop, so the stopped check and the table insert cannot interleave with
   * stop's unsubscribe pass. The driver is stored before subscribing, so it stays in the table
   * even if subscribing fails, and stop will still try to unsubscribe it.
   */
  public synchronized void addDriver(UUID id, String deviceId, DeviceDriver deviceDriver) {

    // Don't subscribe for device events if we've already shutdown. Log it.
    if (isStopped.get()) {
      LOG.warn("Asked to subscribe for events after stopping");
      return;
    }

    driverTable.put(id, deviceDriver);
    try {
      // Building the receiver queries the routing helper inside this try, so a failed id lookup is
      // also only logged. Its id maps are fixed now, so cameras or alarm inputs the driver reports
      // later are not mapped.
      deviceDriver.subscribeForEvents(new RouterEventReceiver(deviceId, deviceDriver));
    } catch (Exception e) {
      // Not letting this prevent us from continuing
      LOG.warn("Unable to subscribe for events for device '{}', reason: {}", deviceId, e.getMessage());
    }
  }

  /**
   * The entry is removed before unsubscribing, so a driver whose unsubscribe throws is not retried
   * by stop. Only runtime exceptions are caught here.
   */
  public synchronized void removeDriver(UUID id, String deviceId, DeviceDriver driver) {
    driverTable.remove(id);

    try {
      driver.unsubscribeFromEvents();
    } catch (RuntimeException ex) {
      LOG.warn("Failed to unsubscribe for events from device '{}', reason: {}", deviceId, ex.getMessage());
    }
  }

  /**
   * The flag is set before unsubscribing, so events that still arrive while drivers are being
   * unsubscribed are ignored by their receivers. Each driver's unsubscribe goes through
   * Suppressor, whose collected failures are handed to LOG.warn. The table is not cleared.
   */
  public synchronized void stop() {
    LOG.info("Stopping EventRouter");
    isStopped.set(true);
    Suppressor.start().doSuppressedForEach(driverTable.values(), DeviceDriver::unsubscribeFromEvents)
        .suppress(LOG::warn);

  }


  /**
   * A non-static inner class: it reads the outer isStopped flag, routingHelper and
   * eventManagerRef. There is one instance per subscribed driver.
   */
  protected class RouterEventReceiver implements EventReceiver {

    private final String deviceId;
    /**
     * Maps the driver's camera ids to external data-source ids. newEvent looks it up by the
     * event's source id.
     */
    private final Map<String, String> dataSourceIdMap;
    /**
     * Maps the driver's alarm ids to external alarm-input ids. An alarm id with no entry is
     * published unchanged.
     */
    private final Map<String, String> alarmInputIdMap;

    public RouterEventReceiver(String deviceId, DeviceDriver driver) {
      this.deviceId = deviceId;
      this.dataSourceIdMap = routingHelper.getExternalIdMapping(ResourceTypeEnum.DATA_SOURCE,
          driver.getCameraDevices().stream()
              .map(CameraDevice::getId)
              .collect(Collectors.toSet())
      );
      this.alarmInputIdMap = routingHelper.getExternalIdMapping(ResourceTypeEnum.ALARM_INPUT,
          driver.getAlarmInputs().stream()
              .map(IODevice::getId)
              .collect(Collectors.toSet())
      );
    }

    @Override
    public void newEvent(Event event) {
      if (isStopped.get()) {
        return;
      }

      LOG.debug("Got event {}", event);

      // Returns null only for analytic types that report just their active edge, so their inactive
      // events are dropped here. Unhandled event types come back as __INVALID, which is not null
      // and is still published.
      InternalSituationTypeEnum situationType = getSituationType(event);
      if (situationType == null) {
        return;
      }

      SerenityEvent.Builder eventBuilder = SerenityEvent.builder()
          .sourceDeviceId(deviceId)
          .situation(situationType)
          .time(event.getEventTime());

      if (event instanceof AlarmEvent) {
        AlarmEvent alarmEvent = (AlarmEvent) event;
        String alarmId = alarmEvent.getAlarmId();
        // For example, if alarm id "3" has no entry in the map, ALARM_ID is set to "3".
        eventBuilder.addProperties(EventPropertyKey.ALARM_ID, alarmInputIdMap.getOrDefault(alarmId, alarmId));
        eventBuilder.addProperties(EventPropertyKey.ALARM_INDEX, alarmEvent.getAlarmIndex());
      } else if (event instanceof Val5AnalyticEvent) {
        Val5AnalyticEvent val5AnalyticEvent = (Val5AnalyticEvent) event;
        // The list ["Person", "Vehicle"] becomes "Person, Vehicle"; an empty list gives an empty
        // string.
        String objectType = String.join(", ", val5AnalyticEvent.getObjectTypeList());
        eventBuilder.addProperties(EventPropertyKey.OBJECT_TYPE, objectType);
        val5AnalyticEvent.getRuleName().ifPresent(ruleName ->
            eventBuilder.addProperties(EventPropertyKey.RULE_NAME, ruleName));
      } else if (event instanceof AnalyticEvent) {
        AnalyticEvent analyticEvent = (AnalyticEvent) event;
        analyticEvent.getObjectType()
            .ifPresent(objectType -> eventBuilder.addProperties(EventPropertyKey.OBJECT_TYPE, objectType));
        analyticEvent.getSeverity().ifPresent(eventBuilder::severity);

        // These three types are cast to AnalyticCapacityReachedEvent, so a driver must send that
        // class for them or a ClassCastException is thrown. OBJECT_CROSSES gets the same situation
        // type in getAnalyticSituationType but none of these counter properties.
        if ((analyticEvent.getAnalyticType() == AnalyticEvent.Type.OBJECT_COUNT_THRESHOLD_REACHED)
            || (analyticEvent.getAnalyticType() == AnalyticEvent.Type.OBJECT_COUNT_IN_OUT_THRESHOLD_REACHED)
            || (analyticEvent.getAnalyticType() == AnalyticEvent.Type.OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION)) {

          AnalyticCapacityReachedEvent ce = (AnalyticCapacityReachedEvent) analyticEvent;

          // The behavior name and id are also added below as ZONE_NAME and ZONE_ID, because
          // counter types fall into the non-audio branch as well.
          analyticEvent.getBehaviorName().ifPresent(counterName ->
              eventBuilder.addProperties(EventPropertyKey.COUNTER_NAME, counterName));
          analyticEvent.getBehaviorId().ifPresent(counterId ->
              eventBuilder.addProperties(EventPropertyKey.COUNTER_ID, counterId));
          ce.getTotalCount().ifPresent(t ->
              eventBuilder.addProperties(EventPropertyKey.COUNT, t));
          ce.getLeftCount().ifPresent(l ->
              eventBuilder.addProperties(EventPropertyKey.IN_COUNT, l));
          ce.getRightCount().ifPresent(r ->
              eventBuilder.addProperties(EventPropertyKey.OUT_COUNT, r));
          // Added unconditionally, unlike the optional counts above.
          eventBuilder.addProperties(EventPropertyKey.THRESHOLD, ce.getThreshold());

          if (analyticEvent.getAnalyticType() == AnalyticEvent.Type.OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION) {
            // Only the in-duration type is cast to the subclass, which carries the window length
            // in seconds.
            AnalyticCapacityReachedInDurationEvent ced = (AnalyticCapacityReachedInDurationEvent) analyticEvent;
            eventBuilder.addProperties(EventPropertyKey.DURATION, ced.getEventWindowSeconds());
          }
        }


        if ((analyticEvent.getAnalyticType() == AnalyticEvent.Type.AUDIO_DETECTED)) {
          // The cast is on the raw event, and these getters are used directly rather than as
          // Optionals.
          AudioAnalyticEvent audioDetectedEvent = (AudioAnalyticEvent) event;
          eventBuilder.addProperties(EventPropertyKey.RULE_NAME, audioDetectedEvent.getRuleName());
          eventBuilder.addProperties(EventPropertyKey.SOUND_TYPE, audioDetectedEvent.getSoundType());
          eventBuilder.addProperties(EventPropertyKey.SOUND_SOURCE, audioDetectedEvent.getSoundSource());
        } else {
          // Runs for every non-audio analytic type, including the counter types handled above.
          analyticEvent.getBehaviorName().ifPresent(zoneName ->
              eventBuilder.addProperties(EventPropertyKey.ZONE_NAME, zoneName));
          analyticEvent.getBehaviorId().ifPresent(zoneId ->
              eventBuilder.addProperties(EventPropertyKey.ZONE_ID, zoneId));
        }
      }

      // If an entry was found in the data source map, add its id to the event properties
      if (dataSourceIdMap.containsKey(event.getSourceId())) {
        // The map was fixed when the receiver was built. A source id not found in it leaves the
        // event without DATA_SOURCE_ID rather than failing.
        String dataSourceId = dataSourceIdMap.get(event.getSourceId());
        eventBuilder.addProperties(EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
      }

      // Published even when no type-specific branch matched, for example a MOTION or VIDEO_LOSS
      // event, which carries only device, situation and time.
      eventManagerRef.addEvent(EventTopicEnum.INCOMING, eventBuilder.build());
    }

    /**
     * Starts from __INVALID so that event types with no case still yield a non-null value. Only
     * the analytic mapping can return null.
     */
    private InternalSituationTypeEnum getSituationType(Event e) {
      InternalSituationTypeEnum situationType = InternalSituationTypeEnum.__INVALID;

      boolean isActive = e.isActive();

      switch (e.getEventType()) {
        case MOTION:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_MOTION
              : InternalSituationTypeEnum.ANALYTIC_NO_MOTION;
          break;
        case ALARM:
          situationType = isActive ? InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE
              : InternalSituationTypeEnum.SYSTEM_ALARM_INACTIVE;
          break;

        case VIDEO_LOSS:
          situationType = isActive ? InternalSituationTypeEnum.HARDWARE_INPUT_LOSS
              : InternalSituationTypeEnum.HARDWARE_INPUT_RESTORED;
          break;

        case ANALYTIC:
          // __INVALID is passed in as the fallback returned for analytic types that have no case.
          situationType = getAnalyticSituationType((AnalyticEvent) e, situationType, isActive);
          break;

        case RECORDING_JOB_STATE:
          // Recording state events map regardless of the active flag, and any state outside the
          // four handled ones throws.
          situationType = getRecordingSituationType(((RecordingJobStateEvent) e).getState());
          break;

        default:
          break;
      }
      return situationType;
    }

    /**
     * Returns the given fallback for analytic types with no case. AUDIO_DETECTED,
     * FIREARM_DETECTED, TRIPWIRE, WRONG_WAY_DETECTED and PERSONAL_PROTECTIVE_EQUIPMENT map the
     * same way whatever the active flag. The paired types give an active and an inactive
     * situation. The types written with a null branch report only when active.
     */
    private InternalSituationTypeEnum getAnalyticSituationType(AnalyticEvent e, InternalSituationTypeEnum situationType,
        boolean isActive) {

      switch (e.getAnalyticType()) {
        case ABANDONED_OBJECT:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_ABANDONED_OBJECT
              : InternalSituationTypeEnum.ANALYTIC_NO_ABANDONED_OBJECT;
          break;
        case ADAPTIVE_MOTION:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_ADAPTIVE_MOTION
              : InternalSituationTypeEnum.ANALYTIC_NO_ADAPTIVE_MOTION;
          break;
        case AUDIO_DETECTED:
          situationType = InternalSituationTypeEnum.ANALYTIC_AUDIO_DETECTED;
          break;
        case CONNECTION_LOSS:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_CONNECTION_LOSS
              : InternalSituationTypeEnum.ANALYTIC_NO_CONNECTION_LOSS;
          break;
        case DIRECTIONAL_MOTION:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_DIRECTIONAL_MOTION
              : InternalSituationTypeEnum.ANALYTIC_NO_DIRECTIONAL_MOTION;
          break;
        case FIREARM_DETECTED:
          situationType = InternalSituationTypeEnum.ANALYTIC_FIREARM_DETECTED;
          break;
        case LOITERING:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_LOITERING
              : InternalSituationTypeEnum.ANALYTIC_NO_LOITERING;
          break;
        case OBJECT_IN_ZONE:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_OBJECT_IN_ZONE
              : InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_IN_ZONE;
          break;
        case OBJECT_COUNT:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_OBJECT_COUNT
              : InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_COUNT;
          break;
        case OBJECT_REMOVAL:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_OBJECT_REMOVAL
              : InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_REMOVAL;
          break;
        case SABOTAGE:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_SABOTAGE
              : InternalSituationTypeEnum.ANALYTIC_NO_SABOTAGE;
          break;
        case IMAGE_HEALTH_ALERT:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_IMAGE_HEALTH_ALERT
              : InternalSituationTypeEnum.ANALYTIC_IMAGE_HEALTH_RESTORED;
          break;
        case STOPPED_VEHICLE:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_STOPPED_VEHICLE
              : InternalSituationTypeEnum.ANALYTIC_NO_STOPPED_VEHICLE;
          break;
        case INTRUSION:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_INTRUSION
              : InternalSituationTypeEnum.ANALYTIC_NO_INTRUSION;
          break;
        case TRIPWIRE:
          situationType = InternalSituationTypeEnum.ANALYTIC_TRIPWIRE;
          break;
        case WRONG_WAY_DETECTED:
          situationType = InternalSituationTypeEnum.ANALYTIC_WRONG_WAY_DETECTED;
          break;
        case TOO_DARK:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_IMAGE_TOO_DARK
              : InternalSituationTypeEnum.ANALYTIC_NO_IMAGE_TOO_DARK;
          break;
        case PERSON_ELEVATED_TEMPERATURE:
          // An inactive temperature reading maps to null, so newEvent drops it.
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_PERSON_ELEVATED_TEMPERATURE : null;
          break;
        case PERSON_NORMAL_TEMPERATURE:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_PERSON_NORMAL_TEMPERATURE : null;
          break;
        case PERSON_LOW_TEMPERATURE:
          situationType = isActive ? InternalSituationTypeEnum.ANALYTIC_PERSON_LOW_TEMPERATURE : null;
          break;
        case PERSONAL_PROTECTIVE_EQUIPMENT:
          situationType = InternalSituationTypeEnum.ANALYTIC_PERSONAL_PROTECTIVE_EQUIPMENT;
          break;
        // The shared case label makes OBJECT_CROSSES produce the same situation as a
        // count-threshold event.
        case OBJECT_COUNT_THRESHOLD_REACHED:
        case OBJECT_CROSSES:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED : null;
          break;
        case OBJECT_COUNT_IN_OUT_THRESHOLD_REACHED:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_IN_OUT_CAPACITY_REACHED : null;
          break;
        case OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION :
              null;
          break;
        case OBJECT_LOITERING:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_OBJECT_LOITERING : null;
          break;
        case OBJECT_PRESENT:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_OBJECTS_IN_ZONE : null;
          break;
        case OBJECT_PRESENT_REPEATED:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_OBJECT_ENTERS_ZONE : null;
          break;
        case OBJECT_NOT_PRESENT:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_OBJECT_NOT_PRESENT_IN_ZONE : null;
          break;
        case OBJECT_ENTERS:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_OBJECTS_ENTER_ZONE : null;
          break;
        case OBJECT_LEAVES:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_OBJECTS_LEAVE_ZONE : null;
          break;
        case OBJECT_STOPS:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_OBJECT_STOPS_IN_ZONE : null;
          break;
        // Shares its situation with WRONG_WAY_DETECTED, but only when active, whereas
        // WRONG_WAY_DETECTED maps regardless.
        case PROHIBITED_DIRECTION:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_WRONG_WAY_DETECTED : null;
          break;
        case CHANGE_IN_TEMPERATURE:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_CHANGE_IN_TEMPERATURE : null;
          break;
        case CROWD_GROWTH_ANOMALY:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_CROWD_GROWTH_ANOMALY : null;
          break;
        case CROWD_SIZE_ANOMALY:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_CROWD_SIZE_ANOMALY : null;
          break;
        case CROWD_SIZE_THRESHOLD:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_CROWD_SIZE_THRESHOLD : null;
          break;
        // Reuses the abandoned-object situation. Unlike ABANDONED_OBJECT, it has no inactive
        // counterpart.
        case OBJECT_LEFT_BEHIND:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_ABANDONED_OBJECT : null;
          break;
        case OVERCROWD_DETECTION:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_OVERCROWD_DETECTION : null;
          break;
        case SUDDEN_CHANGE_IN_TEMPERATURE:
          situationType = (isActive) ? InternalSituationTypeEnum.ANALYTIC_SUDDEN_CHANGE_IN_TEMPERATURE : null;
          break;
        // Any other analytic type keeps the fallback, which is __INVALID when called from
        // getSituationType.
        default:
          break;
      }
      return situationType;
    }
  }


}
