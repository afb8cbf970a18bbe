package com.meldavik.vms.soap;

import javax.ws.rs.core.Response;

/**
 * Thrown to wrap an error response (status 400 or above) from the server.
 *
 */
public class SoapResponseException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final Response response;

  /**
   * The response is kept as given; the status is read from it when asked.
   */
  public SoapResponseException(Response response) {
    this.response = response;
  }

  /**
   * Returns the http response status code from the server.
   */
  public int getStatusCode() {
    // Status of the stored response, always 400 or above when thrown from SoapRequest.
    return response.getStatus();
  }

  public Response getResponse() {
    return response;
  }
}
