package com.meldavik.vms.reporting.util;

import com.google.common.base.Joiner;
import com.meldavik.vms.reporting.api.ReportField;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties of one event that fall in one report category (ids, modifications, other), in
 * the event's order. Written as one cell they read "key : value" joined by ','; a column with
 * subfields takes one value per subfield instead.
 */
public final class EventProperties implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

    void put(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * One value per subfield, in the subfields' order: the property named like the subfield, or
     * null where the event has no such property.
     */
    public Object[] toArray(List<ReportField> subFields) {
        Object[] values = new Object[subFields.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = properties.get(subFields.get(i).getName());
            values[i] = value instanceof Collection ? Joiner.on(',').useForNull("").join((Collection<?>) value) : value;
        }
        return values;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            if (text.length() > 0) {
                text.append(',');
            }
            text.append(String.format("%s : %s", e.getKey(), e.getValue()));
        }
        return text.toString();
    }
}
