/*
 * Logback appender that, once attached to the root logger, turns each ERROR-level log entry into a
 * SYSTEM_FAULT SerenityEvent on the INTERNAL_SERENITY topic. Attachment happens on activation only
 * when the sendEventOnError system property is true, and deactivation detaches the appender from
 * the root logger. append runs on the logging thread and only queues work; a single background
 * thread builds and sends each event.
 */
package com.meldavik.vms.vxs.business;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.slf4j.LoggerFactory;

/**
 * Module for sending logged messages to eventing manager if an error is logged
 */
@Component
public class LogOutputConnector extends AppenderBase<ILoggingEvent> {

    private static final String SOFTWARE_ID = "com.meldavik.vms.vxstorage";

    /**
     * One worker thread means fault events are sent one at a time in the order they were logged,
     * and a slow event manager does not hold up the thread that logged the error.
     */
    private Executor logExecutor = Executors.newSingleThreadExecutor();

    private EventManager eventReporting;

    @Inject
    public void bindSerenityEventReporting(EventManager serenityEventReporting) {
        this.eventReporting = serenityEventReporting;
    }

    @Activate
    @Override
    public void start() {
        // Boolean.getBoolean reads a JVM system property, so without -DsendEventOnError=true the
        // appender is neither started nor attached.
        if (Boolean.getBoolean("sendEventOnError")) {
            Logger lg = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
            setContext(lg.getLoggerContext());
            setName(this.getClass().getName());
            super.start();
            lg.addAppender(this);
        }
    }

    @Deactivate
    public void stop() {
        Logger lg = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        lg.detachAppender(this);
    }

    private synchronized void sendFaultMessage(ILoggingEvent entry) {
        try {
            // FAULT_MESSAGE takes the raw message pattern, while FAULT_DATA below holds the
            // formatted line; a null message makes ImmutableMap.of throw, and the catch absorbs
            // that exception.
            SerenityEvent.Builder builder = SerenityEvent.builder().addProperties(ImmutableMap.of(
                    EventPropertyKey.FAULT_CODE, entry.getLevel().levelStr,
                    EventPropertyKey.FAULT_MESSAGE, entry.getMessage(),
                    EventPropertyKey.SOFTWARE_ID, SOFTWARE_ID));

            builder.addProperties(EventPropertyKey.FAULT_DATA, logEntryToString(entry));

            InternalSituationTypeEnum situation = InternalSituationTypeEnum.SYSTEM_FAULT;

            eventReporting.addEvent(EventTopicEnum.INTERNAL_SERENITY, builder.situation(situation).build());

        } catch (Throwable e) {
            // ignore for now. If we can't send the log to the event manager
            // what are we going to do about it?
            // don't log to the normal logging system, that may just cause
            // ourselves to be re-triggered and generate an infinite loop
        }
    }

    protected String logEntryToString(ILoggingEvent entry) {
        // Argument 2, the event's millisecond timestamp, feeds all six date and time fields,
        // giving a line shaped as year-month-day hour:minute:second LEVEL logger - formatted
        // message.
        String s = String.format("%2$tY-%2$tm-%2$td %2$tH:%2$tM:%2$tS %1$s %3$s - %4$s",
                entry.getLevel().levelStr, entry.getTimeStamp(),
                entry.getLoggerName(), entry.getFormattedMessage());
        return s;
    }

    @Override
    protected void append(ILoggingEvent logEvent) {
        if (logEvent.getLevel() == Level.ERROR) {
            logExecutor.execute((RunnableWithCatch) () -> sendFaultMessage(logEvent));
        }
    }
}
