/*
 * Runs one device's ONVIF pull-point event subscription as a loop of states and turns the
 * notifications it pulls into driver events. runWithCatch starts at discovery, which reads the
 * device's topic set, keeps the known topics it advertises and builds a topic filter. From there
 * subscribing creates a pull-point, pulling fetches one message per request, renewing extends the
 * subscription once little of its lifetime is left, and unsubscribing tears it down before either
 * resubscribing or stopping. Each step returns the next state; the subscription reference,
 * timeouts and error count are shared fields that clear() resets between subscriptions. Pulled
 * messages are matched to discovered topics by their QName path and dispatched by topic type to
 * handlers that build alarm, motion, analytic or recording-job events for the context's event
 * receiver.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.DetectionZoneTypeEnum;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.event.RecordingJobStateEnum;
import com.meldavik.camera.driver.api.event.RecordingJobStateEvent;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.camera.driver.util.ws.DurationUtil;
import com.meldavik.camera.onvif.soap.ActionHelper;
import com.meldavik.schemas.onvif.advancedanalytics._1.ObjectInZoneEvent;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.meldavik.vms.util.debug.LazyString;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
import org.onvif.ver10.events.wsdl.GetEventPropertiesResponse;
import org.onvif.ver10.events.wsdl.PullMessages;
import org.onvif.ver10.events.wsdl.PullMessagesFaultResponse;
import org.onvif.ver10.events.wsdl.PullMessagesResponse;
import org.onvif.ver10.schema.ItemList;
import org.onvif.ver10.schema.ItemListDescription;
import org.onvif.ver10.schema.Message;
import org.onvif.ver10.schema.MessageDescription;
import org.onvif.ver10.schema.PropertyOperation;
import org.onvif.ver10.schema.RecordingJobStateInformation;
import org.onvif.ver10.schema.RecordingJobStateTracks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2003._05.soap_envelope.Detail;
import org.w3._2005._08.addressing.EndpointReferenceType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * State machine for managing an ONVIF pull-point subscription.
 *
 */
public class PullPointStateMachine implements RunnableWithCatch {
  private static final Logger LOG = LoggerFactory.getLogger(PullPointStateMachine.class);
  /**
   * Pull failures allowed before resubscribing. The fifth failure counted since the last reset is
   * the first to exceed it.
   */
  private static final int MAX_PULL_ERROR_COUNT = 4;
  private static final String TRUE = "true";
  private static final String FALSE = "false";
  /**
   * Upper bound for the pull HTTP timeout. The timeout derived from the subscription lifetime is
   * clamped to this value.
   */
  private static final long MAX_PULL_TIMEOUT_MSEC = 75_000L;
  private static final String NS_TT = "http://www.onvif.org/ver10/schema";
  private static final String NS_CONCRETE_SET = "http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet";
  private static final GetEventProperties GET_EVENT_PROPERTIES;
  private static final JAXBContext JAXB_CONTEXT;

  static {
    // Registers a SOAP action URI for each request class this machine sends, so every invocation
    // carries the action that matches its body.
    final ImmutableMap.Builder<Class<?>, String> builder = ImmutableMap.builder();
    builder.put(GetEventProperties.class, "http://www.onvif.org/ver10/events/wsdl/EventPortType/GetEventPropertiesRequest");
    builder.put(CreatePullPointSubscription.class,
        "http://www.onvif.org/ver10/events/wsdl/EventPortType/CreatePullPointSubscriptionRequest");
    builder.put(PullMessages.class, "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesRequest");
    builder.put(Renew.class, "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest");
    builder.put(Unsubscribe.class, "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest");
    ActionHelper.registerActions(builder.build());
    GET_EVENT_PROPERTIES = new GetEventProperties();
    try {
      // One shared JAXB context covers the three payload types unmarshalled below. A failure here
      // aborts class initialisation rather than leaving the context null.
      JAXB_CONTEXT = JAXBContext.newInstance(MessageDescription.class, RecordingJobStateInformation.class, ObjectInZoneEvent.class);
    } catch (final JAXBException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Latched interrupt flag. Thread.interrupted() clears the thread's own status, so the result is
   * stored here and stays true for the later states that check it.
   */
  protected volatile boolean interrupted = false;
  /**
   * Endpoint of the current pull-point, returned by the subscribe call and used as the target of
   * pull, renew and unsubscribe. clear() sets it to null.
   */
  EndpointReferenceType subscriptionReference;
  /**
   * Delay before the next subscribe attempt. It is 0 after a success and grows by
   * incrementSubscribeRetry on failure.
   */
  int subscribeRetryMsec = 0;
  /**
   * Lifetime of the subscription, taken from the device's current and termination times.
   * renewIfNecessary and doRenew both use it.
   */
  long subscriptionTimeoutMsec;
  /**
   * Starts at the 75 s maximum and is only ever lowered by setPullTimeout.
   */
  int pullTimeoutMsec = (int) MAX_PULL_TIMEOUT_MSEC;
  /**
   * Counts pull failures. It is reset only by clear() or when the threshold is crossed, not by a
   * successful pull.
   */
  int pullErrorCount;

  /**
   * Built once; doDiscover stores the topic filter in it before the first subscribe.
   */
  CreatePullPointSubscription subscribeRequest = new CreatePullPointSubscription();
  /**
   * Reused for every pull. Its message limit and server-side timeout are set in the constructor
   * and by setPullTimeout.
   */
  PullMessages pullMessagesParam = new PullMessages();

  protected enum EventState {
    DISCOVER,
    SUBSCRIBE,
    PULL,
    RENEW,
    UNSUBSCRIBE,
    TERMINATE,
  }

  /**
   * TERMINATE doubles as the idle state. runWithCatch only starts when the machine is in it and
   * returns once the loop reaches it again.
   */
  private EventState state = EventState.TERMINATE;

  private final EventingContext context;
  private final Unsubscribe unsubscribeRequest = new Unsubscribe();
  /**
   * Discovered topics keyed by their QName path. doDiscover fills it and parseTopic looks incoming
   * notifications up in it.
   */
  private final Map<List<QName>, Topic> topics = new HashMap<>();

  PullPointStateMachine(final EventingContext context) {
    this.context = context;
    clear();
    // Asks for at most one notification per pull.
    pullMessagesParam.setMessageLimit(1);
    // Sets the initial server-side pull timeout to 4/5 of 75 000 ms, which is 60 000 ms.
    setPullMessagesRequestTimeout();
  }

  private void clear() {
    subscriptionReference = null;
    subscriptionTimeoutMsec = 0;
    pullErrorCount = 0;
  }

  /**
   * Synchronized so the read-and-latch of the interrupt flag happens atomically. Only the first
   * detection logs.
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

  @Override
  public void runWithCatch() {
    // Guards against re-entry. A second call made while the loop is running returns at once.
    if (state != EventState.TERMINATE) {
      LOG.warn("Device {}: Ignoring call to EventStateMachine.run() while running", context.getDriverContext().getHost());
      return;
    }

    state = EventState.DISCOVER;
    // Runs each state handler in turn and uses its return value as the next state until one
    // returns TERMINATE.
    while (state != EventState.TERMINATE) {
      switch (state) {
        case DISCOVER:
          state = doDiscover();
          break;
        case SUBSCRIBE:
          state = doSubscribe();
          break;
        case PULL:
          state = doPull();
          break;
        case RENEW:
          state = doRenew();
          break;
        case UNSUBSCRIBE:
          state = doUnsubscribe();
          break;
        default:
          state = EventState.TERMINATE;
          break;
      }
    }
  }

  /**
   * Any failure to fetch the event properties disables eventing for good. There is no retry here,
   * unlike the subscribe step.
   */
  EventState doDiscover() {
    if (isInterrupted()) {
      return EventState.TERMINATE;
    }
    final GetEventPropertiesResponse res;
    try {
      res = context.getEventingService().invoker(GET_EVENT_PROPERTIES, GetEventPropertiesResponse.class).invoke();
    } catch (final Exception e) {
      LOG.warn("Unable to subscribe for events for device '{}', eventing disabled", context.getDriverContext().getHost());
      return EventState.TERMINATE;
    }

    final Map<TopicConfig, Topic> deviceTopics = new HashMap<>();
    // Walks every top-level topic element to collect the topics the device advertises, keyed by
    // their TopicConfig.
    res.getTopicSet().getAny().forEach(any -> recursivelyParseTopicNode(deviceTopics, (Node) any, Optional.empty()));

    final Set<TopicConfig.Type> found = new HashSet<>();
    // Keeps at most one device topic per topic type: the first known config, in the known-topic
    // map's iteration order, that the device also advertises.
    for (final var topicConfig : context.getKnownTopics().values()) {
      final var type = topicConfig.getType();
      if (!found.contains(type)) {
        final var topic = deviceTopics.get(topicConfig);
        if (topic != null) {
          topics.put(topicConfig.getQNameList(), topic);
          found.add(type);
          LOG.info("Found event topic {} for device {}", topicConfig.toCanonical(), context.getDriverContext().getHost());
        }
      }
    }

    if (topics.isEmpty()) {
      LOG.warn("Unable to parse events for device '{}', eventing disabled", context.getDriverContext().getHost());
      return EventState.TERMINATE;
    }

    // Joins the canonical topic strings with '|' into one ConcreteSet expression and collects the
    // namespace prefixes those strings use, which createTopicExpression declares on the filter
    // element.
    final Map<String, String> nsMap = new HashMap<>();
    final List<String> topicStrings = new ArrayList<>();
    for (final var topic : topics.values()) {
      final var topicConfig = topic.getTopicConfig();
      topicStrings.add(topicConfig.toCanonical());
      topicConfig.addCanonicalNamespaces(nsMap);
    }

    final FilterType filter = new FilterType();
    filter.getAny().add(createTopicExpression(NS_CONCRETE_SET, String.join("|", topicStrings), nsMap));
    subscribeRequest.setFilter(filter);
    return EventState.SUBSCRIBE;
  }

  EventState doSubscribe() {
    if (isInterrupted()) {
      return EventState.TERMINATE;
    }

    // Back-off before a retried subscribe, for example 15 s after the first failure. A thread
    // interrupt during the sleep stops the machine.
    if (subscribeRetryMsec > 0) {
      try {
        Thread.sleep(subscribeRetryMsec);
      } catch (final InterruptedException e) {
        return EventState.TERMINATE;
      }
    }

    final CreatePullPointSubscriptionResponse res;
    try {
      res =
          context.getEventingService().invoker(subscribeRequest, CreatePullPointSubscriptionResponse.class).invoke();
    } catch (final Soap12FaultException e) {
      LOG.warn("Unable to subscribe to events for device '{}' ({}), retrying", context.getDriverContext().getHost(), e.getFault()
          .toString());
      incrementSubscribeRetry();
      return EventState.SUBSCRIBE;
    } catch (final SoapUnauthorizedException e) {
      LOG.error("Improper credentials for device '{}', eventing disabled", context.getDriverContext().getHost());
      return EventState.TERMINATE;
    } catch (final Exception e) {
      LOG.warn("Unable to subscribe to events for device '{}' ({}), retrying", context.getDriverContext().getHost(),
          e.getMessage());
      incrementSubscribeRetry();
      return EventState.SUBSCRIBE;
    }

    subscriptionReference = res.getSubscriptionReference();
    // A response without an address is treated like a failed subscribe, so a pull never runs with
    // a null endpoint.
    final Optional<String> uri = Optional.ofNullable(subscriptionReference).map(ref -> ref.getAddress()).map(addr -> addr.getValue());
    if (!uri.isPresent()) {
      LOG.warn("Unable to get event subscription reference for device '{}', retrying", context.getDriverContext().getHost());
      incrementSubscribeRetry();
      clear();
      return EventState.SUBSCRIBE;
    }

    // Derives the subscription lifetime and may lower the pull timeout. Resetting the back-off
    // here means the next failure starts again at 15 s.
    setTimeouts(res.getCurrentTime(), res.getTerminationTime());
    subscribeRetryMsec = 0;
    return EventState.PULL;
  }

  EventState doPull() {
    // An interrupt while pulling still goes through UNSUBSCRIBE, so the device-side subscription
    // is released before termination.
    if (isInterrupted()) {
      return EventState.UNSUBSCRIBE;
    }

    // Filled during the call with a namespace context per unmarshalled object. parseTopic needs it
    // to resolve the prefixes in each topic expression.
    final Map<Object, NamespaceContext> nsMap = new HashMap<>();
    final PullMessagesResponse res;
    try {
      res = context
          .getEventingService()
          .invoker(pullMessagesParam, PullMessagesResponse.class)
          .withEndpointReference(subscriptionReference)
          .withTimeoutMillis(pullTimeoutMsec)
          .withNamespaceMap(nsMap)
          .withClass(Message.class)
          .invoke();
    } catch (final Soap12FaultException e) {
      // An absent fault detail is replaced with an empty one, so the loop below simply finds
      // nothing and the fault counts as a pull error.
      final Detail detail = Optional.ofNullable(e.getFault().getDetail()).orElse(new Detail());
      final List<Object> any = detail.getAny();
      for (final Object obj : any) {
        if (obj instanceof PullMessagesFaultResponse) {
          // A device-reported maximum timeout lower than the current one lowers the pull timeout
          // and forces a resubscribe. Otherwise the fault falls through to the error count.
          if (adjustTimeoutIfNecessary((PullMessagesFaultResponse) obj)) {
            return EventState.UNSUBSCRIBE;
          }
        } else if (obj instanceof ResourceUnknownFaultType) {
          LOG.warn("Unexpected subscription termination for device {}", context.getDriverContext().getHost());
          clear();
          return EventState.SUBSCRIBE;
        }
      }
      return incrementPullErrorCount(e.getFault().toString());
    } catch (final Throwable cause) {
      return incrementPullErrorCount(cause.getMessage());
    }

    final List<NotificationMessageHolderType> notifications = res.getNotificationMessage();
    if (notifications != null && !notifications.isEmpty()) {
      // Notifications whose topic path is not among the discovered topics are skipped silently.
      // The payload is cast to Message, the class requested from the invoker.
      notifications.forEach(msg -> {
        final Optional<Topic> topic = parseTopic(msg, nsMap);
        if (topic.isPresent()) {
          LOG.debug(
              "Got event topic \"{}\" from {}",
              LazyString.of(topic.get().getTopicConfig()::toCanonical),
              context.getDriverContext().getHost());
          handleEvent((Message) msg.getMessage().getAny(), topic.get());
        }
      });
    } else {
      LOG.debug("Pull messages call returned with empty messages for device '{}'", context.getDriverContext().getHost());
    }

    // Uses the device's clock pair from this response to decide whether the subscription needs
    // renewing before the next pull.
    return renewIfNecessary(res.getCurrentTime(), res.getTerminationTime());
  }

  EventState doRenew() {
    if (isInterrupted()) {
      return EventState.UNSUBSCRIBE;
    }

    final Renew renewRequest = new Renew();
    // Asks to extend the subscription by the same lifetime it was last given. If no duration can
    // be made, the request carries no termination time.
    final Optional<Duration> duration =
        DurationUtil.tryCreateNewDuration(subscriptionTimeoutMsec, TimeUnit.MILLISECONDS);
    if (duration.isPresent()) {
      renewRequest.setTerminationTime(duration.get().toString());
    }

    final RenewResponse res;
    try {
      res = context
          .getEventingService()
          .invoker(renewRequest, RenewResponse.class)
          .withEndpointReference(subscriptionReference)
          .withTimeoutMillis(1000)
          .invoke();
    } catch (final Exception e) {
      // A failed renew gives up on this subscription: it unsubscribes and, unless interrupted,
      // resubscribes.
      LOG.warn(
          "Unable to renew pull-point subscription for device '{}', reason: {}",
          context.getDriverContext().getHost(),
          e.getMessage());
      return EventState.UNSUBSCRIBE;
    }

    // The new lifetime comes from the renew response, so a device granting a shorter term also
    // shortens the pull timeout.
    setTimeouts(res.getCurrentTime(), res.getTerminationTime());
    return EventState.PULL;
  }

  EventState doUnsubscribe() {
    // Unsubscribe is best effort with a 1 s timeout. A failure is only logged, and the state is
    // cleared regardless.
    try {
      context
          .getEventingService()
          .noResponseInvoker(unsubscribeRequest)
          .withEndpointReference(subscriptionReference)
          .withTimeoutMillis(1000)
          .invoke();
    } catch (final Exception e) {
      LOG.info(
          "Unable to unsubcribe from events for device '{}', reason: {}", context.getDriverContext().getHost(), e.getMessage());
    }

    // Only an interrupt ends the machine here; otherwise every unsubscribe leads to a fresh
    // subscribe.
    if (isInterrupted()) {
      return EventState.TERMINATE;
    } else {
      clear();
      return EventState.SUBSCRIBE;
    }
  }

  /**
   * Builds the QName path from the topic-set root down to this element. A child that is a
   * tt:MessageDescription marks the current path as a leaf topic; any other element child is
   * descended into. QName equality ignores the prefix, so paths match on namespace and local name.
   */
  private void recursivelyParseTopicNode(final Map<TopicConfig, Topic> deviceTopics, Node node, Optional<List<QName>> path) {
    final String localName = node.getLocalName();
    if (node.getNodeType() == Node.ELEMENT_NODE && localName != null) {
      final String namespace = Optional.ofNullable(node.getNamespaceURI()).orElse("");
      final String prefix = Optional.ofNullable(node.getPrefix()).orElse("");
      final QName qname = new QName(namespace, localName, prefix);

      // Each element gets its own copy of the path, so sibling branches never see each other's
      // additions.
      final List<QName> mutablePath = new ArrayList<>();
      if (path.isPresent()) {
        mutablePath.addAll(path.get());
      }
      mutablePath.add(qname);

      final NodeList childNodes = node.getChildNodes();
      for (int i = 0; i < childNodes.getLength(); i++) {
        node = childNodes.item(i);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          final Optional<MessageDescription> msgDesc = getMessageDescription(node);
          if (msgDesc.isPresent()) {
            final Optional<Topic> topic = parseVariablesFromMessageDescription(msgDesc.get(), mutablePath);
            if (topic.isPresent()) {
              deviceTopics.put(topic.get().getTopicConfig(), topic.get());
            }
          } else {
            recursivelyParseTopicNode(deviceTopics, node, Optional.of(mutablePath));
          }
        }
      }
    }
  }

  private Optional<MessageDescription> getMessageDescription(final Node node) {
    // Only tt:MessageDescription elements are unmarshalled. A JAXB failure is logged and treated
    // as "not a description", which makes the caller recurse into that node instead.
    if (NS_TT.equals(node.getNamespaceURI()) && MessageDescription.class.getSimpleName().equals(node.getLocalName())) {
      try {
        return Optional.of(
            JAXB_CONTEXT
                .createUnmarshaller()
                .unmarshal(node, MessageDescription.class)
                .getValue());
      } catch (final JAXBException e) {
        LOG.warn("Can't unmarshal MessageDescription", e);
      }
    }
    return Optional.empty();
  }

  private Optional<Topic> parseVariablesFromMessageDescription(final MessageDescription msgDesc, final List<QName> path) {
    // The path must equal a known topic's QName list exactly. An unknown path yields no topic even
    // when the description is valid.
    final TopicConfig topicConfig = context.getKnownTopics().get(path);
    if (topicConfig != null) {
      final Optional<String> sourceName = getSimpleItemDescName(msgDesc.getSource());
      final Optional<String> dataName = getSimpleItemDescName(msgDesc.getData());

      // Both the first Source and the first Data SimpleItemDescription must have a name, and the
      // source name must be an allowed one. The source name is stored on the topic.
      if (sourceName.isPresent() && dataName.isPresent() && isConfiguredSourceName(topicConfig, sourceName.get())) {
        return Optional.of(new Topic(topicConfig, sourceName.get()));
      }
    }
    return Optional.empty();
  }

  private boolean isConfiguredSourceName(final TopicConfig topicConfig, final String valueOfNameAttribute) {
    // An empty source-name set means any source name is accepted.
    return topicConfig.getSourceNames().isEmpty() || topicConfig.getSourceNames().get().contains(valueOfNameAttribute);
  }

  /**
   * Back-off sequence in milliseconds: 15 000, 30 000, 60 000 and so on up to 960 000. Doubling
   * that would reach 1 920 000, which is at or above the 1 000 000 cap, so the delay stays at 960
   * 000.
   */
  private void incrementSubscribeRetry() {
    if (subscribeRetryMsec > 0) {
      final int newRetry = subscribeRetryMsec * 2;
      if (newRetry < 1_000_000) {
        subscribeRetryMsec = newRetry;
      }
    } else {
      subscribeRetryMsec = 15_000;
    }
  }

  private TopicExpressionType createTopicExpression(final String dialect, final String expression, final Map<String, String> nsMap) {
    final TopicExpressionType expr = new TopicExpressionType();
    expr.setDialect(dialect);
    expr.getContent().add(expression);
    final Map<QName, String> attrs = expr.getOtherAttributes();
    // Declares each prefix used in the expression as an xmlns attribute on the TopicExpression
    // element, for example prefix tns1 becomes attribute xmlns:tns1.
    nsMap.forEach((key, value) -> attrs.put(new QName("xmlns:" + key), value));
    return expr;
  }

  /**
   * Milliseconds from now until then, never negative. If either time is missing the result is 0.
   */
  private long timeDiffMsec(final XMLGregorianCalendar now, final XMLGregorianCalendar then) {
    long ret = 0;
    if (now != null && then != null) {
      ret = Math.max(0, then.toGregorianCalendar().getTimeInMillis() - now.toGregorianCalendar().getTimeInMillis());
    }
    return ret;
  }

  private void setTimeouts(final XMLGregorianCalendar now, final XMLGregorianCalendar then) {
    subscriptionTimeoutMsec = timeDiffMsec(now, then);
    setPullTimeout(subscriptionTimeoutMsec);
  }

  /**
   * A non-positive or oversized value becomes 75 000, and the timeout is only ever lowered. For
   * example, a 60 000 ms subscription gives a 60 000 ms pull timeout and a 48 000 ms server-side
   * timeout, while a later value of 0 leaves both unchanged.
   */
  void setPullTimeout(long msec) {
    if (msec <= 0 || msec > MAX_PULL_TIMEOUT_MSEC) {
      msec = MAX_PULL_TIMEOUT_MSEC;
    }
    if ((int) msec < pullTimeoutMsec) {
      pullTimeoutMsec = (int) msec;
      setPullMessagesRequestTimeout();
    }
  }

  private void setPullMessagesRequestTimeout() {
    try {
      // The device is asked to answer after 4/5 of the HTTP timeout, so a pull with no events
      // returns before the client call times out.
      pullMessagesParam.setTimeout(DurationUtil.newDuration(4 * pullTimeoutMsec / 5, TimeUnit.MILLISECONDS));
    } catch (final DatatypeConfigurationException e) {
      // Won't happen, would have to be a negative duration. 4/5ths of
      // a positive duration is never negative.
    }
  }

  private boolean adjustTimeoutIfNecessary(final PullMessagesFaultResponse fault) {
    final Duration duration = fault.getMaxTimeout();
    if (duration != null) {
      final int oldTimeout = pullTimeoutMsec;
      // Only hours, minutes and seconds are read. For example, PT30S gives 30 000 ms, and the
      // method reports a change only if that is lower than the current timeout.
      setPullTimeout(((duration.getHours() * 60 + duration.getMinutes()) * 60 + duration.getSeconds()) * 1000);
      if (pullTimeoutMsec != oldTimeout) {
        LOG.info(
            "Camera {} adjusting event timeout from {} msec to {} msec", context.getDriverContext().getHost(), oldTimeout, pullTimeoutMsec);
        return true;
      }
    }
    return false;
  }

  private Optional<Topic> parseTopic(final NotificationMessageHolderType msg, final Map<Object, NamespaceContext> nsMap) {
    final TopicExpressionType expr = msg.getTopic();
    if (expr != null && !expr.getContent().isEmpty()) {
      // The topic text is resolved against the namespace context recorded for this expression
      // object, then looked up as a QName path among the discovered topics.
      final List<QName> topicPath = TopicConfig.parseTopicPath(expr.getContent().get(0).toString(), nsMap.get(expr));
      return Optional.ofNullable(topics.get(topicPath));
    }
    return Optional.empty();
  }

  @SuppressWarnings("unchecked")
  private void handleEvent(final Message msg, final Topic topic) {
    // The status is the first Data SimpleItem value. Messages without one are logged and dropped
    // for every topic type, including the types that ignore the status.
    final Optional<String> status = getSimpleItemValue(msg.getData());
    if (status.isPresent()) {
      // The device's UTC timestamp is shifted by the eventing service's device time offset, in
      // seconds.
      final DateTime eventTime =
          new DateTime(msg.getUtcTime().toGregorianCalendar().getTimeInMillis(), DateTimeZone.UTC).plusSeconds(context.getEventingService().getDeviceTimeOffset()
              .get());
      final Optional<String> source = getSimpleItemValue(msg.getSource());
      final var topicConfig = topic.getTopicConfig();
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
        case ANALYTIC_ABANDONED_OBJECT:
        case ANALYTIC_ADAPTIVE_MOTION:
        case ANALYTIC_DIRECTIONAL_MOTION:
        case ANALYTIC_LOITERING:
        case ANALYTIC_MOTION:
        case ANALYTIC_OBJECT_COUNT:
        case ANALYTIC_OBJECT_REMOVAL:
        case ANALYTIC_SABOTAGE:
        case ANALYTIC_STOPPED_VEHICLE:
        case ANALYTIC_TOO_DARK:
          handleAnalyticEvent(source, status.get(), eventTime, topicConfig);
          break;
        // These types are signalled by the event itself, so the status is ignored and the event is
        // always reported as active.
        case ANALYTIC_INTRUSION_STARTED:
        case ANALYTIC_TRIPWIRE:
        case ANALYTIC_SABOTAGE_ACTIVE:
          handleAnalyticEvent(source, TRUE, eventTime, topicConfig);
          break;
        // The end of an intrusion is reported as inactive whatever status value it carries.
        case ANALYTIC_INTRUSION_ENDED:
          handleAnalyticEvent(source, FALSE, eventTime, topicConfig);
          break;
        case ANALYTIC_OBJECT_IN_ZONE:
          handleObjectInZoneEvent(source, eventTime, msg);
          break;
        case RECORDING_JOB_STATE:
          handleLocalRecordingJobStateEvent(status.get(), eventTime, msg);
          break;
        default:
          break;
      }
    } else {
      LOG.warn(
          "Event received on {} ({}) without a tt:Data (status) value",
          context.getDriverContext().getHost(),
          topic.getTopicConfig().toCanonical());
    }
  }

  private EventState incrementPullErrorCount(final String msg) {
    // The fifth failure counted since the last reset triggers unsubscribe and resubscribe; earlier
    // failures simply pull again.
    if (++pullErrorCount > MAX_PULL_ERROR_COUNT) {
      LOG.warn("Unable to pull events for device '{}' ({}), resubscribing", context.getDriverContext().getHost(), msg);
      pullErrorCount = 0;
      return EventState.UNSUBSCRIBE;
    } else {
      LOG.warn("Unable to pull events for device '{}' ({}), retrying", context.getDriverContext().getHost(), msg);
      return EventState.PULL;
    }
  }

  private EventState renewIfNecessary(final XMLGregorianCalendar now, final XMLGregorianCalendar then) {
    // Renews once the time left is at most one fifth of the lifetime. For example, with a 60 000
    // ms lifetime and 10 000 ms left, 10 000 is not above 12 000, so the next state is RENEW. With
    // missing times the difference is 0, so every pull leads to a renew.
    return (timeDiffMsec(now, then) > subscriptionTimeoutMsec / 5) ? EventState.PULL : EventState.RENEW;
  }

  /**
   * Reads only the first SimpleItem; any further items in the list are ignored.
   */
  private Optional<String> getSimpleItemValue(final ItemList itemList) {
    if (itemList != null) {
      final List<ItemList.SimpleItem> simpleItemList = itemList.getSimpleItem();
      if (simpleItemList != null && !simpleItemList.isEmpty()) {
        return Optional.of(simpleItemList.get(0).getValue());
      }
    }
    return Optional.empty();
  }

  private Optional<String> getSimpleItemDescName(final ItemListDescription item) {
    if (item != null) {
      final List<ItemListDescription.SimpleItemDescription> descriptionList = item.getSimpleItemDescription();
      if (descriptionList != null && !descriptionList.isEmpty()) {
        return Optional.of(descriptionList.get(0).getName());
      }
    }
    return Optional.empty();
  }

  private void handleDigitalInputEvent(final Optional<String> source, final String status, final DateTime eventTime) {
    // A source token of "-1" suppresses the alarm event entirely.
    if (source.orElse("").equals("-1")) {
      return;
    }
    // The alarm relay client, if present, records the new state and supplies the alarm ID. Without
    // it, the raw source token is used, or "unknown" if there is none.
    sendEvent(AlarmEvent.builder()
        .eventTime(eventTime)
        .active(isTrue(status))
        .deviceId(context.getDeviceId())
        .sourceId(context.getDeviceId())
        .alarmId(context
            .getAlarmRelayClient()
            .map(c -> c.updateAlarmAndReturnId(source, isTrue(status)))
            .orElse(source.orElse("unknown")))
        .alarmIndex(0)
        .build());
  }

  private void handleRelayOutputEvent(final Optional<String> source, final String status, final DateTime eventTime) {
    // Relay changes only update the alarm relay client and log the change; no event is sent to the
    // receiver.
    context
        .getAlarmRelayClient()
        .map(c -> c.updateRelayAndReturnId(source, isTrue(status)))
        .ifPresent(s -> LOG.info("Relay {} state changed to {}", s, status));
  }

  private void handleMotionEvent(final Optional<String> source, final String status, final DateTime eventTime, final TopicConfig topicConfig) {
    final String sourceId;
    // How the camera is found depends on what the topic's source carries. Window tokens always map
    // to the first camera in the list.
    if (topicConfig.getSourceType() == TopicConfig.SourceType.VIDEO_SOURCE_TOKEN) {
      sourceId = getCameraDeviceIdFromVideoSourceToken(source);
      if (sourceId == null) {
        LOG.warn(
            "Could not resolve video source token {} to a CameraDevice, device ID {}, ignoring motion event",
            source.orElse("<null>"),
            context.getDeviceId());
        return;
      }
    } else if (topicConfig.getSourceType() == TopicConfig.SourceType.VIDEO_ANALYTICS_CONFIGURATION_TOKEN) {
      sourceId = getCameraDeviceIdFromVideoAnalyticsConfigurationToken(source);
      if (sourceId == null) {
        LOG.warn(
            "Could not resolve video analytics token {} to a CameraDevice, device ID {}, ignoring motion event",
            source,
            context.getDeviceId());
        return;
      }
    } else if (topicConfig.getSourceType() == TopicConfig.SourceType.WINDOW_TOKEN) {
      sourceId = context.getCameras().get(0).getId();
    } else {
      LOG.warn("Invalid source type for motion event, topic config {}, ignoring event", topicConfig);
      return;
    }

    sendEvent(MotionEvent.builder()
        .eventTime(eventTime)
        .deviceId(context.getDeviceId())
        .sourceId(sourceId)
        .active(isTrue(status))
        .build());
  }

  private void handleAnalyticEvent(final Optional<String> source, final String status, final DateTime eventTime, final TopicConfig topicConfig) {
    final String sourceId;
    // Topics whose source is not a video source token are resolved through the analytics token,
    // which falls back to the only camera when there is just one.
    if (topicConfig.getSourceType() == TopicConfig.SourceType.VIDEO_SOURCE_TOKEN) {
      sourceId = getCameraDeviceIdFromVideoSourceToken(source);
    } else {
      sourceId = getCameraDeviceIdFromVideoAnalyticsConfigurationToken(source);
    }

    if (sourceId == null) {
      LOG.warn("Could not resolve token {} to a CameraDevice, device ID {}, ignoring analytic event", source, context.getDeviceId());
      return;
    }

    // Every analytic topic type dispatched here is expected to carry an analytic type.
    final AnalyticEvent.Type analyticType = topicConfig.getType().getAnalyticType().get();
    sendEvent(AnalyticEvent.builder()
        .eventTime(eventTime)
        .analyticType(analyticType)
        .deviceId(context.getDeviceId())
        .sourceId(sourceId)
        .active(isTrue(status))
        .build());
  }

  private boolean isTrue(final String value) {
    // Accepts "true" or "active" in any case, or "1". Any other value, including "false" and "0",
    // counts as inactive.
    return TRUE.equalsIgnoreCase(value) || "1".equals(value) || "active".equalsIgnoreCase(value);
  }

  private String getCameraDeviceIdFromVideoSourceToken(final Optional<String> token) {
    if (token.isPresent()) {
      for (final CameraDevice camera : context.getCameras()) {
        // Every camera in the context is cast to OnvifCameraDevice.
        final OnvifCameraDevice src = (OnvifCameraDevice) camera;
        if (src.getSourceToken().equals(token)) {
          return src.getId();
        }
      }
    }
    return null;
  }

  private String getCameraDeviceIdFromVideoAnalyticsConfigurationToken(final Optional<String> token) {
    if (token.isPresent()) {
      for (final CameraDevice camera : context.getCameras()) {
        final OnvifCameraDevice src = (OnvifCameraDevice) camera;
        if (src.matchesAnalyticsToken(token.get())) {
          return src.getId();
        }
      }
    }
    // With no match, a device that has exactly one camera attributes the event to that camera,
    // even when no token was given.
    return context.getCameras().size() == 1 ? context.getCameras().get(0).getId() : null;
  }

  /**
   * Override the event severity based on the ONVIF severity.
   * @param analyticEvent the builder for an ONVIF object in zone analytic event
   * @param objectInZoneEvent the deserialized onvif ObjectInZone event
   */
  private void overrideSeverityIfNeeded(AnalyticEvent.Builder analyticEvent, ObjectInZoneEvent objectInZoneEvent) {
    // Severity is copied only when the zone is occupied and the value lies between 1 and 10;
    // otherwise the builder keeps its default.
    if (objectInZoneEvent.getIsZoneOccupied() && isValidSeverityValue(objectInZoneEvent.getSeverity())) {
      analyticEvent.severity(objectInZoneEvent.getSeverity());
    }
  }

  private boolean isValidSeverityValue(int severity) {
    return severity >= 1 && severity <= 10;
  }

  private void handleLocalRecordingJobStateEvent(final String status, final DateTime eventTime, Message msg) {
    // Initialized messages are skipped, so only state changes and deletions produce events.
    if (msg.getPropertyOperation() != PropertyOperation.INITIALIZED) {
      RecordingJobStateEnum jobState;
      try {
        // The status must spell an enum constant name exactly. An unknown name drops the event
        // after a warning.
        jobState = RecordingJobStateEnum.valueOf(status);
        if (jobState.equals(RecordingJobStateEnum.Error)) {
          final Optional<String> errorMsg = getRecordingJobStateInformation(msg).flatMap(si -> getErrorMsg(si));
          if (errorMsg.isPresent()) {
            LOG.info("RecordingJobStateInformation error message is {}", errorMsg.get());
            // An Error state whose first track error is exactly this text is reported as
            // Missing_Sd; any other error text keeps Error.
            jobState = errorMsg.get().equals("No SD card was detected.") ? RecordingJobStateEnum.Missing_Sd : jobState;
          }
        }
      } catch (final IllegalArgumentException ex) {
        LOG.warn("Could not parse job state {}", status);
        return;
      }

      sendEvent(RecordingJobStateEvent
          .builder()
          .eventTime(eventTime)
          .deviceId(context.getDeviceId())
          .sourceId(context.getDeviceId())
          .state(jobState)
          .build());
    }
  }

  private Optional<String> getErrorMsg(RecordingJobStateInformation s) {
    if (s.getSources() != null && !s.getSources().isEmpty()) {
      // Only the first source and its first track are checked for an error message.
      final RecordingJobStateTracks tracks = s.getSources().get(0).getTracks();
      if (tracks != null && tracks.getTrack() != null && !tracks.getTrack().isEmpty()) {
        return Optional.ofNullable(tracks.getTrack().get(0).getError());
      }
    }
    return Optional.empty();
  }

  private Optional<RecordingJobStateInformation> getRecordingJobStateInformation(Message msg) {
    // Unmarshals the first Data ElementItem when it is a DOM node. JAXB failures yield empty
    // without logging.
    if (msg.getData() != null && msg.getData().getElementItem() != null &&
        !msg.getData().getElementItem().isEmpty() && msg.getData().getElementItem().get(0).getAny() instanceof Node) {
      try {
        Node node = (Node) msg.getData().getElementItem().get(0).getAny();
        Unmarshaller unmarshaller = JAXB_CONTEXT.createUnmarshaller();
        return Optional.of(unmarshaller.unmarshal(node, RecordingJobStateInformation.class).getValue());
      } catch (JAXBException e) {
        return Optional.empty();
      }
    }
    return Optional.empty();
  }

  private Optional<ObjectInZoneEvent> getObjectInZoneEvent(Message msg) {
    // Same extraction as for recording job state, but this one logs an unmarshal failure before
    // returning empty.
    if (msg.getData() != null && msg.getData().getElementItem() != null &&
        !msg.getData().getElementItem().isEmpty() && msg.getData().getElementItem().get(0).getAny() instanceof Node) {
      try {
        Node node = (Node) msg.getData().getElementItem().get(0).getAny();
        Unmarshaller unmarshaller = JAXB_CONTEXT.createUnmarshaller();
        return Optional.of(unmarshaller.unmarshal(node, ObjectInZoneEvent.class).getValue());
      } catch (JAXBException e) {
        LOG.warn("Failed to unmarshal ObjectInZone event", e);
        return Optional.empty();
      }
    }
    return Optional.empty();
  }

  private void sendEvent(final Event event) {
    LOG.debug("Received event '{}' from device '{}'", event, context.getDriverContext().getHost());
    final Optional<EventReceiver> receiver = context.getEventReceiver();
    // Without a receiver, the event is discarded and only logged at debug level.
    if (receiver.isPresent()) {
      receiver.get().newEvent(event);
    } else {
      LOG.debug(
          "Unable to send event for device '{}', Storage event receiver not available", context.getDriverContext().getHost());
    }
  }

  private void handleObjectInZoneEvent(Optional<String> source, DateTime eventTime, Message msg) {

    // Resolved through the analytics configuration token with the single-camera fallback. Unlike
    // handleAnalyticEvent, no null check follows here.
    String dataSourceId = getCameraDeviceIdFromVideoAnalyticsConfigurationToken(source);

    Optional<ObjectInZoneEvent> cameraEvent = getObjectInZoneEvent(msg);

    if (cameraEvent.isPresent()) {
      ObjectInZoneEvent objectInZoneEvent = cameraEvent.get();

      // The object type's string form must match a constant name exactly. Otherwise the event is
      // dropped.
      DetectionZoneTypeEnum detectionZoneType;
      try {
        detectionZoneType = DetectionZoneTypeEnum.valueOf(objectInZoneEvent.getObjectType().toString());
      } catch (final IllegalArgumentException ex) {
        LOG.warn("Could not parse object type {}", objectInZoneEvent.getObjectType());
        return;
      }
      AnalyticEvent.Builder analyticEvent = AnalyticEvent.builder()
          .eventTime(eventTime)
          .sourceId(dataSourceId)
          .deviceId(context.getDeviceId())
          .detectionZoneName(objectInZoneEvent.getFriendlyName())
          .detectionZoneId(objectInZoneEvent.getId())
          .detectionZoneType(detectionZoneType)
          .active(objectInZoneEvent.getIsZoneOccupied())
          .analyticType(AnalyticEvent.Type.OBJECT_IN_ZONE);
      overrideSeverityIfNeeded(analyticEvent, objectInZoneEvent);

      sendEvent(analyticEvent.build());
    }
  }

  /**
   * Returns the internal map itself, not a copy.
   */
  Map<List<QName>, Topic> getTopics() {
    return topics;
  }

}
