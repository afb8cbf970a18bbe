// Stand-in for a camera's ONVIF event service (part of the camera stand-in, see CameraStandIn):
// the topics of its digital inputs, relays and motion alarm, and pull-point subscriptions that
// return the events those raise, each subscription with its own queue and termination time.

package com.meldavik.stubs.camera;

import com.meldavik.stubs.camera.SoapStandIn.Empty;
import com.meldavik.stubs.camera.SoapStandIn.Extra;
import com.meldavik.stubs.camera.SoapStandIn.Jx;
import com.meldavik.stubs.camera.SoapStandIn.SoapFault;

import java.time.Instant;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.Renew;
import org.oasis_open.docs.wsn.b_2.RenewResponse;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.oasis_open.docs.wsn.b_2.Unsubscribe;
import org.oasis_open.docs.wsn.t_1.TopicSetType;
import org.oasis_open.docs.wsrf.r_2.ResourceUnknownFaultType;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscription;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscriptionResponse;
import org.onvif.ver10.events.wsdl.GetEventProperties;
import org.onvif.ver10.events.wsdl.GetEventPropertiesResponse;
import org.onvif.ver10.events.wsdl.PullMessages;
import org.onvif.ver10.events.wsdl.PullMessagesResponse;
import org.onvif.ver10.schema.ItemList;
import org.onvif.ver10.schema.Message;
import org.onvif.ver10.schema.PropertyOperation;
import org.w3._2005._08.addressing.AttributedURIType;
import org.w3._2005._08.addressing.EndpointReferenceType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class OnvifEvents {
    private static final String CONCRETE_SET = "http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet";
    private static final String WSTOP_NS = "http://docs.oasis-open.org/wsn/t-1";
    private static final long DEFAULT_TERMINATION_MILLIS = 60_000;
    /** Topic, source item name, data item name. */
    private static final String[][] TOPICS = {
        {"Device/Trigger/DigitalInput", "InputToken", "LogicalState"},
        {"Device/Trigger/Relay", "RelayToken", "LogicalState"},
        {"VideoSource/MotionAlarm", "Source", "State"},
    };

    private final CameraStandIn camera;
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final Random random = new Random();

    OnvifEvents(CameraStandIn camera) {
        this.camera = camera;
    }

    private static final class Subscription {
        final String id;
        final String filter;
        volatile Instant termination;
        final LinkedBlockingDeque<NotificationMessageHolderType> queue = new LinkedBlockingDeque<>(1000);

        Subscription(String id, String filter, Instant termination) {
            this.id = id;
            this.filter = filter;
            this.termination = termination;
        }

        boolean wants(String topic) {
            return filter == null || filter.isBlank() || List.of(filter.split("\\|")).stream()
                    .map(String::trim).anyMatch(f -> f.equals("tns1:" + topic) || f.equals("tns1:" + topic + "//."));
        }
    }

    void register(SoapStandIn soap) {
        soap.on(GetEventProperties.class, r -> properties());
        soap.on(CreatePullPointSubscription.class, this::subscribe);
        soap.on(PullMessages.class, this::pull);
        soap.on(Renew.class, r -> {
            Subscription s = subscription();
            s.termination = camera.now().plusMillis(millis(Jx.get(r, "terminationTime")));
            return Jx.make(RenewResponse.class, "currentTime", xml(camera.now()), "terminationTime", xml(s.termination));
        });
        soap.on(Unsubscribe.class, r -> {
            subscriptions.remove(subscription().id);
            return new Empty("UnsubscribeResponse");
        });
    }

    /** Queues an event for every subscription that asked for its topic. */
    void raise(String topic, String sourceName, String source, String dataName, String value, boolean initial) {
        expire();
        for (Subscription s : subscriptions.values()) {
            if (s.wants(topic)) {
                s.queue.offer(message(topic, sourceName, source, dataName, value,
                        initial ? PropertyOperation.INITIALIZED : PropertyOperation.CHANGED));
            }
        }
    }

    private void expire() {
        Instant now = camera.now();
        subscriptions.values().removeIf(s -> s.termination.isBefore(now));
    }

    private Subscription subscription() {
        expire();
        String path = camera.soap().path.get();
        Subscription s = subscriptions.get(path.substring(path.lastIndexOf('/') + 1));
        if (s == null) {
            SoapFault f = new SoapFault("Receiver", "No such subscription", "ResourceUnknownFault");
            f.detail = Jx.make(ResourceUnknownFaultType.class, "timestamp", xml(camera.now()));
            throw f;
        }
        return s;
    }

    private Object properties() {
        try {
            Document doc = SoapStandIn.builder().newDocument();
            TopicSetType set = new TopicSetType();
            Map<String, Element> roots = new java.util.LinkedHashMap<>();
            for (String[] t : TOPICS) {
                String[] parts = t[0].split("/");
                Element parent = roots.computeIfAbsent(parts[0], p -> {
                    Element e = doc.createElementNS(SoapStandIn.TNS1_NS, "tns1:" + p);
                    e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:tns1", SoapStandIn.TNS1_NS);
                    return e;
                });
                for (int i = 1; i < parts.length; i++) {
                    Element child = null;
                    for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (parts[i].equals(n.getLocalName())) {
                            child = (Element) n;
                        }
                    }
                    if (child == null) {
                        child = doc.createElementNS(null, parts[i]);
                        parent.appendChild(child);
                    }
                    parent = child;
                }
                parent.setAttributeNS(WSTOP_NS, "wstop:topic", "true");
                Element desc = doc.createElementNS(SoapStandIn.TT_NS, "tt:MessageDescription");
                desc.setAttribute("IsProperty", "true");
                desc.appendChild(item(doc, "tt:Source", t[1], "tt:ReferenceToken"));
                desc.appendChild(item(doc, "tt:Data", t[2], "xs:boolean"));
                parent.appendChild(desc);
            }
            set.getAny().addAll(roots.values());
            return Jx.make(GetEventPropertiesResponse.class, "topicSet", set);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element item(Document doc, String name, String itemName, String type) {
        Element e = doc.createElementNS(SoapStandIn.TT_NS, name);
        Element d = doc.createElementNS(SoapStandIn.TT_NS, "tt:SimpleItemDescription");
        d.setAttribute("Name", itemName);
        d.setAttribute("Type", type);
        e.appendChild(d);
        return e;
    }

    private Object subscribe(CreatePullPointSubscription r) {
        expire();
        StringBuilder filter = new StringBuilder();
        FilterType f = (FilterType) Jx.get(r, "filter");
        if (f != null) {
            for (Object any : f.getAny()) {
                Object value = any instanceof JAXBElement ? ((JAXBElement<?>) any).getValue() : any;
                if (value instanceof TopicExpressionType) {
                    ((TopicExpressionType) value).getContent().forEach(c -> filter.append(c));
                } else if (value instanceof Element && "TopicExpression".equals(((Element) value).getLocalName())) {
                    filter.append(((Element) value).getTextContent());
                }
            }
        }
        String id = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        Subscription s = new Subscription(id, filter.toString(), camera.now().plusMillis(DEFAULT_TERMINATION_MILLIS));
        subscriptions.put(id, s);
        // a new subscription first gets the present state of every property
        camera.device().inputs.forEach((t, v) -> initial(s, TOPICS[0], t, String.valueOf(v)));
        camera.device().relays.forEach((t, v) -> initial(s, TOPICS[1], t, v ? "active" : "inactive"));
        EndpointReferenceType ref = Jx.make(EndpointReferenceType.class, "address",
                Jx.make(AttributedURIType.class, "value", camera.httpUri("/onvif/subscription/" + id)));
        return Jx.make(CreatePullPointSubscriptionResponse.class, "subscriptionReference", ref, "currentTime",
                xml(camera.now()), "terminationTime", xml(s.termination));
    }

    private void initial(Subscription s, String[] topic, String token, String value) {
        if (s.wants(topic[0])) {
            s.queue.offer(message(topic[0], topic[1], token, topic[2], value, PropertyOperation.INITIALIZED));
        }
    }

    private Object pull(PullMessages r) {
        Subscription s = subscription();
        // a PullMessages keeps the subscription alive: its termination time is counted again
        // from now (ONVIF Core, real-time pull-point notification interface)
        s.termination = camera.now().plusMillis(DEFAULT_TERMINATION_MILLIS);
        long wait = Math.min(millis(Jx.get(r, "timeout")), Math.max(0, s.termination.toEpochMilli() - camera.now().toEpochMilli()));
        int limit = Math.max(1, (Integer) Jx.get(r, "messageLimit"));
        PullMessagesResponse resp = new PullMessagesResponse();
        List<NotificationMessageHolderType> out = Jx.list(resp, "notificationMessage");
        try {
            NotificationMessageHolderType first = s.queue.poll(wait, TimeUnit.MILLISECONDS);
            if (first != null) {
                out.add(first);
                s.queue.drainTo(out, limit - 1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Jx.set(resp, "currentTime", xml(camera.now()));
        Jx.set(resp, "terminationTime", xml(s.termination));
        return new Extra(resp, Message.class);
    }

    private NotificationMessageHolderType message(String topic, String sourceName, String source, String dataName,
            String value, PropertyOperation op) {
        TopicExpressionType expr = new TopicExpressionType();
        expr.setDialect(CONCRETE_SET);
        expr.getContent().add("tns1:" + topic);
        ItemList sourceItems = new ItemList();
        sourceItems.getSimpleItem().add(simple(sourceName, source));
        ItemList data = new ItemList();
        data.getSimpleItem().add(simple(dataName, value));
        Message m = Jx.make(Message.class, "source", sourceItems, "data", data, "utcTime", xml(camera.now()),
                "propertyOperation", op);
        return Jx.make(NotificationMessageHolderType.class, "topic", expr, "message",
                Jx.make(NotificationMessageHolderType.Message.class, "any", m));
    }

    private static ItemList.SimpleItem simple(String name, String value) {
        ItemList.SimpleItem i = new ItemList.SimpleItem();
        i.setName(name);
        i.setValue(value);
        return i;
    }

    /** A duration, relative (PT60S) or as the end time; none gives the default. */
    private long millis(Object value) {
        if (value instanceof javax.xml.datatype.Duration) {
            return ((javax.xml.datatype.Duration) value).getTimeInMillis(new java.util.Date());
        }
        if (value instanceof String && !((String) value).isBlank()) {
            String s = ((String) value).trim();
            if (s.startsWith("P") || s.startsWith("-P")) {
                try {
                    return DatatypeFactory.newInstance().newDuration(s).getTimeInMillis(new java.util.Date());
                } catch (javax.xml.datatype.DatatypeConfigurationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return Instant.parse(s).toEpochMilli() - camera.now().toEpochMilli();
        }
        return DEFAULT_TERMINATION_MILLIS;
    }

    static XMLGregorianCalendar xml(Instant t) {
        GregorianCalendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(t.toEpochMilli());
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
        } catch (javax.xml.datatype.DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
