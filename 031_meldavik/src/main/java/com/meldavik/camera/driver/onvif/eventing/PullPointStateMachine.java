/*
 * Runs an ONVIF pull-point event subscription for one device as a loop of states, and turns each
 * pulled notification into a driver event for the context's event receiver. runWithCatch starts in
 * SUBSCRIBE and keeps calling the handler for the current state; each handler does one SOAP
 * exchange and returns the next state. The normal path is subscribe, then pull until little
 * subscription time remains, then renew. Unsubscribe-and-resubscribe is the recovery path, and
 * TERMINATE ends the loop. The handlers share the subscription endpoint, the subscription length,
 * the pull timeout and the error and retry counters. Pulled messages are matched to the topic map
 * by parsed topic path and dispatched by topic type to handlers that resolve a camera id and build
 * the event.
 */
package com.meldavik.camera.driver.onvif.eventing;

import static com.meldavik.camera.driver.onvif.eventing.PullPointStateMachine.EventState.*;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticCapacityReachedEvent;
import com.meldavik.camera.driver.api.event.AnalyticCapacityReachedInDurationEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.AnalyticObjectTypeEnum;
import com.meldavik.camera.driver.api.event.AudioAnalyticEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.event.RecordingJobStateEnum;
import com.meldavik.camera.driver.api.event.RecordingJobStateEvent;
import com.meldavik.camera.driver.api.event.Val5AnalyticEvent;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.camera.driver.onvif.OnvifDriverConfiguration;
import com.meldavik.camera.driver.util.ws.DurationUtil;
import com.meldavik.camera.onvif.soap.ActionHelper;
import com.meldavik.schemas.onvif.advancedanalytics._1.AnalyticEventBase;
import com.meldavik.schemas.onvif.advancedanalytics._1.CapacityReachedEvent;
import com.meldavik.schemas.onvif.advancedanalytics._1.CapacityReachedInDurationEvent;
import com.meldavik.schemas.onvif.advancedanalytics._1.InOutCapacityReachedEvent;
import com.meldavik.schemas.onvif.advancedanalytics._1.ObjectInZoneEvent;
import com.meldavik.schemas.onvif.advancedanalytics._1.ObjectLineCountType;
import com.meldavik.schemas.onvif.advancedanalytics._1.WrongWayDetectedEvent;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.meldavik.vms.util.debug.LazyString;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.Renew;
import org.oasis_open.docs.wsn.b_2.RenewResponse;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.oasis_open.docs.wsn.b_2.Unsubscribe;
import org.oasis_open.docs.wsrf.r_2.ResourceUnknownFaultType;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscription;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscriptionResponse;
import org.onvif.ver10.events.wsdl.GetEventProperties;
import org.onvif.ver10.events.wsdl.PullMessages;
import org.onvif.ver10.events.wsdl.PullMessagesFaultResponse;
import org.onvif.ver10.events.wsdl.PullMessagesResponse;
import org.onvif.ver10.schema.ItemList;
import org.onvif.ver10.schema.Message;
import org.onvif.ver10.schema.PropertyOperation;
import org.onvif.ver10.schema.RecordingJobStateInformation;
import org.onvif.ver10.schema.RecordingJobStateTracks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2003._05.soap_envelope.Detail;
import org.w3._2005._08.addressing.AttributedURIType;
import org.w3._2005._08.addressing.EndpointReferenceType;
import org.w3c.dom.Node;

public class PullPointStateMachine implements RunnableWithCatch {
    private static final Logger LOG = LoggerFactory.getLogger(PullPointStateMachine.class);
    /**
     * Compared after a pre-increment, so the fifth failed pull since pullErrorCount was last
     * zeroed triggers an unsubscribe and resubscribe. A successful pull does not zero the counter;
     * only clear() and the resubscribe branch do.
     */
    private static final int MAX_PULL_ERROR_COUNT = 4;
    /**
     * Status strings passed to handleAnalyticEvent for topics that carry no state of their own,
     * and compared against a lowercased status in isValidStatus.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Upper bound for the HTTP wait on a pull, and the starting value of pullTimeoutMsec;
     * setPullTimeout clamps every candidate value to at most this.
     */
    private static final long MAX_PULL_TIMEOUT_MSEC = 75000;

    /**
     * Built once in the static block and shared by all instances; each unmarshal creates its own
     * Unmarshaller from it.
     */
    private static final JAXBContext JAXB_CONTEXT;

    static {
        // Register with ActionHelper to create action strings for the eventing requests
        //
        ImmutableMap.Builder<Class<?>, String> builder = ImmutableMap.builder();
        builder.put(GetEventProperties.class, "http://www.onvif.org/ver10/events/wsdl/EventPortType/GetEventPropertiesRequest");
        builder.put(CreatePullPointSubscription.class, "http://www.onvif.org/ver10/events/wsdl/EventPortType/CreatePullPointSubscriptionRequest");
        builder.put(PullMessages.class, "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesRequest");
        builder.put(Renew.class, "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest");
        builder.put(Unsubscribe.class, "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest");
        // Runs in static initialization, so the action URIs are registered before any instance can
        // send one of these requests.
        ActionHelper.registerActions(builder.build());

        try {
            // additional classes to look for extensions for the Message element
            //
            JAXB_CONTEXT = JAXBContext.newInstance(
                // recording state extension
                //
                RecordingJobStateInformation.class,

                // ONVIF Advanced Analytics Events
                //
                ObjectInZoneEvent.class,
                WrongWayDetectedEvent.class,
                CapacityReachedEvent.class,
                CapacityReachedInDurationEvent.class,
                InOutCapacityReachedEvent.class
            );
        } catch (JAXBException e) {
            // Wrapping the checked exception makes class initialization fail, so no instance can
            // exist without a working JAXB context.
            throw new RuntimeException(e);
        }
    }

    /**
     * Each state except TERMINATE has one do* handler that returns the next state. TERMINATE is
     * both the idle state before runWithCatch and the state that ends its loop.
     */
    protected enum EventState {
        SUBSCRIBE,
        PULL,
        RENEW,
        UNSUBSCRIBE,
        TERMINATE
    }


    /**
     * Sticky once set: isInterrupted copies the thread's interrupt flag into this field, because
     * Thread.interrupted() clears the flag as it reads it.
     */
    protected volatile boolean interrupted = false;

    /**
     * Endpoint returned by CreatePullPointSubscription; the pull, renew and unsubscribe calls are
     * sent to it. clear() sets it back to null.
     */
    EndpointReferenceType subscriptionReference;
    /**
     * Delay before the next subscribe attempt; 0 means subscribe at once. Set by
     * incrementSubscribeRetry and reset to 0 after a successful subscription.
     */
    int subscribeRetryMsec = 0;
    /**
     * Device-reported lifetime of the subscription, from its current time to its termination time.
     * Used as the requested renew duration and as the base of the one-fifth renewal threshold; 0
     * when either time is missing.
     */
    long subscriptionTimeoutMsec;
    /**
     * Can only be lowered after construction, because setPullTimeout accepts a value only when it
     * is smaller than the current one.
     */
    int pullTimeoutMsec  = (int)MAX_PULL_TIMEOUT_MSEC;
    int pullErrorCount;

    /**
     * Reused for every subscribe attempt. Its filter is set once in the constructor, unless the
     * configuration says to ignore the topic filter.
     */
    CreatePullPointSubscription subscribeRequest = new CreatePullPointSubscription();
    /**
     * Reused for every pull. The constructor sets the message limit, and
     * setPullMessagesRequestTimeout rewrites the timeout whenever pullTimeoutMsec drops.
     */
    PullMessages pullMessagesParam = new PullMessages();

    /**
     * Starting at TERMINATE is what lets the first runWithCatch call pass its re-entry guard.
     */
    private EventState state = TERMINATE;
    private final EventingContext context;
    /**
     * Empty when the driver context has no "CONFIG" property; then neither the pullpoint
     * workaround nor topic-filter ignoring is enabled.
     */
    private Optional<OnvifDriverConfiguration> driverConfig;
    private DeviceInformation deviceInfo;
    private final Unsubscribe unsubscribeRequest = new Unsubscribe();
    /**
     * Keyed by topic path as a list of qualified names. It drives the subscription filter and the
     * lookup of each pulled message; an empty map makes doSubscribe terminate at once.
     */
    private final Map<List<QName>, Topic> topics;
    // Setting the following to true enables the pullpoint workaround, which forces the driver
    // to renew the pullpoint subscription on every pull loop.
    // It is set per vendor/model from the driver configuration.
    private boolean shouldRenewSubscription = false;


    /**
     * driverConfig and deviceInfo are assigned before the setters below because
     * setShouldRenewPullPointSubscription and setTopicFilter read them. The request timeout is
     * built from the initial 75000 msec pull timeout.
     */
    PullPointStateMachine(final EventingContext context, final Map<List<QName>, Topic> topics) {
        this.context = context;
        this.topics = topics;
        this.driverConfig = context.getDriverContext().tryGetPropertyAs("CONFIG");
        this.deviceInfo = context.getDriverContext().getDeviceInfo();

        // Resets the subscription endpoint, the subscription length and the error count.
        clear();
        // Some cameras won't return for a long time if more than a few events are due
        // so don't ask for more than one (at a time)
        //
        pullMessagesParam.setMessageLimit(1);
        setPullMessagesRequestTimeout();
        setShouldRenewPullPointSubscription();
        setTopicFilter(topics);
    }



    /**
     * Resets only the per-subscription state; subscribeRetryMsec and pullTimeoutMsec survive, so
     * back-off and any pull timeout learned from a device fault carry over to the next
     * subscription.
     */
    private void clear() {
        subscriptionReference = null;
        subscriptionTimeoutMsec = 0;
        pullErrorCount = 0;
    }

    /**
     * Synchronized so the read-then-set of the flag and the single log line happen together. Once
     * true, it stays true and is not logged again.
     */
    private synchronized boolean isInterrupted() {
        if (!interrupted) {
            interrupted |= Thread.interrupted();
            if (interrupted) {
                LOG.info("Event handling for device '{}' was interrupted", context.getDriverContext().getHost());
            }
        }
        return interrupted;
    }

    /**
     * Blocks the calling thread until the state becomes TERMINATE. A second call while the loop is
     * running only logs a warning and returns.
     */
    @Override
    public void runWithCatch() {
        if (this.state != TERMINATE) {
            LOG.warn("Device {}: Ignoring call to EventStateMachine.run() while running", context.getDriverContext().getHost());
            return;
        }

        this.state = SUBSCRIBE;
        while (this.state != TERMINATE) {
            switch (this.state) {
                case SUBSCRIBE:
                    this.state = doSubscribe();
                    break;

                case PULL:
                    this.state = doPull();
                    break;

                case RENEW:
                    this.state = doRenew();
                    break;

                case UNSUBSCRIBE:
                    this.state = doUnsubscribe();
                    break;

                // Only for completeness: TERMINATE never enters the switch because the loop
                // condition excludes it.
                default:
                    this.state = TERMINATE;
                    break;
            }
        }
    }

    /**
     * With the filter skipped, the device may send every topic, but parseTopic still drops any
     * topic that is not in the map.
     */
    private void setTopicFilter(final Map<List<QName>, Topic> topics) {
        if (!shouldIgnoreTopicFilter()) {
            final FilterType filter = EventTopicsUtil.createTopicFilter(topics);
            subscribeRequest.setFilter(filter);
        }
    }

    /**
     * Subscribe step: waits out any back-off, sends CreatePullPointSubscription, then stores the
     * endpoint and timeouts. Transport and SOAP faults retry with growing delays, while an
     * authorization failure ends eventing for the device.
     */
    EventState doSubscribe() {
        if (isInterrupted() || this.topics.isEmpty()) {
            return TERMINATE;
        }

        if (subscribeRetryMsec > 0) {
            try {
                Thread.sleep(subscribeRetryMsec);
            } catch (InterruptedException e) {
                return TERMINATE;
            }
        }

        CreatePullPointSubscriptionResponse res;
        try {
            res = context.getEventingService()
                    .invoker(subscribeRequest, CreatePullPointSubscriptionResponse.class)
                    .invoke();
        } catch (Soap12FaultException e) {
            LOG.warn("Unable to subscribe to events for device '{}' ({}), retrying", context.getDriverContext().getHost(), e.getFault().toString());
            incrementSubscribeRetry();
            return SUBSCRIBE;
        } catch (SoapUnauthorizedException e){
            LOG.error("Improper credentials for device '{}', eventing disabled", context.getDriverContext().getHost());
            return TERMINATE;
        } catch (Exception e) {
            LOG.warn("Unable to subscribe to events for device '{}' ({}), retrying", context.getDriverContext().getHost(), e.getMessage());
            incrementSubscribeRetry();
            return SUBSCRIBE;
        }

        // Stored before it is validated; the branch below clears it again if no address value is
        // present.
        subscriptionReference = res.getSubscriptionReference();
        Optional<String> uri = Optional.ofNullable(subscriptionReference)
                .map(EndpointReferenceType::getAddress)
                .map(AttributedURIType::getValue);

        if (!uri.isPresent()) {
            LOG.warn("Unable to get event subscription reference for device '{}', retrying",
                    context.getDriverContext().getHost());
            incrementSubscribeRetry();
            clear();
            return SUBSCRIBE;
        }

        // Both times come from the same device response, so the computed lifetime is not affected
        // by any difference between the device clock and the local clock.
        setTimeouts(res.getCurrentTime(), res.getTerminationTime());
        subscribeRetryMsec = 0;
        return PULL;
    }


    /**
     * Pull step: waits up to pullTimeoutMsec for at most one message, dispatches what arrives,
     * then decides between pulling again and renewing. Faults either adjust the timeout, trigger a
     * resubscribe, or count toward the error limit.
     */
    EventState doPull() {
        if (isInterrupted()) {
            // Attempt to unsubscribe before terminating.
            return UNSUBSCRIBE;
        }

        // Filled by the invoker with the namespace context of each unmarshalled object; parseTopic
        // later uses it to resolve prefixes in the topic expression.
        Map<Object, NamespaceContext> nsMap = new HashMap<>();
        PullMessagesResponse res;
        try {
            res = context
                    .getEventingService()
                    .invoker(pullMessagesParam, PullMessagesResponse.class)
                    .withEndpointReference(subscriptionReference)
                    .withTimeoutMillis(pullTimeoutMsec)
                    .withNamespaceMap(nsMap)
                    .withClass(Message.class)
                    .invoke();
        } catch (Soap12FaultException e) {
            // A fault without detail becomes an empty list, so the loop is skipped and the fault
            // counts as an ordinary pull error.
            List<Object> detail = Optional.ofNullable(e.getFault().getDetail())
                    .orElse(new Detail()).getAny();

            for (Object obj : detail) {
                if (obj instanceof PullMessagesFaultResponse) {
                    if (adjustTimeoutIfNecessary((PullMessagesFaultResponse) obj)) {
                        // Unsubscribe and resubscribe with the adjusted timeout
                        return UNSUBSCRIBE;
                    }
                    // The timeout did not change, so the loop keeps looking at the remaining
                    // detail entries before counting an error.
                    continue;
                }

                if (obj instanceof ResourceUnknownFaultType) {
                    // The subscription is no longer known to the device, so resubscribe.
                    LOG.warn("Unexpected subscription termination for device {}", context.getDriverContext().getHost());
                    // No unsubscribe is sent, because the device no longer knows this
                    // subscription.
                    clear();
                    return SUBSCRIBE;
                }
            }

            return incrementPullErrorCount(e.getFault().toString());
        } catch (Throwable cause) {
            return incrementPullErrorCount(cause.getMessage());
        }

        final List<NotificationMessageHolderType> notifications = res.getNotificationMessage();
        // An empty response, for example when the pull wait expires with no events, still goes
        // through the renewal check below.
        if (notifications == null || notifications.isEmpty()) {
            LOG.debug("Pull messages call returned with empty messages for device '{}'", context.getDriverContext().getHost());
        } else {
            notifications.forEach(msg -> {
                final Optional<Topic> topic = parseTopic(msg, nsMap);
                if (topic.isPresent()) {
                    LOG.debug("Got event topic \"{}\" from {}", LazyString.of(topic.get().getTopicConfig()::toCanonical),
                            context.getDriverContext().getHost());
                    // The invoker was asked to bind Message.class, and this cast relies on the
                    // notification payload having been unmarshalled as that type.
                    handleEvent((Message)msg.getMessage().getAny(), topic.get());
                }
            });
        }

        // Uses the times from this pull response, so renewal timing follows the device's view of
        // the remaining lifetime.
        return renewIfNecessary(res.getCurrentTime(), res.getTerminationTime());
    }

    /**
     * Renew step: asks the device to extend the subscription by the original lifetime, with a
     * one-second call timeout. If no duration can be built from subscriptionTimeoutMsec, the Renew
     * is sent without a termination time. Any failure leads to unsubscribe and then a fresh
     * subscription.
     */
    EventState doRenew() {
        if (isInterrupted()) {
            return UNSUBSCRIBE;
        }

        final Renew renewRequest = new Renew();
        final Optional<Duration> duration =
                DurationUtil.tryCreateNewDuration(subscriptionTimeoutMsec, TimeUnit.MILLISECONDS);
        if (duration.isPresent()) {
            renewRequest.setTerminationTime(duration.get().toString());
        }

        RenewResponse res;
        try {
            res = context
                    .getEventingService()
                    .invoker(renewRequest, RenewResponse.class)
                    .withEndpointReference(subscriptionReference)
                    .withTimeoutMillis(1000)
                    .invoke();
        } catch (Exception e) {
            LOG.warn("Unable to renew pull-point subscription for device '{}', reason: {}",
                    context.getDriverContext().getHost(), e.getMessage());
            return EventState.UNSUBSCRIBE;
        }
        // Recomputes the lifetime from the new response; the pull timeout can only shrink as a
        // result.
        setTimeouts(res.getCurrentTime(), res.getTerminationTime());
        return PULL;
    }

    /**
     * Unsubscribe step: sends Unsubscribe without waiting for a response body. Whether it succeeds
     * or not, the next state is SUBSCRIBE unless an interrupt was seen. A failed unsubscribe after
     * an interrupt still ends, because doSubscribe checks isInterrupted first and returns
     * TERMINATE.
     */
    EventState doUnsubscribe() {
        try {
            context
                    .getEventingService()
                    .noResponseInvoker(unsubscribeRequest)
                    .withEndpointReference(subscriptionReference)
                    .withTimeoutMillis(1000)
                    .invoke();
        } catch (Exception e) {
            LOG.info("Unable to unsubcribe from events for device '{}', reason: {}",
                    context.getDriverContext().getHost(), e.getMessage());
            clear();
            return SUBSCRIBE;
        }

        // After an interrupt the loop ends here without calling clear().
        if (isInterrupted()) {
            return TERMINATE;
        }

        clear();
        return SUBSCRIBE;
    }

    /**
     * Back-off sequence: 15000, 30000, 60000, 120000, 240000, 480000, 960000 msec. The next
     * doubling would be 1920000, which is not below 1000000, so the delay stays at 960000.
     */
    private void incrementSubscribeRetry() {
        if (subscribeRetryMsec > 0) {
            // Back off on retries
            int newRetry = (subscribeRetryMsec * 2);
            if (newRetry < 1000000) {
                subscribeRetryMsec = newRetry;
            }
        } else {
            subscribeRetryMsec = 15000;
        }
    }

    /**
     * Returns then minus now in milliseconds, clamped to 0. A missing time also gives 0. For
     * example, 12:00:00 and 12:01:00 give 60000.
     */
    private long timeDiffMsec(XMLGregorianCalendar now, XMLGregorianCalendar then) {
        long ret = 0;
        if (now != null && then != null) {
            ret = Math.max(0, (then.toGregorianCalendar().getTimeInMillis()
                    - now.toGregorianCalendar().getTimeInMillis()));
        }
        return ret;
    }

    /**
     * Both the subscription lifetime and the pull timeout are derived from the same pair of device
     * times.
     */
    private void setTimeouts(XMLGregorianCalendar now, XMLGregorianCalendar then) {
        subscriptionTimeoutMsec = timeDiffMsec(now, then);
        setPullTimeout(subscriptionTimeoutMsec);
    }


    /**
     * Values of 0 or less, and values above 75000, are treated as 75000; the result is applied
     * only if it lowers the current timeout. For example, a 60000 msec subscription lowers a 75000
     * pull timeout to 60000, while a later 600000 is clamped to 75000 and changes nothing.
     */
    void setPullTimeout(final long msec) {
        // Many cameras take a long time to return if more than one event is due.  We'll
        // limit the pull timeout so we don't block for too long if something goes wrong.
        //
        long timeout = msec;
        if (timeout <= 0 || timeout > MAX_PULL_TIMEOUT_MSEC) {
            timeout = MAX_PULL_TIMEOUT_MSEC;
        }
        // The cast cannot overflow, because timeout is at most 75000 here.
        if ((int)timeout < pullTimeoutMsec)
        {
            pullTimeoutMsec = (int)timeout;
            setPullMessagesRequestTimeout();
        }
    }

    /**
     * The device-side wait is four fifths of the HTTP timeout; for example, 10000 msec gives an
     * 8000 msec duration. If the duration cannot be built, the request keeps its previous timeout.
     */
    private void setPullMessagesRequestTimeout() {
        // WS-Timeout is rounded up to seconds, Duration is truncated.
        // For a 75 sec timeout set the duration to 60 sec and the WS-Timeout
        // to 75 sec.
        //
        try {
            // Set the PullMessages request timeout short enough so we can read
            // the response before the actual HTTP timeout expires
            //
            pullMessagesParam.setTimeout(DurationUtil.newDuration(pullTimeoutMsec * 4 / 5, TimeUnit.MILLISECONDS));
        } catch (DatatypeConfigurationException e) {
            // ignore
        }
    }

    /**
     * Returns true only when the fault's MaxTimeout actually lowered the pull timeout; doPull then
     * resubscribes with the new value. A MaxTimeout at or above the current timeout changes
     * nothing and returns false.
     */
    private boolean adjustTimeoutIfNecessary(final PullMessagesFaultResponse fault) {
        final Duration duration = fault.getMaxTimeout();
        if (duration != null) {
            int oldTimeout = pullTimeoutMsec;

            // If the fault includes a duration convert it to msec. and adjust the pull timeout
            //
            setPullTimeout(((duration.getHours() * 60 + duration.getMinutes()) * 60 + duration.getSeconds()) * 1000);

            if (pullTimeoutMsec != oldTimeout) {
                LOG.info("Camera {} adjusting event timeout from {} msec to {} msec",
                        context.getDriverContext().getHost(), oldTimeout, pullTimeoutMsec);
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first content item of the topic expression is parsed, using the namespace context
     * recorded for that expression. A topic with no entry in the map yields empty, and the message
     * is dropped.
     */
    private Optional<Topic> parseTopic(final NotificationMessageHolderType msg,
                                       Map<Object, NamespaceContext> nsMap) {
        final TopicExpressionType expr = msg.getTopic();
        if (expr != null && !expr.getContent().isEmpty()) {
            final List<QName> topicPath =
                    TopicConfig.parseTopicPath(expr.getContent().get(0).toString(), nsMap.get(expr));
            return Optional.ofNullable(topics.get(topicPath));
        }
        return Optional.empty();
    }

    /**
     * Source and status are the first SimpleItem values of the message's Source and Data lists.
     * The event time is the message's UtcTime read in UTC and shifted by the value from
     * getDeviceTimeOffset, in seconds. Dispatch is by topic type, and some types reshape the
     * source before calling a shared handler.
     */
    private void handleEvent(Message msg, Topic topic) {
        Optional<String> source = getFirstSimpleItemValue(msg.getSource());
        Optional<String> status = getFirstSimpleItemValue(msg.getData());
        DateTime eventTime = new DateTime(msg.getUtcTime().toGregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.getDefault(), null).getTimeInMillis(), DateTimeZone.UTC)
                                .plusSeconds(context.getEventingService().getDeviceTimeOffset().get());
        TopicConfig topicConfig = topic.getTopicConfig();
        TopicConfig.Type topicType = topicConfig.getType();

        switch (topicType) {
            case ANALYTIC_TRIPWIRE:
            case ANALYTIC_INTRUSION_STARTED:
            case ANALYTIC_SABOTAGE_ACTIVE:
                // These topics carry no usable state value, so each notification is reported as an
                // active event.
                handleAnalyticEvent(source, TRUE, eventTime, topicConfig);
                break;

            // Temperature-based alarm is only 'active' for camera during these transitional states.
            // Non-active situation not handled/not returned by cameras.
            case PERSON_ELEVATED_TEMPERATURE:
            case PERSON_LOW_TEMPERATURE:
            case PERSON_NORMAL_TEMPERATURE:
                if (msg.getPropertyOperation() == PropertyOperation.INITIALIZED) {
                    handleAnalyticEvent(source, TRUE, eventTime, topicConfig);
                }
                break;

            case ANALYTIC_INTRUSION_ENDED:
                // The end-of-intrusion topic always maps to an inactive event, whatever its data
                // says.
                handleAnalyticEvent(source, FALSE, eventTime, topicConfig);
                break;

            case ANALYTIC_OBJECT_IN_ZONE:
            case ANALYTIC_WRONG_WAY_DETECTED:
            case ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED:
            case ANALYTIC_OBJECT_COUNT_IN_OUT_THRESHOLD_REACHED:
            case ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION:
                // These carry a structured Data element that getAdvancedAnalyticsEvent unmarshals
                // with the shared JAXB context.
                handleAdvancedAnalyticsEvent(source, eventTime, msg, topicType);
                break;

            case ANALYTIC_OBJECT_CROSSES:
            case ANALYTIC_OBJECT_ENTERS:
            case ANALYTIC_OBJECT_LEAVES:
            case ANALYTIC_OBJECT_LOITERING:
            case ANALYTIC_OBJECT_NOT_PRESENT:
            case ANALYTIC_OBJECT_PRESENT:
            case ANALYTIC_OBJECT_PRESENT_REPEATED:
            case ANALYTIC_OBJECT_STOPS:
            case ANALYTIC_PROHIBITED_DIRECTION:
            case ANALYTIC_CHANGE_IN_TEMPERATURE:
            case ANALYTIC_SUDDEN_CHANGE_IN_TEMPERATURE:
            case ANALYTIC_CROWD_GROWTH_ANOMALY:
            case ANALYTIC_CROWD_SIZE_ANOMALY:
            case ANALYTIC_CROWD_SIZE_THRESHOLD:
                handleVal5AnalyticEvent(msg, eventTime, topicType);
                break;

            case ANALYTIC_AUDIO_DETECTED:
                handleAudioAnalyticEvent(msg, eventTime, topicType);
                break;

            case ANALYTIC_CONNECTION_LOSS:
            case ANALYTIC_FIREARM_DETECTED:
            case ANALYTIC_IMAGE_HEALTH_ALERT:
            case ANALYTIC_PERSONAL_PROTECTIVE_EQUIPMENT:
                // These analytics events don't use the source element, but these event types are always
                // associated with a specific analytics configuration, so the VideoAnalyticsConfigurationToken
                // can be used instead.
                source = Optional.of(getSimpleItemValue(msg.getSource(),"VideoAnalyticsConfigurationToken"));
                if (status.isPresent()) {
                    handleAnalyticEvent(source, status.get(), eventTime, topicConfig);
                } else {
                    LOG.warn("Event received on {} ({}) without a tt:Data (status) value",
                             context.getDriverContext().getHost(),
                             topic.getTopicConfig().toCanonical());
                }
                break;

            case ANALYTIC_ABANDONED_OBJECT:
            case ANALYTIC_OBJECT_REMOVAL:
                // Without a true/false status and without a State item this is a VAL5 event;
                // otherwise it is handled by its status below.
                if (!isValidStatus(status)) {
                    String eventState = getSimpleItemValue(msg.getData(), "State");
                    if (eventState.isBlank()) {
                        handleVal5AnalyticEvent(msg, eventTime, topicType);
                        break;
                    }
                }
                // fall through

            default:
                if (status.isPresent()) {
                    // Switches on the same topic type again; any type that reaches here and is not
                    // listed is reported only if it maps to an analytic type, and is dropped
                    // otherwise.
                    switch (topicConfig.getType()) {
                        case ALARM:
                            handleDigitalInputEvent(source, status.get(), eventTime);
                            break;

                        case MOTION:
                            handleMotionEvent(source, status.get(), eventTime, topicConfig);
                            break;

                        case RELAY:
                            handleRelayOutputEvent(source, status.get(), eventTime);
                            break;

                        case RECORDING_JOB_STATE:
                            handleLocalRecordingJobStateEvent(status.get(), eventTime, msg);
                            break;

                        case STORAGE_DISRUPTION:
                            handleStorageDisruptionEvent(source, status.get(), eventTime);
                            break;

                        default:
                            if (topicConfig.getType().getAnalyticType().isPresent()) {
                                handleAnalyticEvent(source, status.get(), eventTime, topicConfig);
                            }
                            break;
                    }
                } else {
                    LOG.warn("Event received on {} ({}) without a tt:Data (status) value",
                             context.getDriverContext().getHost(),
                             topic.getTopicConfig().toCanonical());
                }
        }
    }

    /**
     * Example with the limit of 4: failures one to four each return PULL to retry immediately; the
     * fifth zeros the counter and returns UNSUBSCRIBE.
     */
    private EventState incrementPullErrorCount(final String msg) {
        if (++pullErrorCount > MAX_PULL_ERROR_COUNT){
            LOG.warn("Unable to pull events for device '{}' ({}), resubscribing", context.getDriverContext().getHost(), msg);
            pullErrorCount = 0;
            // Unsubscribe, then resubscribe.
            return UNSUBSCRIBE;
        }

        LOG.warn("Unable to pull events for device '{}' ({}), retrying", context.getDriverContext().getHost(), msg);
        return PULL;
    }

    /**
     * Example: with a 60000 msec lifetime the threshold is 12000, so 15000 msec remaining gives
     * PULL and 10000 gives RENEW. When the lifetime is 0 because times were missing, 0 is not
     * greater than 0, so every pull is followed by a renew.
     */
    private EventState renewIfNecessary(final XMLGregorianCalendar now, final XMLGregorianCalendar expires) {
        if (shouldRenewSubscription) {
            // Always renew when the pullpoint workaround is enabled,
            // even if the remaining time is long.
            return RENEW;
        }

        // if 1/5 of time remaining, renew; otherwise, reschedule for pull
        //
        if (timeDiffMsec(now, expires) > (subscriptionTimeoutMsec / 5)) {
            return PULL;
        } else {
            return RENEW;
        }
    }

    /**
     * Ignores item names and returns the value of the first SimpleItem; empty when the list is
     * null, missing or empty.
     */
    private Optional<String> getFirstSimpleItemValue(final ItemList itemList) {
        if (itemList != null) {
            final List<ItemList.SimpleItem> simpleItemList = itemList.getSimpleItem();
            if (simpleItemList != null && !simpleItemList.isEmpty()) {
                return Optional.of(simpleItemList.get(0).getValue());
            }
        }
        return Optional.empty();
    }

    /**
     * The alarm id comes from the alarm relay client when present, which is also told the new
     * state. Otherwise it is the raw source, or "unknown" when there is none. The alarm index is
     * always 0.
     */
    private void handleDigitalInputEvent(Optional<String> source, String status, DateTime eventTime) {
        if (source.orElse("").equals("-1")) {
            // -1 alarm really means we don't have any digital inputs. Just ignore it since we don't want an "unknown" alarm
            return;
        }
        sendEvent(AlarmEvent.builder().eventTime(eventTime)
                .active(isTrue(status))
                .deviceId(context.getDeviceId())
                .sourceId(context.getDeviceId())
                .alarmId(context.getAlarmRelayClient().map(c -> c.updateAlarmAndReturnId(source, isTrue(status))).orElse(source.orElse("unknown")))
                .alarmIndex(0)
                .build());
    }

    /**
     * Sends no event: the change is only reported to the alarm relay client, and logged when that
     * client returns an id.
     */
    private void handleRelayOutputEvent(Optional<String> source, String status, DateTime eventTime) {
        context.getAlarmRelayClient().map(c -> c.updateRelayAndReturnId(source, isTrue(status)))
                .ifPresent(s -> LOG.info("Relay {} state changed to {}", s, status));
    }

    /**
     * Source resolution depends on the topic's source type. Video source and analytics tokens are
     * mapped to a camera id, and the event is dropped when no camera matches. A window token
     * always uses the first camera in the context.
     */
    private void handleMotionEvent(Optional<String> source, String status, DateTime eventTime, TopicConfig topicConfig) {
        String sourceId;
        if (topicConfig.getSourceType() == TopicConfig.SourceType.VIDEO_SOURCE_TOKEN) {
            sourceId = getCameraDeviceIdFromVideoSourceToken(source);
            if (sourceId == null) {
                LOG.warn("Could not resolve video source token {} to a CameraDevice, device ID {}, ignoring motion event",
                        source.orElse("<null>"), context.getDeviceId());
                return;
            }
        } else if (topicConfig.getSourceType() == TopicConfig.SourceType.VIDEO_ANALYTICS_CONFIGURATION_TOKEN) {
            sourceId = getCameraDeviceIdFromVideoAnalyticsConfigurationToken(source);
            if (sourceId == null) {
                LOG.warn("Could not resolve video analytics token {} to a CameraDevice, device ID {}, ignoring motion event",
                        source, context.getDeviceId());
                return;
            }
        } else if (topicConfig.getSourceType() == TopicConfig.SourceType.WINDOW_TOKEN) {
            // If we're using a window-based motion topic then use the first camera for the event.
            sourceId = context.getCameras().get(0).getId();
        } else {
            LOG.warn("Invalid source type for motion event, topic config {}, ignoring event", topicConfig);
            return;
        }
        sendEvent(MotionEvent.builder().eventTime(eventTime)
                .deviceId(context.getDeviceId())
                .sourceId(sourceId)
                .active(isTrue(status))
                .build());
    }

    /**
     * Only the "SD_DISK" source is handled; status "0" becomes Active and any other value becomes
     * Idle, reported as a recording job state on the device itself.
     */
    private void handleStorageDisruptionEvent(Optional<String> source, String status, DateTime eventTime) {
        source.ifPresentOrElse(
                s -> { if (s.equals("SD_DISK")) {
                    RecordingJobStateEnum jobState = status.equals("0") ? RecordingJobStateEnum.Active : RecordingJobStateEnum.Idle;
                    sendEvent(RecordingJobStateEvent.builder().eventTime(eventTime)
                            .deviceId(context.getDeviceId())
                            .sourceId(context.getDeviceId())
                            .state(jobState)
                            .build());
                } else {
                    LOG.debug("Did not process storage disruption event for source {}", s);
                }},
                () -> LOG.debug("Did not process storage disruption event because there was no source present"));
    }

    /**
     * Video source tokens map by source token and every other source type maps by analytics token.
     * The topic type must have an analytic type: the default dispatch branch checks this, while
     * the explicit cases rely on it.
     */
    private void handleAnalyticEvent(Optional<String> source, String status, DateTime eventTime, TopicConfig topicConfig) {
        String sourceId;
        if (topicConfig.getSourceType() == TopicConfig.SourceType.VIDEO_SOURCE_TOKEN) {
            sourceId = getCameraDeviceIdFromVideoSourceToken(source);
        } else {
            sourceId = getCameraDeviceIdFromVideoAnalyticsConfigurationToken(source);
        }

        if (sourceId == null) {
            LOG.warn("Could not resolve token {} to a CameraDevice, device ID {}, ignoring analytic event",
                    source, context.getDeviceId());
            return;
        }

        AnalyticEvent.Type analyticType = topicConfig.getType().getAnalyticType().get();
        sendEvent(AnalyticEvent.builder().eventTime(eventTime)
                .analyticType(analyticType)
                .deviceId(context.getDeviceId())
                .sourceId(sourceId)
                .active(isTrue(status))
                .build());
    }

    /**
     * Accepts "true" or "active" in any case, and "1"; everything else, including "0", "false" and
     * null, counts as inactive.
     */
    private boolean isTrue(String val) {
        return TRUE.equalsIgnoreCase(val) || "1".equals(val) || "active".equalsIgnoreCase(val);
    }

    /**
     * Returns the id of the first camera whose source token equals the given one. Unlike the
     * analytics lookup there is no single-camera fallback, so an empty or unmatched token gives
     * null.
     */
    private String getCameraDeviceIdFromVideoSourceToken(Optional<String> token) {
        if (token.isPresent()) {
            for (CameraDevice camera : context.getCameras()) {
                OnvifCameraDevice src = (OnvifCameraDevice)camera;
                if (src.getSourceToken().equals(token)) {
                    return src.getId();
                }
            }
        }
        return null;
    }

    /**
     * Returns the id of the first camera that accepts the token. With an empty or unmatched token
     * it still returns the id when the context holds exactly one camera, and null otherwise.
     */
    private String getCameraDeviceIdFromVideoAnalyticsConfigurationToken(Optional<String> token) {
        if (token.isPresent()) {
            for (CameraDevice camera : context.getCameras()) {
                OnvifCameraDevice src = (OnvifCameraDevice)camera;
                if (src.matchesAnalyticsToken(token.get())) {
                    return src.getId();
                }
            }
        }

        // If the token was not found, fall back to the only camera device when there is exactly one,
        // since some cameras do not include the token reference.
        return context.getCameras().size() == 1 ? context.getCameras().get(0).getId() : null;
    }

    /**
     * Events are dropped, with only a debug log, when no receiver is available.
     */
    private void sendEvent(Event event) {
        LOG.debug("Received event '{}' from device '{}'", event, context.getDriverContext().getHost());
        Optional<EventReceiver> receiver = context.getEventReceiver();
        if (receiver.isPresent()) {
            receiver.get().newEvent(event);
        } else {
            LOG.debug("Unable to send event for device '{}', Storage event receiver not available", context.getDriverContext().getHost());
        }
    }

    /**
     * Builds an analytic event from the unmarshalled payload; if the payload cannot be read,
     * nothing is sent. AnalyticObjectTypeEnum.valueOf needs the object type's string form to match
     * a constant name exactly, and throws IllegalArgumentException otherwise.
     */
    private void handleAdvancedAnalyticsEvent(Optional<String> source, DateTime eventTime, Message msg, TopicConfig.Type topicType) {
        String dataSourceId = getCameraDeviceIdFromVideoAnalyticsConfigurationToken(source);

        Optional<AnalyticEventBase> cameraEvent = getAdvancedAnalyticsEvent(msg);
        if (cameraEvent.isPresent()) {
            AnalyticEventBase eventBase = cameraEvent.get();

            AnalyticObjectTypeEnum detectionZoneType = AnalyticObjectTypeEnum.valueOf(eventBase.getObjectType().toString());

            AnalyticEvent.Builder analyticEvent = AnalyticEvent.builder().eventTime(eventTime)
                    .sourceId(dataSourceId)
                    .deviceId(context.getDeviceId())
                    .behaviorName(eventBase.getFriendlyName())
                    .behaviorId(eventBase.getId())
                    .objectType(detectionZoneType);

            switch (topicType) {
                case ANALYTIC_OBJECT_IN_ZONE:
                    analyticEvent.analyticType(AnalyticEvent.Type.OBJECT_IN_ZONE);
                    // Zone occupancy drives the active flag, and the camera's severity is applied
                    // only while the zone is occupied.
                    analyticEvent.active(((ObjectInZoneEvent) eventBase).isIsZoneOccupied());
                    overrideSeverityIfNeeded(analyticEvent, (ObjectInZoneEvent) eventBase);
                    sendEvent(analyticEvent.build());
                    break;
                case ANALYTIC_WRONG_WAY_DETECTED:
                    analyticEvent.analyticType(AnalyticEvent.Type.WRONG_WAY_DETECTED);
                    // The wrong-way and count topics are always reported as active.
                    setActiveAndSeverity(analyticEvent, eventBase);
                    sendEvent(analyticEvent.build());
                    break;
                case ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED:
                    analyticEvent.analyticType(AnalyticEvent.Type.OBJECT_COUNT_THRESHOLD_REACHED);
                    setActiveAndSeverity(analyticEvent, eventBase);
                    sendEvent(createCapacityReachedEventBuilder((CapacityReachedEvent)eventBase, analyticEvent, topicType).build());
                    break;
                case ANALYTIC_OBJECT_COUNT_IN_OUT_THRESHOLD_REACHED:
                    analyticEvent.analyticType(AnalyticEvent.Type.OBJECT_COUNT_IN_OUT_THRESHOLD_REACHED);
                    setActiveAndSeverity(analyticEvent, eventBase);
                    sendEvent(createCapacityReachedEventBuilder((CapacityReachedEvent)eventBase, analyticEvent, topicType).build());
                    break;
                case ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION:
                    analyticEvent.analyticType(AnalyticEvent.Type.OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION);
                    setActiveAndSeverity(analyticEvent, eventBase);
                    // This builder delegates to createCapacityReachedEventBuilder with the
                    // in-duration type, so the total count and threshold are filled as well as the
                    // window.
                    sendEvent(createCapacityReachedInDurationEventBuilder((CapacityReachedInDurationEvent)eventBase, analyticEvent, topicType).build());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Nothing is sent unless Val5EventHelper recognizes the analytic type. Operations other than
     * null and INITIALIZED produce an inactive event. For INITIALIZED, an event type that requires
     * confirmation is active only when the message is confirmed; other types are always active.
     */
    private void handleVal5AnalyticEvent(Message msg, DateTime eventTime, TopicConfig.Type topicType) {
        AnalyticEvent.Type analyticType = topicType.getAnalyticType().orElse(null);
        if (Val5EventHelper.isVal5Event(analyticType)) {
            String ruleName = Val5EventHelper.getRuleName(msg).orElse("");

            Optional<String> source = Val5EventHelper.getVideoAnalyticsConfigurationToken(msg);
            String dataSourceId = getCameraDeviceIdFromVideoAnalyticsConfigurationToken(source);
            if (dataSourceId == null) {
                LOG.warn("Could not resolve token {} to a CameraDevice, device ID {}, ignoring VAL5 analytic event",
                        source, context.getDeviceId());
                return;
            }

            boolean confirmed = Val5EventHelper.isEventConfirmed(msg);
            List<String> objectTypeList = Val5EventHelper.getClassifiedObjects(msg);
            PropertyOperation propertyOperation = msg.getPropertyOperation();

            LOG.debug("Got VAL5 event! Datasource: [{}]. Topic: [{}]. Operation: [{}]. Confirmed: [{}]. Rule: [{}]. Object types: [{}].",
                    dataSourceId, topicType, propertyOperation, confirmed, ruleName, objectTypeList);

            boolean active = false;
            if (propertyOperation == null || propertyOperation == PropertyOperation.INITIALIZED) {
                // If an event can have an unknown false state then require additional confirmation of
                //    AbandonedObjectDetected or ObjectRemoved for an event to be true.
                // Otherwise all other VAL5 events are true.
                boolean requiresConfirmation = Val5EventHelper.doesEventRequireConfirmation(analyticType);
                active = !requiresConfirmation || confirmed;
            }

            AnalyticEvent.Builder baseBuilder = AnalyticEvent.builder().active(active)
                    .analyticType(analyticType)
                    .eventTime(eventTime)
                    .sourceId(dataSourceId)
                    .deviceId(context.getDeviceId());

            Val5AnalyticEvent.Builder val5EventBuilder = Val5AnalyticEvent.builder(baseBuilder)
                    .objectTypeList(objectTypeList)
                    .ruleName(ruleName);

            Val5AnalyticEvent val5AnalyticEvent = val5EventBuilder.build();
            sendEvent(val5AnalyticEvent);
        }
    }

    /**
     * Always sent as inactive, with the device id as both device and source. Missing SoundType,
     * SoundSource or RuleName items become empty strings.
     */
    private void handleAudioAnalyticEvent(Message msg, DateTime eventTime, TopicConfig.Type topicType) {
        AnalyticEvent.Type analyticType = topicType.getAnalyticType().orElse(null);

        String soundType = getSimpleItemValue(msg.getData(), "SoundType");
        String soundSource = getSimpleItemValue(msg.getData(), "SoundSource");
        String ruleName = getSimpleItemValue(msg.getSource(), "RuleName");
        String deviceId = context.getDeviceId();
        boolean active = false;

        AnalyticEvent.Builder baseBuilder = AnalyticEvent.builder().active(active)
                .analyticType(analyticType)
                .eventTime(eventTime)
                .deviceId(deviceId)
                .sourceId(deviceId);

        AudioAnalyticEvent.Builder audioAnalyticEventBuilder = AudioAnalyticEvent.builder(baseBuilder)
                        .ruleName(ruleName)
                        .soundType(soundType)
                        .soundSource(soundSource);

        AudioAnalyticEvent audioAnalyticEvent = audioAnalyticEventBuilder.build();
        sendEvent(audioAnalyticEvent);
    }

    /**
     * Each reported count is the value minus its correction, with a null correction treated as 0;
     * for example, value 12 and correction 2 give 10. Total and in-duration topics set the total
     * count, in-out topics set left and right counts, and every type sets the threshold.
     */
    private AnalyticCapacityReachedEvent.Builder createCapacityReachedEventBuilder(CapacityReachedEvent cameraEvent, AnalyticEvent.Builder baseEventBuilder, TopicConfig.Type topicType) {
        AnalyticCapacityReachedEvent.Builder builder = AnalyticCapacityReachedEvent.builder(baseEventBuilder);

        if (topicType == TopicConfig.Type.ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED ||
            topicType == TopicConfig.Type.ANALYTIC_OBJECT_COUNT_THRESHOLD_REACHED_IN_DURATION) {
            ObjectLineCountType olc = cameraEvent.getTotalCount();
            builder.totalCount(olc.getValue() - (olc.getCorrection() != null ? olc.getCorrection() : 0));

        } else if (topicType == TopicConfig.Type.ANALYTIC_OBJECT_COUNT_IN_OUT_THRESHOLD_REACHED) {
            ObjectLineCountType leftOLC = cameraEvent.getLeftCount();
            builder.leftCount(leftOLC.getValue() - (leftOLC.getCorrection() != null ? leftOLC.getCorrection() : 0));

            ObjectLineCountType rightOLC = cameraEvent.getRightCount();
            builder.rightCount(rightOLC.getValue() - (rightOLC.getCorrection() != null ? rightOLC.getCorrection() : 0));
        }

        builder.threshold(cameraEvent.getThreshold());
        return builder;
    }

    private AnalyticCapacityReachedInDurationEvent.Builder createCapacityReachedInDurationEventBuilder(CapacityReachedInDurationEvent cameraEvent, AnalyticEvent.Builder baseEventBuilder, TopicConfig.Type topicType) {
        AnalyticCapacityReachedInDurationEvent.Builder builder = AnalyticCapacityReachedInDurationEvent.builder(createCapacityReachedEventBuilder(cameraEvent, baseEventBuilder, topicType));
        builder.eventWindowSeconds(cameraEvent.getEventWindowSeconds());
        return builder;
    }

    /**
     * Marks the event active and copies the camera severity only when it passes
     * isValidSeverityValue; otherwise the builder keeps whatever severity it had.
     */
    private void setActiveAndSeverity(AnalyticEvent.Builder analyticEvent, AnalyticEventBase eventBase) {
        analyticEvent.active(true);
        if (isValidSeverityValue(eventBase.getSeverity())) {
            analyticEvent.severity(eventBase.getSeverity());
        }
    }

    private void overrideSeverityIfNeeded(AnalyticEvent.Builder analyticEvent, ObjectInZoneEvent objectInZoneEvent) {
        if (objectInZoneEvent.isIsZoneOccupied() && isValidSeverityValue(objectInZoneEvent.getSeverity())) {
            analyticEvent.severity(objectInZoneEvent.getSeverity());
        }
    }

    /**
     * Inclusive range 1 to 10, so 0 or 11 leaves the severity unset.
     */
    private boolean isValidSeverityValue(int severity) {
        return severity >= 1 && severity <= 10;
    }

    /**
     * INITIALIZED messages are skipped, so only changes are reported. The status must match a
     * RecordingJobStateEnum name exactly, including case. An unparseable status is logged and
     * dropped.
     */
    private void handleLocalRecordingJobStateEvent(String status, DateTime eventTime, Message msg) {
        if (msg.getPropertyOperation() != PropertyOperation.INITIALIZED) {
            RecordingJobStateEnum jobState;
            try {
                jobState = RecordingJobStateEnum.valueOf(status);
                if (jobState.equals(RecordingJobStateEnum.Error)) {
                    Optional<String> errorMsg = getRecordingJobStateInformation(msg).flatMap(si -> getErrorMsg(si));
                    if (errorMsg.isPresent()) {
                        LOG.info("RecordingJobStateInformation error message is {}", errorMsg.get());
                        // a missing SD card is reported as its own state instead of an error
                        jobState = errorMsg.get().equals("No SD card was detected.") ? RecordingJobStateEnum.Missing_Sd : jobState;
                    }
                }
            } catch (IllegalArgumentException ex) {
                LOG.warn("Could not parse job state {}", status);
                return;
            }
            sendEvent(RecordingJobStateEvent.builder().eventTime(eventTime)
                    .deviceId(context.getDeviceId())
                    .sourceId(context.getDeviceId())
                    .state(jobState)
                    .build());
        }
    }

    /**
     * Looks only at the first source and its first track; empty when either list is missing or
     * empty, or the track has no error.
     */
    private Optional<String> getErrorMsg(RecordingJobStateInformation s) {
        if (s.getSources() != null && !s.getSources().isEmpty()) {
            final RecordingJobStateTracks tracks = s.getSources().get(0).getTracks();
            if (tracks != null && tracks.getTrack() != null && !tracks.getTrack().isEmpty()) {
                return Optional.ofNullable(tracks.getTrack().get(0).getError());
            }
        }
        return Optional.empty();
    }

    /**
     * Reads the first element item of Data and unmarshals it as RecordingJobStateInformation by
     * declared type. Empty when there is no element item, when it is not a DOM node, or when
     * unmarshalling fails.
     */
    private Optional<RecordingJobStateInformation> getRecordingJobStateInformation(final Message msg) {
        if (msg.getData() == null || msg.getData().getElementItem() == null || msg.getData().getElementItem().isEmpty()) {
            return Optional.empty();
        }
        if (!(msg.getData().getElementItem().get(0).getAny() instanceof Node)) {
            return Optional.empty();
        }

        try {
            Node node = (Node) msg.getData().getElementItem().get(0).getAny();
            Unmarshaller unmarshaller = JAXB_CONTEXT.createUnmarshaller();
            return Optional.of((RecordingJobStateInformation) unmarshaller.unmarshal(node, RecordingJobStateInformation.class).getValue());
        } catch (JAXBException e) {
            return Optional.empty();
        }

    }

    /**
     * Unlike the recording-state reader, this unmarshals without a declared type, so the element's
     * root name picks the class. The result is cast to AnalyticEventBase, which only the
     * registered advanced analytics classes satisfy.
     */
    private Optional<AnalyticEventBase> getAdvancedAnalyticsEvent(final Message msg) {
        if (msg.getData() == null || msg.getData().getElementItem() == null || msg.getData().getElementItem().isEmpty()) {
            return Optional.empty();
        }
        if (!(msg.getData().getElementItem().get(0).getAny() instanceof Node)) {
            return Optional.empty();
        }

        try {
            Node node = (Node) msg.getData().getElementItem().get(0).getAny();
            Unmarshaller unmarshaller = JAXB_CONTEXT.createUnmarshaller();
            return Optional.of((AnalyticEventBase) unmarshaller.unmarshal(node));
        } catch (JAXBException e) {
            LOG.warn("Failed to unmarshal ObjectInZone event", e);
            return Optional.empty();
        }
    }

    /**
     * Returns the value of the first SimpleItem whose name equals the given one, or an empty
     * string when the list is null or no item matches.
     */
    public String getSimpleItemValue(ItemList itemList, String value) {
        Optional<String> itemValue = Optional.empty();
        if (itemList != null) {
            itemValue = itemList.getSimpleItem()
                    .stream()
                    .filter(simpleItem -> Objects.equals(simpleItem.getName(), value))
                    .map(ItemList.SimpleItem::getValue)
                    .findFirst();
        }
        return itemValue.orElse("");
    }

    /**
     * Returns the same map instance held by this object, not a copy.
     */
    Map<List<QName>, Topic> getTopics() {
        return topics;
    }

    /**
     * Called from the constructor; when no driver configuration is present, the workaround stays
     * off.
     */
    public void setShouldRenewPullPointSubscription() {
        if (driverConfig.isPresent()) {
            shouldRenewSubscription = driverConfig.get().isOnvifPullpointWorkaround(deviceInfo.getVendor(), deviceInfo.getModelNumber());
        }
    }

    /**
     * Read once by setTopicFilter during construction, so later configuration changes do not
     * affect the subscription filter.
     */
    public boolean shouldIgnoreTopicFilter() {
        if (driverConfig.isPresent()) {
            return driverConfig.get().ignoreTopicFilter(deviceInfo.getVendor(), deviceInfo.getModelNumber());
        }
        return false;
    }

    /**
     * Only "true" and "false", in any case, count as valid; "1" and "active" are rejected here
     * even though isTrue accepts them, so abandoned-object and removal messages that use them take
     * the State check instead.
     */
    public Boolean isValidStatus(Optional<String> status) {
        if (status.isPresent()) {
            String statusValue = status.get().toLowerCase();
            return statusValue.equals(TRUE) || statusValue.equals(FALSE);
        } else {
            return false;
        }
    }
}
