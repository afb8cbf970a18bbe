package com.meldavik.camera.driver.util.http;

import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.HttpException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.soap.SoapUnauthorizedException;

import java.util.Objects;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.authentication.ResponseAuthenticationException;

/**
 * Utility to work with HTTP response
 */
public final class ResponseUtil {

    /**
     * Static helpers only; the private constructor prevents instantiation.
     */
    private ResponseUtil(){}

    /**
     * Checks HTTP response code.
     *
     * @param response  response 
     * @param clearBody  If true, read and discard the response entity first.
     * @throws UnAuthorizedException    If response code equals 401
     * @throws HttpException    In case of another 4xx or 5xx responses
     */
    public static void checkResponse(Response response, boolean clearBody) {
        // Passing clearBody as true consumes the entity, so the body can no longer be read after
        // this call.
        if(clearBody && response.hasEntity())
            response.readEntity(String.class); // Read entity to avoid ClientResponseFilter exception

        Response.StatusType status = response.getStatusInfo();
        // A 401 is checked first so it becomes UnAuthorizedException rather than the generic
        // HttpException.
        if (status.getStatusCode() == 401) {
            throw new UnAuthorizedException();
        } else if (status.getStatusCode() >= 400) {
            throw new HttpException(status.getStatusCode(), status.getReasonPhrase());
        }
    }

    /**
     * Converts exception to specific driver exception
     * 
     * @param t exception to convert
     * @return the driver exception
     */
    public static DriverException toProperException(Throwable t) {
        // Passing a null message keeps existing driver exceptions as they are, except for the
        // wrapping rules below.
        return toProperException(null, t);
    }
    
   /**
    * Converts throwable to specific driver exception. If it is already a specific
    * driver exception, just returns it.
    * 
    * Be aware that this methods might return another object than provided in method argument.
    * 
    * @param msg message to be used in specifc driver exception
    * @param t exception to convert
    * @return the driver exception
    */
    public static DriverException toProperException(String msg, Throwable t) {
        Objects.requireNonNull(t);
        
        // A WebApplicationException with a status below 400 falls through to a plain
        // DriverException wrapper at the end.
        if(t instanceof WebApplicationException) {
            WebApplicationException wae = (WebApplicationException)t;
            Response resp = wae.getResponse();
            
            if(resp.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                // map to UnAuthorizedException
               return msg != null ? new UnAuthorizedException(msg, t) : new UnAuthorizedException(t);
            } else if(resp.getStatus() >= 400) {
                // msg may be null here.
                return new HttpException(resp.getStatus(), resp.getStatusInfo().getReasonPhrase(), t, msg);
            } 
        } else if (t instanceof SoapUnauthorizedException || t instanceof ResponseAuthenticationException) {
            // These SOAP and Jersey authentication failures are treated the same way as an HTTP
            // 401.
            return new UnAuthorizedException(msg, t);
        } else if(t instanceof UnAuthorizedException) {
            // Checked before DriverException so that an UnAuthorizedException is always returned
            // unchanged, even when a message is given.
            return (UnAuthorizedException)t;
        } else if(t instanceof DriverException) {
            // A non-null message wraps the original exception, so the returned object is a new
            // instance rather than the argument.
            return msg != null ? new DriverException(msg, t) : (DriverException)t;
        }
        
        return new DriverException(msg, t);
    }
    
    public static DriverException toProperException(Throwable t, String msgFormat, Object... args) {
        // The message is formatted eagerly, so a bad format string throws before any conversion
        // happens.
        return toProperException(String.format(msgFormat, args), t);
    }
}
