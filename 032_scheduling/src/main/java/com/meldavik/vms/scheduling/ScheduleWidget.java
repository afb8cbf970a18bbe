package com.meldavik.vms.scheduling;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.meldavik.vms.eventing.api.BasicEvent;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventConsumer;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.scheduling.api.RecordActionEvent;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.util.collections.MultimapCollector;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleWidget implements EventConsumer {
  private static final Logger LOG = LoggerFactory.getLogger(ScheduleWidget.class);
  private Map<String, ScheduleTriggerWidget> triggers = new HashMap<>();
  private Map<String, DataSourceInfo> dataSourcesById = new HashMap<>();
  private Multimap<String, String> dataSourcesByDeviceId = ArrayListMultimap.create();
  private EventManager manager;
  private boolean allDataSources = false;
  private ScheduleActionEnum action = ScheduleActionEnum.EVENT_SOURCE_RECORD;

  /**
   * Contains a copy of all of the configured data sources that may ever be linked to a schedule
   */
  private Multimap<String, ScheduleManagerImpl.DataSourceDetails> allDataSourcesByDeviceId;
  private Collection<String> allDataSourceIds;
  private Predicate<DataSourceTypeEnum> appliesToDataSourceType = d -> true;

  /**
   * Defines a schedule.  A schedule controls a set of data sources based
   * on one or more triggers that define a timed recording or an alarm recording
   */
  public ScheduleWidget(EventManager manager,
      Multimap<String, ScheduleManagerImpl.DataSourceDetails> allDataSourcesByDeviceId,
      Collection<String> allDataSourceIds) {
    this.manager = manager;
    this.allDataSourcesByDeviceId = allDataSourcesByDeviceId;
    this.allDataSourceIds = allDataSourceIds;
  }

  public synchronized void onScheduleUpdate(ScheduleInfo schedule) {
    Set<String> triggerIds = schedule.getScheduleTriggers().stream()
        .map(ScheduleTriggerInfo::getId)
        .collect(Collectors.toSet());
    
    // The difference is copied first because onScheduleTriggerDelete removes entries from the map
    // that the live view is built on.
    for (String goneId : Sets.difference(triggers.keySet(), triggerIds).immutableCopy()) {
      onScheduleTriggerDelete(goneId);
    }
    
    
    Set<DataSourceTypeEnum> types = schedule.getDataSourceTypes();
    // An empty type set means the schedule applies to every data source type.
    Predicate<DataSourceTypeEnum> shouldNewScheduleApply = types.isEmpty()
        ? d -> true
        : d-> types.contains(d);
        
    
    // Compute the datasources that will be covered by this schedule
    Map<String, DataSourceInfo> newDataSourcesById = schedule.getDataSources().stream()
        .filter((dataSource) -> shouldNewScheduleApply.test(dataSource.getStreamType()))
        .collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));
    
    Multimap<String, String> newDataSourcesByDeviceId = newDataSourcesById.values().stream()
        .collect(MultimapCollector.create(dataSource -> dataSource.getParent().getId(),
            DataSourceInfo::getId));

    
    // Unlink datasources that are going away
    if (!allDataSources) {
      // Each data source dropped from the schedule is unlinked from every trigger and sent that
      // trigger's end event, so its recording stops. This is skipped when the schedule covered all
      // data sources, since none were tracked individually.
      for (String goneDs : Sets.difference(dataSourcesById.keySet(), newDataSourcesById.keySet())) {
        LOG.debug("Removing data source {}", goneDs);
        
        DataSourceInfo ds = dataSourcesById.get(goneDs);
        triggers.forEach((id, t) -> {
          // The flag tells the trigger whether the data source's device still has other data
          // sources in this schedule.
          t.unlinkDataSource(ds, newDataSourcesByDeviceId.containsKey(ds.getParent().getId()));
          sendEventTo(t.buildEndEvent(), goneDs);
        });
      }
    }

    // Prepare the existing triggers for their updated configuration
    schedule.getScheduleTriggers().forEach(st -> 
        Optional.ofNullable(triggers.get(st.getId()))
        .ifPresent(w -> w.preUpdate(st)));
    // The new maps replace the old ones only after the unlink pass, because that pass reads the
    // old map to find each removed data source.
    this.dataSourcesById = newDataSourcesById;
    this.dataSourcesByDeviceId = newDataSourcesByDeviceId;
    
    this.allDataSources = schedule.isAllDataSources();
    this.appliesToDataSourceType = shouldNewScheduleApply;

    // Update the trigger configurations
    schedule.getScheduleTriggers().forEach(st -> {
      // Existing triggers were given preUpdate above, and new ones are created here. Both then get
      // onTriggerUpdate with the new configuration.
      triggers.computeIfAbsent(st.getId(), (id) -> new ScheduleTriggerWidget(manager, this))
          .onTriggerUpdate(st);
    });

    // Apply all of the new links
    for (DataSourceInfo dataSource : newDataSourcesById.values()) {
      // Only the data sources that pass the type filter are offered to every trigger.
      triggers.values().forEach(t -> t.linkDataSource(dataSource));
    }
    
    // If any of the active triggers were timed, apply them
    triggers.values().forEach(ScheduleTriggerWidget::sendEventIfTimed);
  }

  public synchronized void onScheduleTriggerDelete(String triggerId) {
    // This throws NullPointerException for an id that has no trigger.
    triggers.remove(triggerId).onTriggerDelete();
  }

  public synchronized void onScheduleDelete() {
    triggers.values().forEach(ScheduleTriggerWidget::onTriggerDelete);
  }

  /**
   * Forwards a basic event as record action events to the data sources it applies to.
   *
   * Events with the wildcard device id go to all associated data sources.  For event source
   * record, alarms go to the matching video data source and other untimed events go to the
   * event's own data source.
   */
  @Override
  public synchronized void addEvent(EventTopicEnum topic, Event event) {
    if (!(event instanceof BasicEvent)) {
      return;
    }
    BasicEvent basicEvent = (BasicEvent) event;

    Collection<String> targets;

    // Timed events, and every event when the action is not EVENT_SOURCE_RECORD, use this default
    // target set.
    if (allDataSources) {
      LOG.trace("Sending to all targets");
      // If all datasources are specified, make sure not to enumerate multiple times
      targets = Arrays.stream(DataSourceTypeEnum.values())
          .filter(appliesToDataSourceType)
          .map(Constants::allDataSourcesForType).collect(Collectors.toSet());
    } else {
      LOG.trace("Sending to some data sources");
      targets = dataSourcesById.keySet();
    }
    
    // Untimed events with the wildcard device id go to every associated data source. This replaces
    // any target chosen above.
    if (basicEvent.getType() != EventType.TIMED && basicEvent.getDeviceId().equals("*")) {
      LOG.trace("Sending delete event to all data sources");
      targets = getAssociatedDataSourceIds();
    } else if (this.action == ScheduleActionEnum.EVENT_SOURCE_RECORD) {
      // if this is event type alarm, find the alarm target
      if (basicEvent.getType() == EventType.ALARM) {
        targets = getAssociatedDataSourcesForAlarm(basicEvent);
        LOG.trace("Alarm sending to data sources {}", targets);
      } else if (basicEvent.getType() != EventType.TIMED) {
        LOG.trace("Event ({}) sending to data source {}", basicEvent.getType(), 
            basicEvent.getDataSourceId().get());
        targets = ImmutableList.of(basicEvent.getDataSourceId().get());
      } 
    } 
   
    // send target events addressed
    targets.forEach(target -> sendEventTo(basicEvent, target));

      
  }
  
  
  private Collection<String> getAssociatedDataSourceIds() {
    return allDataSources 
        ? allDataSourceIds : dataSourcesById.keySet();
  }

  /**
   * Finds the video data source of the alarm's device whose index matches the alarm index
   * (zero when the alarm has none).  It is returned only if it is covered by this schedule.
   */
  private Collection<String> getAssociatedDataSourcesForAlarm(BasicEvent alarmEvent) {
    Optional<String> dataSourceId = 
        getDataSourceIdMatchingIndex(alarmEvent.getDeviceId(), 
            (alarmEvent.getAlarmIndex().orElse(0)));

    // The alarm's video data source is used only if this schedule covers it, either through all
    // data sources or by being linked under the alarm's device.
    if (dataSourceId.isPresent() && (allDataSources
        || dataSourcesByDeviceId.get(alarmEvent.getDeviceId()).contains(dataSourceId.get()))) {
      return Arrays.asList(dataSourceId.get());
    }
    return Collections.emptyList();
  }

  private Optional<String> getDataSourceIdMatchingIndex(String deviceId, int index) {
    // The shared multimap is locked because it is a copy held by the caller and can be changed
    // outside this widget's lock.
    synchronized (allDataSourcesByDeviceId) {
      return allDataSourcesByDeviceId.get(deviceId).stream()
          .filter(ds -> ds.getType().equals(DataSourceTypeEnum.VIDEO)
              && ds.getIndex().isPresent() && ds.getIndex().get().equals(index))
          .map(ds -> ds.getId()).findAny();
    }
  }

  private void sendEventTo(BasicEvent event, String dataSourceId) {
    manager.addEvent(EventTopicEnum.INTERNAL_DATA_SOURCE,
        RecordActionEvent.builder()
            .framerate(event.getFramerate().orElse(RecordFramerateEnum.NORMAL))
            .time(event.getTime()).endTime(event.getActive() ? null : event.getTime())
            .type(event.getType())
            .source(String.format("%s @ %s", event.getSource().get(), dataSourceId))
            .dataSourceId(dataSourceId).build());
  }
  
  
  /**
   * Called when there's been a trigger update.
   */
  public synchronized void onScheduleTriggerUpdate(ScheduleTriggerInfo scheduleTrigger) {
    ScheduleTriggerWidget widget = 
        triggers.computeIfAbsent(scheduleTrigger.getId(), (id) -> {
          return new ScheduleTriggerWidget(manager, this);
        });
    
    // For a single-trigger update, the same four steps as a full schedule update are run in the
    // same order: prepare, reconfigure, link data sources, then fire if timed.
    widget.preUpdate(scheduleTrigger);
    widget.onTriggerUpdate(scheduleTrigger);
    dataSourcesById.values().forEach(widget::linkDataSource);
    widget.sendEventIfTimed();
  }

  public int getNumTriggers() {
    return triggers.size();
  }

  public int getNumLinkedDatasources() {
    return dataSourcesById.size();
  }

  
  public boolean isAllDataSources() {
    return allDataSources;
  }

}
