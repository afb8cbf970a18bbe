package com.meldavik.vms.reporting.api;

/**
 * The user the report is filled for may not read what the report needs; the report ends
 * UNAUTHORIZED instead of FAILED.
 */
public class ReportUnauthorizedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ReportUnauthorizedException(String message) {
        super(message);
    }
}
