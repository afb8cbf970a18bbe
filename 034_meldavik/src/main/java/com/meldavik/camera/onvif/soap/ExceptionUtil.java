/*
 * Maps exceptions from SOAP calls onto DriverException subtypes. The message-and-cause method does
 * the work. An HTTP 401 wrapped in a WebServiceException, or a SOAP 1.2 fault that OnvifUtil
 * judges unauthorized, becomes UnAuthorizedException. Any other wrapped HTTP status becomes
 * HttpException. Everything else goes to ResponseUtil, including a WebServiceException with no
 * HTTP cause. The other two overloads only build the message.
 */
package com.meldavik.camera.onvif.soap;

import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.HttpException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.soap.Soap12FaultException;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.http.HTTPException;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static DriverException toProperException(final Throwable cause) throws DriverException {
        return toProperException(null, cause);
    }

    public static DriverException toProperException(final Throwable cause, final String format, final Object... args) {
        // A null format gives a null message and the args are ignored, since String.format rejects
        // a null format.
        return toProperException(format == null ? null : String.format(format, args), cause);
    }

    public static DriverException toProperException(final String msg, Throwable e) throws DriverException {
        if (e instanceof WebServiceException) {
            final Throwable cause = e.getCause();
            if (cause != null && cause instanceof HTTPException) {
                final HTTPException ex = (HTTPException) cause;
                if (ex.getStatusCode() == 401) {
                    return new UnAuthorizedException(msg, ex);
                } else {
                    // When no message was given, the HTTP exception's own message is used, so the
                    // last argument is never null because of msg.
                    return new HttpException(ex.getStatusCode(), ex.getMessage(), ex,
                            msg != null ? msg : ex.getMessage());
                }
            }
        } else if (e instanceof Soap12FaultException) {
            final Soap12FaultException ex = (Soap12FaultException) e;
            if (OnvifUtil.isUnauthorizedFault(ex)) {
                return new UnAuthorizedException(msg, ex);
            }
        }
        return ResponseUtil.toProperException(msg, e);
    }

}
