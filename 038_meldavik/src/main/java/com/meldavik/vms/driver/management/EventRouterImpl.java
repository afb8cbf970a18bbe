package com.meldavik.vms.driver.management;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IODevice;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticCapacityReachedEvent;
import com.meldavik.camera.driver.api.event.AnalyticCapacityReachedInDurationEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.RecordingJobStateEnum;
import com.meldavik.camera.driver.api.event.RecordingJobStateEvent;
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
  private final AtomicBoolean isStopped = new AtomicBoolean(false);
  private EventManager eventManagerRef;
  private Map<UUID,DeviceDriver> driverTable = new ConcurrentHashMap<UUID,DeviceDriver>();
  private EventRoutingHelper routingHelper;

  public EventRouterImpl(EventManager eventManagerRef,EventRoutingHelper routingHelper) {
    this.eventManagerRef = eventManagerRef;
    this.routingHelper = routingHelper;
  }

  /**
   * A state outside these four throws, and the exception reaches the driver thread that called
   * newEvent, so a new RecordingJobStateEnum value needs a case here.
   */
  private InternalSituationTypeEnum getRecordingSituationType(RecordingJobStateEnum state) {
    switch (state) {
      case Active: return InternalSituationTypeEnum.HARDWARE_SD_CARD_RECORDING_STARTED;
      case Idle: return InternalSituationTypeEnum.HARDWARE_SD_CARD_RECORDING_STOPPED;
      case Error: return InternalSituationTypeEnum.HARDWARE_SD_CARD_FAULT;
      case Missing_Sd: return InternalSituationTypeEnum.HARDWARE_SD_CARD_NOT_DETECTED;
      default: throw new RuntimeException("Invalid state: " + state);
    }
  }

  /**
   * Synchronized with removeDriver and stop, so a driver cannot be added while stop() is going
   * through the table. After stop() this method logs and returns, leaving the table and the
   * driver's subscription unchanged.
   */
  public synchronized void addDriver(UUID id,String deviceId,DeviceDriver deviceDriver) {
    if (isStopped.get() != false) {
      LOG.warn("Asked to subscribe for events after stopping");
      return;
    }
    // The driver is stored before subscribing, so it stays in the table even if subscribing fails,
    // and stop() will still try to unsubscribe it.
    driverTable.put(id, deviceDriver);
    try {
      deviceDriver.subscribeForEvents(new RouterEventReceiver(deviceId, deviceDriver));
    } catch (Exception e) {
      LOG.warn("Unable to subscribe for events for device '{}', reason: {}",
          deviceId, e.getMessage());
    }
  }

  /**
   * This runs even after stop(), and removing an id that was never added still calls
   * unsubscribeFromEvents on the given driver.
   */
  public synchronized void removeDriver(UUID id, String deviceId, DeviceDriver driver) {
    driverTable.remove(id);
    try {
      driver.unsubscribeFromEvents();
    } catch (RuntimeException ex) {
      LOG.warn("Failed to unsubscribe for events from device '{}', reason: {}",
          deviceId, ex.getMessage());
    }
  }

  public synchronized void stop() {
    LOG.info("Stopping EventRouter");
    // The flag is set before unsubscribing, so receivers start ignoring new events at once instead
    // of publishing while the table is being walked.
    isStopped.set(true);
    // The Suppressor runs the unsubscribe for every driver, so one driver that throws does not
    // stop the others from being unsubscribed. The collected failures are then passed to LOG.warn.
    Suppressor.start().doSuppressedForEach(
      driverTable.values(),
      deviceDriver -> deviceDriver.unsubscribeFromEvents()
    ).suppress(LOG::warn);
  }

  protected class RouterEventReceiver implements EventReceiver {
    private final String deviceId;
    private final Map<String, String> dataSourceIdMap;
    private final Map<String, String> alarmInputIdMap;

    /**
     * Both id maps are looked up once, at subscription time, from the driver's current camera
     * devices and alarm inputs. Events for devices added afterwards go out without mapped ids.
     */
    public RouterEventReceiver(String deviceId, DeviceDriver driver) {
      this.deviceId = deviceId;
      dataSourceIdMap = routingHelper.getExternalIdMapping(ResourceTypeEnum.DATA_SOURCE,
        driver.getCameraDevices().stream().map(CameraDevice::getId).collect(Collectors.toSet()));
      alarmInputIdMap = routingHelper.getExternalIdMapping(ResourceTypeEnum.ALARM_INPUT,
        driver.getAlarmInputs().stream().map(IODevice::getId).collect(Collectors.toSet()));
    }

    @Override
    public void newEvent(Event e) {
      // Checked before any work so that events still arriving after stop(), while drivers are
      // being unsubscribed, are discarded and not published.
      if (isStopped.get() != false) {
        return;
      }
      LOG.debug("Got event {}", e);

      final InternalSituationTypeEnum situationType = getSituationType(e);
      // Only a null situation stops the event here. Inactive temperature and count-threshold
      // analytics yield null; unmapped types yield __INVALID instead and still go on.
      if (situationType == null) {
        return;
      }

      SerenityEvent.Builder eventBuilder = SerenityEvent.builder()
        .sourceDeviceId(deviceId)
        .situation(situationType)
        .time(e.getEventTime());

       // The event type is compared before casting, so each cast matches the type that
       // getSituationType already mapped.
       if (e.getEventType() == DriverEventType.ALARM) {
         AlarmEvent alarmEvent = (AlarmEvent)e;
         String alarmId = alarmEvent.getAlarmId();
        // An alarm id with no external mapping is published unchanged, so ALARM_ID is always
        // present even for inputs unknown to the routing helper.
        eventBuilder.addProperties(EventPropertyKey.ALARM_ID, alarmInputIdMap.getOrDefault(alarmId, alarmId));
        eventBuilder.addProperties(EventPropertyKey.ALARM_INDEX, alarmEvent.getAlarmIndex());

      } else if (e.getEventType() == DriverEventType.ANALYTIC) {
        final AnalyticEvent event = (AnalyticEvent) e;

        event.getObjectType().ifPresent(objectType -> eventBuilder.addProperties(EventPropertyKey.OBJECT_TYPE, objectType));
        event.getSeverity().ifPresent(severity -> eventBuilder.severity(severity));

        if (event.getAnalyticType() == AnalyticEvent.Type.OBJECT_COUNT_THRESHOLD_REACHED ||
                event.getAnalyticType() == AnalyticEvent.Type.OBJECT_COUNT_IN_OUT_THRESHOLD_REACHED ||
                event.getAnalyticType() == AnalyticEvent.Type.OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION) {

          // The cast relies on the driver sending an AnalyticCapacityReachedEvent for all three
          // count-threshold types; any other AnalyticEvent with one of these types throws
          // ClassCastException out of newEvent.
          final AnalyticCapacityReachedEvent ce = (AnalyticCapacityReachedEvent) event;
          event.getBehaviorName().ifPresent(counterName -> eventBuilder.addProperties(EventPropertyKey.COUNTER_NAME, counterName));
          event.getBehaviorId().ifPresent(counterId -> eventBuilder.addProperties(EventPropertyKey.COUNTER_ID, counterId));
          ce.getTotalCount().ifPresent(t -> eventBuilder.addProperties(EventPropertyKey.COUNT, t));
          ce.getLeftCount().ifPresent(l -> eventBuilder.addProperties(EventPropertyKey.IN_COUNT, l));
          ce.getRightCount().ifPresent(r -> eventBuilder.addProperties(EventPropertyKey.OUT_COUNT, r));
          eventBuilder.addProperties(EventPropertyKey.THRESHOLD, ce.getThreshold());

          // The duration subtype adds the window length on top of the count properties set above.
          // For example, a 60 second window is published as DURATION 60.
          if (event.getAnalyticType() == AnalyticEvent.Type.OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION) {
            final AnalyticCapacityReachedInDurationEvent ced = (AnalyticCapacityReachedInDurationEvent) event;
            eventBuilder.addProperties(EventPropertyKey.DURATION, ced.getEventWindowSeconds());
          }

        } else {
          event.getBehaviorName().ifPresent(zoneName -> eventBuilder.addProperties(EventPropertyKey.ZONE_NAME, zoneName));
          event.getBehaviorId().ifPresent(zoneId -> eventBuilder.addProperties(EventPropertyKey.ZONE_ID, zoneId));
        }
      }

      // DATA_SOURCE_ID is added only when the source id was known when this receiver was built.
      // Camera devices added to the driver later are not in the map and get no such property.
      if (dataSourceIdMap.containsKey(e.getSourceId())) {
        String dataSourceId = dataSourceIdMap.get(e.getSourceId());
        eventBuilder.addProperties(EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
      }

      // Every event that reaches this point is published, including those whose situation is
      // __INVALID because the event type or analytic type is not mapped; only a null situation is
      // dropped earlier.
      eventManagerRef.addEvent(EventTopicEnum.INCOMING, eventBuilder.build());
    }

    private InternalSituationTypeEnum getSituationType(Event e) {
      // __INVALID is the result for event types with no case below, and it is also passed to the
      // analytic mapping as the value to keep for unmapped analytic types.
      InternalSituationTypeEnum situationType = InternalSituationTypeEnum.__INVALID;
      boolean isActive = e.isActive();
      switch (e.getEventType()) {
        case MOTION:
          situationType = isActive ? 
              InternalSituationTypeEnum.ANALYTIC_MOTION :
                InternalSituationTypeEnum.ANALYTIC_NO_MOTION;
          break;
        case ALARM:
         situationType = isActive ?
           InternalSituationTypeEnum.SYSTEM_ALARM_ACTIVE :
           InternalSituationTypeEnum.SYSTEM_ALARM_INACTIVE;
          break;
        case VIDEO_LOSS:
        situationType = isActive ?
          InternalSituationTypeEnum.HARDWARE_INPUT_LOSS :
          InternalSituationTypeEnum.HARDWARE_INPUT_RESTORED;
          break;
        case ANALYTIC:
          situationType = getAnalyticSituationType((AnalyticEvent)e, situationType, isActive);
          break;
        case RECORDING_JOB_STATE:
          situationType = getRecordingSituationType(((RecordingJobStateEvent)e).getState());
          break;
        default:
          break;
			}
			return situationType;
		}

		// A null result means the event is dropped (inactive one-shot analytics).
		private InternalSituationTypeEnum getAnalyticSituationType(AnalyticEvent e, InternalSituationTypeEnum situationType, boolean isActive) {
			switch (((AnalyticEvent)e).getAnalyticType()) {
			  case ABANDONED_OBJECT:
			    situationType = isActive ?
			      InternalSituationTypeEnum.ANALYTIC_ABANDONED_OBJECT :
			      InternalSituationTypeEnum.ANALYTIC_NO_ABANDONED_OBJECT;
			    break;
			  case ADAPTIVE_MOTION:
			    situationType = isActive ?
			      InternalSituationTypeEnum.ANALYTIC_ADAPTIVE_MOTION :
			      InternalSituationTypeEnum.ANALYTIC_NO_ADAPTIVE_MOTION;
			    break;
			  case DIRECTIONAL_MOTION:
			    situationType = isActive ?
			      InternalSituationTypeEnum.ANALYTIC_DIRECTIONAL_MOTION :
			      InternalSituationTypeEnum.ANALYTIC_NO_DIRECTIONAL_MOTION;
			    break;
			  case LOITERING:
			    situationType = isActive ?
			      InternalSituationTypeEnum.ANALYTIC_LOITERING :
			      InternalSituationTypeEnum.ANALYTIC_NO_LOITERING;
			    break;
			  case OBJECT_IN_ZONE:
			    situationType = isActive ?
			      InternalSituationTypeEnum.ANALYTIC_OBJECT_IN_ZONE :
			      InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_IN_ZONE;
			    break;
			  case OBJECT_COUNT:
			    situationType = isActive ?
			      InternalSituationTypeEnum.ANALYTIC_OBJECT_COUNT :
			      InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_COUNT;
			    break;
			  case OBJECT_REMOVAL:
			    situationType = isActive ?
			      InternalSituationTypeEnum.ANALYTIC_OBJECT_REMOVAL :
			      InternalSituationTypeEnum.ANALYTIC_NO_OBJECT_REMOVAL;
			    break;
			  case SABOTAGE:
			    situationType = isActive ?
			      InternalSituationTypeEnum.ANALYTIC_SABOTAGE :
			      InternalSituationTypeEnum.ANALYTIC_NO_SABOTAGE;
			    break;
			  case STOPPED_VEHICLE:
			    situationType = isActive ?
			      InternalSituationTypeEnum.ANALYTIC_STOPPED_VEHICLE :
			      InternalSituationTypeEnum.ANALYTIC_NO_STOPPED_VEHICLE;
			    break;
			  case INTRUSION:
			    situationType = isActive ?
			      InternalSituationTypeEnum.ANALYTIC_INTRUSION :
			      InternalSituationTypeEnum.ANALYTIC_NO_INTRUSION;
			    break;
			  case TRIPWIRE:
			    // Tripwire and wrong-way are treated as single crossings, so the active flag is
			    // ignored and both states publish the same situation.
			    situationType = InternalSituationTypeEnum.ANALYTIC_TRIPWIRE;
			    break;
			  case WRONG_WAY_DETECTED:
			    situationType = InternalSituationTypeEnum.ANALYTIC_WRONG_WAY_DETECTED;
			    break;
			  case TOO_DARK:
				situationType = isActive ? 
					InternalSituationTypeEnum.ANALYTIC_IMAGE_TOO_DARK :
						InternalSituationTypeEnum.ANALYTIC_NO_IMAGE_TOO_DARK;
					break;
			  // Temperature and count-threshold analytics only report the active edge. An inactive
			  // event returns null, and newEvent then drops it.
			  case PERSON_ELEVATED_TEMPERATURE:
		          situationType = isActive ?
		              InternalSituationTypeEnum.ANALYTIC_PERSON_ELEVATED_TEMPERATURE : null;
		          break;
			  case PERSON_NORMAL_TEMPERATURE:
		          situationType = isActive ?
		              InternalSituationTypeEnum.ANALYTIC_PERSON_NORMAL_TEMPERATURE : null;
		          break;
			  case PERSON_LOW_TEMPERATURE:
		          situationType = isActive ?
		              InternalSituationTypeEnum.ANALYTIC_PERSON_LOW_TEMPERATURE : null;
		          break;
			  case OBJECT_COUNT_THRESHOLD_REACHED:
			        situationType = isActive ?
						InternalSituationTypeEnum.ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED :
							null;
			      break;
			  case OBJECT_COUNT_IN_OUT_THRESHOLD_REACHED:
			        situationType = isActive ?
						InternalSituationTypeEnum.ANALYTIC_IN_OUT_CAPACITY_REACHED :
							null;
			      break;
			  case OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION:
			        situationType = isActive ?
						InternalSituationTypeEnum.ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION :
							null;
			      break;
			  default:
			    break;
			}
			return situationType;
		}
	}

}
