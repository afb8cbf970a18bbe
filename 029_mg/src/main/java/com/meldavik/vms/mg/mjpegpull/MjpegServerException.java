/*
 * Unchecked exception that carries the HTTP status for an MJPEG server failure. Constructors that
 * take no status keep the default of 500. MjpegPullServlet's handle sets the response status from
 * getStatus, and ForbiddenOperationException extends this class with 403.
 */
package com.meldavik.vms.mg.mjpegpull;

import javax.ws.rs.core.Response.Status;

/**
 * Exceptions specific to the MJPEG over HTTP server. Exception include an HTTP
 * status code.
 */
public class MjpegServerException extends RuntimeException {

	private static final long serialVersionUID = -8038321548090192070L;
	private Status status = Status.INTERNAL_SERVER_ERROR;

	public MjpegServerException() {
	}

	public MjpegServerException(Status status) {
		this.status = status;
	}

	public MjpegServerException(Throwable cause) {
		super(cause);
	}

	public MjpegServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public MjpegServerException(String message) {
		super(message);
	}

	public MjpegServerException(Status status, Throwable cause) {
		super(cause);
		this.status = status;
	}

	public MjpegServerException(Status status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public MjpegServerException(Status status, String message) {
		super(message);
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

}
