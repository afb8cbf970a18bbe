package com.meldavik.stargate.media.rtsp.client;

/**
 * The answer to an authentication challenge: produces the value of the Authorization header for
 * a request.
 */
public interface ChallengeReponse {

	/**
	 * @param method the request method (e.g. DESCRIBE, POST)
	 * @param uri the request URI as sent on the request line
	 * @return the value of the Authorization header
	 */
	String generate(String method, String uri);
}
