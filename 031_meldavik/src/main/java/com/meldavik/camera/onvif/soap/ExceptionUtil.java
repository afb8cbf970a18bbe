/*
 * Translates exceptions thrown by SOAP calls into the driver's DriverException types. A
 * WebServiceException caused by an HTTPException becomes UnAuthorizedException for status 401 and
 * HttpException for any other status. A SOAP 1.2 fault that OnvifUtil classifies as unauthorized
 * also becomes UnAuthorizedException. Every other case goes to ResponseUtil, and both shorter
 * overloads feed into the (String, Throwable) form.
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

    public static DriverException toProperException(Throwable e) throws DriverException {
        // With a null message, a 401 gives an UnAuthorizedException without caller text, while
        // other HTTP statuses fall back to the HTTPException message.
        return toProperException(null, e);
    }

    public static DriverException toProperException(Throwable t, String format, Object... args) {
        // The message is formatted first; this overload takes the throwable before the format,
        // unlike the one it calls.
        return toProperException(String.format(format, args), t);
    }

    public static DriverException toProperException(String msg, Throwable e) throws DriverException {
        if (e instanceof WebServiceException) {
            WebServiceException wse = (WebServiceException) e;
            Throwable cause = wse.getCause();

            if (cause != null && cause instanceof HTTPException) {
                HTTPException httpException = (HTTPException) cause;

                if (httpException.getStatusCode() == 401) {
                    return new UnAuthorizedException(msg, httpException);
                }

                return new HttpException(httpException.getStatusCode(), httpException.getMessage(), httpException,
                        msg != null ? msg : httpException.getMessage());
            }
        }else if (e instanceof Soap12FaultException) {
        	// A fault that is not judged unauthorized falls through to ResponseUtil, like any
        	// other exception type.
        	if(OnvifUtil.isUnauthorizedFault((Soap12FaultException) e))
        		return new UnAuthorizedException(msg, (Soap12FaultException) e);
        }
        return ResponseUtil.toProperException(msg, e);
    }

}
