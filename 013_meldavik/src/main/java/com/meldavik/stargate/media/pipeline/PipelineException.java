package com.meldavik.stargate.media.pipeline;

import org.slf4j.Logger;

/**
 * Thrown by pipeline stages; the severity says how loudly whoever catches it logs it (a client
 * going away is expected and only worth a debug line, a failing file is an error).
 */
public class PipelineException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public enum Severity {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    private final Severity severity;

    public PipelineException(Severity severity, String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args));
        this.severity = severity;
    }

    public PipelineException(Severity severity, Throwable cause, String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args), cause);
        this.severity = severity;
    }

    public Severity getSeverity() {
        return severity;
    }

    /**
     * Logs this exception on the given logger at its severity.
     */
    public void log(Logger log) {
        switch (severity) {
            case TRACE:
                log.trace(getMessage(), this);
                break;
            case DEBUG:
                log.debug(getMessage(), this);
                break;
            case INFO:
                log.info(getMessage(), this);
                break;
            case WARN:
                log.warn(getMessage(), this);
                break;
            default:
                log.error(getMessage(), this);
                break;
        }
    }
}
