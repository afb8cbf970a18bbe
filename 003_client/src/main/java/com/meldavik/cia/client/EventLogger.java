/*
 * Builds monitoring events about data source stream viewing, hardware conditions and export
 * failures, and posts them to CoreGateway on a background thread pool. Each public sender checks
 * its arguments, puts the present optional values into a property map, and hands a situation type,
 * device ids and user name to the private sendEvent overloads. sendEvent builds and freezes an
 * InternalNewEventV1 stamped with the current time, then submits a task that calls
 * coreGateway.postNewEvent. Posting errors are only logged, so the returned Future completes
 * normally even when posting fails. Once shutdown has run, the executor rejects further
 * submissions with RejectedExecutionException.
 */
package com.meldavik.cia.client;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.vms.common.datamodel.serenity.InternalSituationTypeEnum;
import com.meldavik.vms.common.datamodel.serenity.SituationType;
import com.meldavik.vms.common.internalApi.datamodel.InternalNewEventV1;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventLogger
{
  /**
   * Event Properties that can be provided to CoreGateway.
   */
  static final class EventProperties
  {
    /**
     * These keys are the only property names the senders below put into an event's property map; a
     * key is left out entirely when its value is absent.
     */
    public static final String DATA_SOURCE_ID = "data_source_id";
    public static final String STREAM_REQUEST_ORIGIN = "stream_request_origin";
    public static final String TIME = "time";
    public static final String EXPORT_ID = "export_id";
  }

  private static final Logger LOG = LoggerFactory.getLogger(EventLogger.class);
  private static final int MAX_RAND_THREAD_ID = 1000;
  /**
   * Source device id written into an event when the caller gives none, so that field is never
   * null.
   */
  private static final String UNKNOWN_DEVICE_ID = "UNKNOWN_CLIENT";
  private final CoreGateway coreGateway;
  /**
   * Cached pool with no upper limit: a new thread is created whenever all existing ones are busy
   * posting events.
   */
  private final ExecutorService executor;

  @Inject
  public EventLogger(final CoreGateway coreGateway)
  {
    this.coreGateway = checkNotNull(coreGateway);
    // The random number is formatted into the string once, here, so every thread of this pool gets
    // the same name, ending in a number from 0 to 999 chosen per instance.
    final ThreadFactory threadFactory = new ThreadFactoryBuilder()
        .setNameFormat(String.format("event-logger-%d", ThreadLocalRandom.current().nextInt(MAX_RAND_THREAD_ID)))
        .build();
    this.executor = Executors.newCachedThreadPool(threadFactory);
  }

  public void shutdown()
  {
    // The check only avoids a repeated log line; calling shutdown twice is harmless. Tasks that
    // were already submitted still run after shutdown.
    if (!executor.isShutdown())
    {
      LOG.info("Stopping Event Logger...");
      executor.shutdown();
    }
  }

  public Future<?> sendDataSourceLiveStreamViewStartedEvent(final Optional<String> sourceUserName,
      final Optional<String> streamRequestOrigin, final Optional<String> dataSourceId, final Optional<String> sourceDeviceId)
  {
    // A live view is sent as the same STREAM_VIEW_STARTED situation as playback, with no TIME
    // property.
    return sendDataSourcePlaybackStreamViewStartedEvent(sourceUserName, streamRequestOrigin, dataSourceId,
        sourceDeviceId, Optional.<DateTime>absent());
  }

  public Future<?> sendDataSourcePlaybackStreamViewStartedEvent(final Optional<String> sourceUserName,
      final Optional<String> streamRequestOrigin, final Optional<String> dataSourceId, final Optional<String> sourceDeviceId,
      final Optional<DateTime> playbackTime)
  {
    checkNotNull(sourceUserName);
    checkNotNull(streamRequestOrigin);
    checkNotNull(dataSourceId);
    checkNotNull(sourceDeviceId);
    checkNotNull(playbackTime);

    // Only present values become entries. For example, a data source id of "cam7" with an absent
    // origin and an absent time gives the map {data_source_id=cam7}.
    final Map<String, Object> propertiesMap = Maps.newHashMap();
    if (dataSourceId.isPresent())
    {
      propertiesMap.put(EventProperties.DATA_SOURCE_ID, dataSourceId.get());
    }
    if (playbackTime.isPresent())
    {
      // Joda's DateTime.toString gives an ISO-8601 text, so the property holds a string rather
      // than a DateTime object.
      propertiesMap.put(EventProperties.TIME, playbackTime.get().toString());
    }
    if (streamRequestOrigin.isPresent())
    {
      propertiesMap.put(EventProperties.STREAM_REQUEST_ORIGIN, streamRequestOrigin.get());
    }
    // The caller's device becomes the source and the local device the generator.
    return sendEvent(new SituationType(InternalSituationTypeEnum.SYSTEM_DATASOURCE_STREAM_VIEW_STARTED), sourceDeviceId,
        coreGateway.getLocalDeviceId(), sourceUserName, propertiesMap);
  }

  public Future<?> sendDataSourceStreamViewStoppedEvent(final Optional<String> sourceUserName,
      final Optional<String> streamRequestOrigin, final Optional<String> dataSourceId, final Optional<String> sourceDeviceId)
  {
    checkNotNull(sourceUserName);
    checkNotNull(streamRequestOrigin);
    checkNotNull(dataSourceId);
    checkNotNull(sourceDeviceId);

    final Map<String, Object> propertiesMap = Maps.newHashMap();
    if (dataSourceId.isPresent())
    {
      propertiesMap.put(EventProperties.DATA_SOURCE_ID, dataSourceId.get());
    }
    if (streamRequestOrigin.isPresent())
    {
      propertiesMap.put(EventProperties.STREAM_REQUEST_ORIGIN, streamRequestOrigin.get());
    }
    return sendEvent(new SituationType(InternalSituationTypeEnum.SYSTEM_DATASOURCE_STREAM_VIEW_STOPPED), sourceDeviceId,
        coreGateway.getLocalDeviceId(), sourceUserName, propertiesMap);
  }

  public Future<?> sendDataSourceStreamViewTimeoutEvent(final Optional<String> sourceUserName,
    final Optional<String> streamRequestOrigin, final Optional<String> dataSourceId)
  {
    checkNotNull(sourceUserName);
    checkNotNull(streamRequestOrigin);
    checkNotNull(dataSourceId);

    final Map<String, Object> propertiesMap = Maps.newHashMap();
    if (dataSourceId.isPresent())
    {
      propertiesMap.put(EventProperties.DATA_SOURCE_ID, dataSourceId.get());
    }
    if (streamRequestOrigin.isPresent())
    {
      propertiesMap.put(EventProperties.STREAM_REQUEST_ORIGIN, streamRequestOrigin.get());
    }

    // Unlike the started and stopped events, the local device is recorded as the source and no
    // generator device is set.
    return sendEvent(new SituationType(InternalSituationTypeEnum.SYSTEM_DATASOURCE_STREAM_VIEW_TIMEOUT),
        coreGateway.getLocalDeviceId(), Optional.<String>absent(), sourceUserName, propertiesMap);
  }

  public Future<?> sendDataSourceStreamViewDeniedEvent(final Optional<String> sourceUserName,
    final Optional<String> streamRequestOrigin, final Optional<String> dataSourceId)
  {
    checkNotNull(sourceUserName);
    checkNotNull(streamRequestOrigin);
    checkNotNull(dataSourceId);

    final Map<String, Object> propertiesMap = Maps.newHashMap();
    if (dataSourceId.isPresent())
    {
      propertiesMap.put(EventProperties.DATA_SOURCE_ID, dataSourceId.get());
    }
    if (streamRequestOrigin.isPresent())
    {
      propertiesMap.put(EventProperties.STREAM_REQUEST_ORIGIN, streamRequestOrigin.get());
    }

    return sendEvent(new SituationType(InternalSituationTypeEnum.SYSTEM_DATASOURCE_STREAM_VIEW_DENIED),
        coreGateway.getLocalDeviceId(), Optional.<String>absent(), sourceUserName, propertiesMap);
  }

  public Future<?> sendHardwareVolumeFullEvent()
  {
    return sendEvent(new SituationType(InternalSituationTypeEnum.HARDWARE_DISK_VOLUME_FULL), coreGateway.getLocalDeviceId(),
        Optional.<String>absent(), Optional.<String>absent());
  }

  public Future<?> sendHardwareCPULoadEvent()
  {
    return sendEvent(new SituationType(InternalSituationTypeEnum.HARDWARE_CPU_LOAD), coreGateway.getLocalDeviceId(),
        Optional.<String>absent(), Optional.<String>absent());
  }

  public Future<?> sendSystemExportFailureEvent(final String exportId)
  {
    // A null or empty id throws IllegalArgumentException in the caller's thread, before anything
    // is submitted.
    checkArgument(!Strings.isNullOrEmpty(exportId));
    final Map<String, Object> propertiesMap = Maps.newHashMap();
    propertiesMap.put(EventProperties.EXPORT_ID, exportId);
    return sendEvent(new SituationType(InternalSituationTypeEnum.SYSTEM_EXPORT_FAILURE), coreGateway.getLocalDeviceId(),
        Optional.<String>absent(), Optional.<String>absent(), propertiesMap);
  }

  private Future<?> sendEvent(final SituationType situationType, final Optional<String> sourceDeviceId,
      final Optional<String> generatorDeviceId, final Optional<String> sourceUsername)
  {
    // Events without properties still get an empty, non-null map, which satisfies the check in the
    // full overload.
    final Map<String, Object> propertiesMap = Maps.newHashMap();
    return sendEvent(situationType, sourceDeviceId, generatorDeviceId, sourceUsername, propertiesMap);
  }

  private Future<?> sendEvent(final SituationType situationType, final Optional<String> sourceDeviceId,
      final Optional<String> generatorDeviceId, final Optional<String> sourceUsername, final Map<String, Object> properties)
  {
    checkNotNull(situationType);
    checkNotNull(properties);
    LOG.trace("Sending Event with Situation {}, srcDeviceId {}, genDeviceId {}, username {}, properties {}",
        new Object[] {situationType, sourceDeviceId, generatorDeviceId, sourceUsername, properties});
    final InternalNewEventV1 newEvent = new InternalNewEventV1();
    newEvent.setTime(DateTime.now());
    newEvent.setSituationType(situationType);
    // An absent source becomes UNKNOWN_CLIENT, while an absent generator or user name is stored as
    // null.
    newEvent.setSourceDeviceId(sourceDeviceId.or(UNKNOWN_DEVICE_ID));
    newEvent.setGeneratorDeviceId(generatorDeviceId.orNull());
    newEvent.setSourceUserName(sourceUsername.orNull());
    newEvent.setProperties(properties);
    // Every field is set before the freeze call, because the event object then crosses to a pool
    // thread.
    newEvent.freeze();
    return executor.submit(sendNewEventRunnable(newEvent));
  }

  private Runnable sendNewEventRunnable(final InternalNewEventV1 newEvent)
  {
    return new Runnable()
    {
      @Override public void run()
      {
        // Catching Exception here keeps a failed post from ending the task with an exception, so
        // the Future never reports it.
        try
        {
          coreGateway.postNewEvent(newEvent);
        }
        catch (final Exception e)
        {
          LOG.error("EventLogger caught exception whilst sending new event {}", e);
        }
      }
    };
  }
}
