/*
 * Describes one event topic: the topic path as qualified XML names, the event type it maps to,
 * what kind of token identifies its source, and optionally the source names to use. A config is
 * built either from a map keyed by the Field constants, which parses a prefixed path string
 * against a namespace context, or directly from parts. toCanonical turns the path back into a
 * prefixed string, and the namespace methods collect the prefix-to-URI bindings that string needs.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.google.common.base.MoreObjects;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class TopicConfig {

    private List<QName> topicPath;
    private Type type;
    private SourceType sourceType;
    private List<String> sourceNames;

    /**
     * Map keys read by fromConfig; the first three also label the toString output.
     */
    public static final class Field {
        public static final String TYPE = "type";
        public static final String PATH = "path";
        public static final String SOURCE_TYPE = "source_type";
        public static final String SOURCE_NAMES = "source_names";
    }

    /**
     * Each ANALYTIC_ constant carries an AnalyticEvent type and the rest carry none; the mapping
     * is many-to-one, since both sabotage constants give SABOTAGE and both intrusion constants
     * give INTRUSION.
     */
    public static enum Type {

        ALARM,
        MOTION,
        RELAY,
        ANALYTIC_ABANDONED_OBJECT(AnalyticEvent.Type.ABANDONED_OBJECT),
        ANALYTIC_ADAPTIVE_MOTION(AnalyticEvent.Type.ADAPTIVE_MOTION),
        ANALYTIC_DIRECTIONAL_MOTION(AnalyticEvent.Type.DIRECTIONAL_MOTION),
        ANALYTIC_LOITERING(AnalyticEvent.Type.LOITERING),
        ANALYTIC_MOTION(AnalyticEvent.Type.MOTION),
        ANALYTIC_OBJECT_COUNT(AnalyticEvent.Type.OBJECT_COUNT),
        ANALYTIC_OBJECT_REMOVAL(AnalyticEvent.Type.OBJECT_REMOVAL),
        ANALYTIC_SABOTAGE(AnalyticEvent.Type.SABOTAGE),
        ANALYTIC_SABOTAGE_ACTIVE(AnalyticEvent.Type.SABOTAGE),
        ANALYTIC_STOPPED_VEHICLE(AnalyticEvent.Type.STOPPED_VEHICLE),
        ANALYTIC_INTRUSION_STARTED(AnalyticEvent.Type.INTRUSION),
        ANALYTIC_INTRUSION_ENDED(AnalyticEvent.Type.INTRUSION),
        ANALYTIC_TRIPWIRE(AnalyticEvent.Type.TRIPWIRE),
        ANALYTIC_TOO_DARK(AnalyticEvent.Type.TOO_DARK),
        ANALYTIC_OBJECT_IN_ZONE(AnalyticEvent.Type.OBJECT_IN_ZONE),
        RECORDING_JOB_STATE,
        ;

        private final AnalyticEvent.Type analyticType;

        Type() {
            this.analyticType = null;
        }

        Type(AnalyticEvent.Type analyticType) {
            this.analyticType = analyticType;
        }

        /**
         * Empty for ALARM, MOTION, RELAY and RECORDING_JOB_STATE.
         */
        public Optional<AnalyticEvent.Type> getAnalyticType() {
            return Optional.ofNullable(this.analyticType);
        }

        public static Optional<Type> fromString(String name) {
            return EnumUtil.toEnum(Type.values(), name);
        }

    }

    public static enum SourceType {
        VIDEO_SOURCE_TOKEN,
        DIGITAL_INPUT_TOKEN,
        RELAY_OUTPUT_TOKEN,
        WINDOW_TOKEN,
        VIDEO_ANALYTICS_CONFIGURATION_TOKEN,
        RECORDING_JOB_TOKEN
    }

    /**
     * type and source_type must hold exact constant names, because a missing or unknown value
     * makes valueOf throw; a missing path fails when it is split; source_names is cast unchecked,
     * and a missing entry leaves getSourceNames empty.
     */
    public static TopicConfig fromConfig(Map<String, Object> topicConfigMap, NamespaceContext ctx) {
        TopicConfig topicConfig = new TopicConfig();
        topicConfig.type = Type.valueOf((String) topicConfigMap.get(Field.TYPE));
        topicConfig.topicPath = parseTopicPath((String) topicConfigMap.get(Field.PATH), ctx);
        topicConfig.sourceType = SourceType.valueOf((String) topicConfigMap.get(Field.SOURCE_TYPE));
        topicConfig.sourceNames = (List<String>) topicConfigMap.get(Field.SOURCE_NAMES);
        return topicConfig;
    }

    /**
     * Splits on '/' and then each segment on ':'; a one-part segment becomes an unqualified name
     * and a two-part one takes its namespace from ctx, so "a:B/C" gives B in a's namespace with
     * prefix a, then C. Segments that split into three or more parts are dropped, and since split
     * discards trailing empty strings, "a:" becomes the unqualified name a.
     */
    public static List<QName> parseTopicPath(String pathStr, NamespaceContext ctx) {
        List<QName> qnames = new ArrayList<>();
        String[] parts = pathStr.split("/");

        String ns;
        for (String part : parts) {
            String[] qname = part.split(":");

            switch (qname.length) {
                case 1:
                    qnames.add(new QName(qname[0]));
                    break;
                case 2:
                    // If ctx returns null or an empty URI for the prefix, the QName's namespace is
                    // empty, and the namespace methods below then skip that segment.
                    ns = ctx.getNamespaceURI(qname[0]);
                    qnames.add(new QName(ns, qname[1], qname[0]));
                    break;
            }
        }

        return qnames;
    }

    /**
     * Leaves sourceNames null, so getSourceNames is empty; the given list is stored as is, not
     * copied.
     */
    public static TopicConfig fromParts(List<QName> topicPath, Type type, SourceType sourceType) {
        TopicConfig topicConfig = new TopicConfig();
        topicConfig.type = type;
        topicConfig.topicPath = topicPath;
        topicConfig.sourceType = sourceType;
        return topicConfig;
    }

    public Type getType() {
        return type;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public Optional<List<String>> getSourceNames() {
        return Optional.ofNullable(sourceNames);
    }

    /**
     * Reverses parseTopicPath: segments are joined by '/', each prefixed only when its prefix is
     * non-empty, so B with prefix a followed by C gives "a:B/C"; namespace URIs are not written.
     */
    public String toCanonical() {
        StringBuilder sb = new StringBuilder();

        for (QName qname : topicPath) {
            if (sb.length() > 0) {
                sb.append('/');
            }

            String prefix = qname.getPrefix();
            if (!"".equals(prefix)) {
                sb.append(prefix).append(':');
            }

            sb.append(qname.getLocalPart());
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        // Source names are not included.
        return MoreObjects.toStringHelper(TopicConfig.class)
                .add(Field.TYPE, type.toString())
                .add(Field.PATH, this.toCanonical())
                .add(Field.SOURCE_TYPE, this.sourceType.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Only segments with both a prefix and a namespace count; for a prefix that appears twice, the
     * first segment's URI is kept.
     */
    public Map<String, String> getCanonicalNamespaces() {
        Map<String, String> retval = new HashMap<>();
        for (QName qname : topicPath) {
            String ns = qname.getNamespaceURI();
            String prefix = qname.getPrefix();
            if (!"".equals(prefix) && !"".equals(ns)) {
                retval.putIfAbsent(prefix, ns);
            }
        }

        return retval;
    }

    /**
     * Applies the same rule but writes into the caller's map, where existing entries win, so
     * merging several configs keeps the first binding for each prefix.
     */
    public void addCanonicalNamespaces(Map<String, String> nsMap) {
        for (QName qname : topicPath) {
            String ns = qname.getNamespaceURI();
            String prefix = qname.getPrefix();
            if (!"".equals(prefix) && !"".equals(ns)) {
                nsMap.putIfAbsent(prefix, ns);
            }
        }
    }

    /**
     * Returns the stored list itself, so changes to it alter this config.
     */
    public List<QName> getQNameList() {
        return topicPath;
    }

}
