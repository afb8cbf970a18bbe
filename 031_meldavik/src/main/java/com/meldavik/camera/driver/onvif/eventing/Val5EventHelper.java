/*
 * Static helpers that classify analytic event types and read values out of ONVIF event messages.
 * Two fixed type sets answer the membership queries. The message readers share one private lookup
 * that finds a named SimpleItem in the message's Source or Data item list, and they yield empty,
 * false or an empty list when the message or list is null. Object classes come from the
 * ObjectClass SimpleItem when it is non-empty; otherwise a shared compiled XPath is run over each
 * DOM element item in Data.
 */
package com.meldavik.camera.driver.onvif.eventing;

import static com.meldavik.camera.driver.api.event.AnalyticEvent.Type.*;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.event.AnalyticEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.onvif.ver10.schema.ItemList;
import org.onvif.ver10.schema.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Val5EventHelper {

    private static final Logger LOG = LoggerFactory.getLogger(Val5EventHelper.class);

    /**
     * Backs isVal5Event. A HashSet lookup, so the order of entries carries no meaning; a type not
     * listed, including null, gives false.
     */
    private static final Set<AnalyticEvent.Type> VAL5_EVENT_SET = Sets.newHashSet(
            OBJECT_CROSSES,
            OBJECT_ENTERS,
            OBJECT_LEAVES,
            OBJECT_LOITERING,
            OBJECT_NOT_PRESENT,
            OBJECT_PRESENT,
            OBJECT_PRESENT_REPEATED,
            OBJECT_STOPS,
            PROHIBITED_DIRECTION,
            CHANGE_IN_TEMPERATURE,
            SUDDEN_CHANGE_IN_TEMPERATURE,
            CROWD_SIZE_THRESHOLD,
            CROWD_SIZE_ANOMALY,
            CROWD_GROWTH_ANOMALY,
            ABANDONED_OBJECT,
            OBJECT_REMOVAL
    );

    /**
     * Backs doesEventRequireConfirmation. All three types are also in the set above.
     */
    private static final Set<AnalyticEvent.Type> EVENTS_WITH_CONFIRMATION_SET = Sets.newHashSet(
            OBJECT_LOITERING,
            OBJECT_NOT_PRESENT,
            OBJECT_STOPS
    );

    /**
     * XPath objects are not thread-safe, so evaluations of this shared compiled expression are
     * synchronized on it.
     */
    private static final XPath XPATH = XPathFactory.newInstance().newXPath();
    private static final XPathExpression OBJECT_CLASS_XPATH;

    static {
        try {
            // The expression is compiled once at class load. The leading // searches from the root
            // of the document holding the context node, not only below that node.
            OBJECT_CLASS_XPATH = XPATH.compile("//ClassifiedObject/ObjectClass");
        } catch (XPathExpressionException xpex) {
            // Thrown from a static initializer, this fails class initialization, so no method here
            // can be used after it.
            throw new RuntimeException(xpex);
        }
    }

    public static boolean isVal5Event(AnalyticEvent.Type eventType) {
        return VAL5_EVENT_SET.contains(eventType);
    }

    public static boolean doesEventRequireConfirmation(AnalyticEvent.Type eventType) {
        return EVENTS_WITH_CONFIRMATION_SET.contains(eventType);
    }

    /**
     * Get the Rule name of an analytic event
     * @param message ONVIF Message
     * @return Rule name
     */
    public static Optional<String> getRuleName(Message message) {
        Optional<String> ruleName = Optional.empty();

        if (message != null) {
            // Rule and the configuration token are read from the message Source, while Confirmed
            // and ObjectClass are read from Data.
            ruleName = getSimpleItemValue(message.getSource(), "Rule");
        }

        return ruleName;
    }

    /**
     * Get the VideoAnalyticsConfigurationToken from an analytic event
     * @param message ONVIF message
     * @return Optional<String> if present the configuration token is returned
     */
    public static Optional<String> getVideoAnalyticsConfigurationToken(Message message) {
        Optional<String> videoAnalyticsConfigToken = Optional.empty();

        if (message != null) {
            videoAnalyticsConfigToken = getSimpleItemValue(message.getSource(), "VideoAnalyticsConfigurationToken");
        }

        return videoAnalyticsConfigToken;
    }

    /**
     * Get whether or not the event has been confirmed
     * @param message ONVIF message
     * @return true if the event is confirmed, otherwise it is false
     */
    public static boolean isEventConfirmed(Message message) {
        boolean confirmed = false;

        if (message != null) {
            // A missing item becomes null, which never equals "1". Only the exact string "1"
            // confirms; "true" or "01" gives false.
            String confirmedStr = getSimpleItemValue(message.getData(), "Confirmed").orElse(null);

            confirmed = Objects.equals(confirmedStr, "1");
        }

        return confirmed;
    }

    /**
     * Returns the value of the first SimpleItem whose name matches exactly and case-sensitively.
     * Later items with the same name are ignored.
     */
    private static Optional<String> getSimpleItemValue(ItemList itemList, String itemName) {
        Optional<String> itemValue = Optional.empty();

        if (itemList != null) {
            itemValue = itemList.getSimpleItem()
                    .stream()
                    .filter(simpleItem -> Objects.equals(simpleItem.getName(), itemName))
                    .map(ItemList.SimpleItem::getValue)
                    .findFirst();
        }

        return itemValue;
    }

    /**
     * A null message or null Data yields an empty ArrayList. A non-empty ObjectClass string such
     * as "Human  Vehicle" splits on whitespace runs into the fixed-size list [Human, Vehicle], and
     * the element items are then not read.
     */
    public static List<String> getClassifiedObjects(Message message) {
        List<String> classifiedObjects = new ArrayList<>();

        if (message != null && message.getData() != null) {
            String objectClassValue = getSimpleItemValue(message.getData(), "ObjectClass").orElse(null);

            if (!Strings.isNullOrEmpty(objectClassValue)) {
                //Parse the whitespace-separated classes of the ObjectClass SimpleItem
                classifiedObjects = Arrays.asList(objectClassValue.split("\\s+"));
            } else {
                //Parse the ElementItems for possible ClassifiedObjects
                for (ItemList.ElementItem elementItem : message.getData().getElementItem()) {
                    // getAny can hold any object; only DOM Elements are queried, and everything
                    // else is skipped.
                    Object elementObj = elementItem.getAny();

                    if (elementObj instanceof Element) {
                        //Check element classifiedObjects if there are any
                        try {
                            NodeList objectClassNodeList;
                            synchronized (OBJECT_CLASS_XPATH) {
                                objectClassNodeList = (NodeList) OBJECT_CLASS_XPATH.evaluate(elementObj, XPathConstants.NODESET);
                            }

                            // Non-empty text contents are added in document order, and matches
                            // from every element item build up in the same list.
                            for (int i = 0; i < objectClassNodeList.getLength(); i++) {
                                Node objectClassNode = objectClassNodeList.item(i);
                                String objectClass = objectClassNode.getTextContent();

                                if (!Strings.isNullOrEmpty(objectClass)) {
                                    classifiedObjects.add(objectClass);
                                }
                            }
                        } catch (XPathExpressionException xpex) {
                            // A failed evaluation is only logged. The loop goes on with the next
                            // element item, so the result may be partial.
                            LOG.warn("Caught XPathExpressionException: [{}]", xpex.getMessage());
                        }
                    }
                }
            }
        }

        return classifiedObjects;
    }

    private Val5EventHelper() {
        //Prevent instantiation
    }
}
