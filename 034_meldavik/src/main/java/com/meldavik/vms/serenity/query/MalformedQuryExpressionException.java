package com.meldavik.vms.serenity.query;

/**
 * An advanced query filter expression ("q") that can't be parsed or evaluated; answered as a bad
 * request by MalformedQueryExpressionTranslator.
 */
public class MalformedQuryExpressionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MalformedQuryExpressionException(String message) {
        super(message);
    }
}
