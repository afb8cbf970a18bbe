package com.meldavik.vms.scheduling;

import java.util.Map;
import java.util.function.BiConsumer;

import org.joda.time.DateTime;

/**
 * Represents an operation to perform when scheduled messages are fired
 */
public interface ScheduledMessageConsumer extends BiConsumer<Map<String, Object>, DateTime> {

}
