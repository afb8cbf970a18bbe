package com.meldavik.camera.driver.api.exception;

/**
 * The device answered an HTTP request with an error status (4xx or 5xx other than 401).
 */
public class HttpException extends DriverException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final String reasonPhrase;

    public HttpException(int statusCode, String reasonPhrase) {
        super(String.format("HTTP %d %s", statusCode, reasonPhrase));
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * A null msg gives a message made of the status code and reason phrase.
     */
    public HttpException(int statusCode, String reasonPhrase, Throwable cause, String msg) {
        super(msg != null ? msg : String.format("HTTP %d %s", statusCode, reasonPhrase), cause);
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
