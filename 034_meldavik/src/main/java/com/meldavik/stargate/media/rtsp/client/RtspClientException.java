package com.meldavik.stargate.media.rtsp.client;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Optional;

/**
 * Raised by the RTSP client when a request cannot be sent, no response arrives, or the server
 * answers with an error status (which is then available from {@link #getStatus()}).
 */
public class RtspClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final HttpResponseStatus status;

	public RtspClientException(String message) {
		super(message);
		this.status = null;
	}

	public RtspClientException(String message, Throwable cause) {
		super(message, cause);
		this.status = null;
	}

	public RtspClientException(Throwable cause) {
		super(cause);
		this.status = null;
	}

	public RtspClientException(HttpResponseStatus status) {
		super("RTSP request failed with status: " + status);
		this.status = status;
	}

	/**
	 * @return the error status the server answered with, empty where the failure was not an
	 *         error response
	 */
	public Optional<HttpResponseStatus> getStatus() {
		return Optional.ofNullable(status);
	}
}
