package com.meldavik.camera.onvif.soap;

import com.meldavik.vms.soap.Soap12FaultException;

import java.util.Optional;

import javax.xml.namespace.QName;

import org.w3._2003._05.soap_envelope.Fault;
import org.w3._2003._05.soap_envelope.Subcode;

/**
 * Tells the kind of an ONVIF SOAP fault from its code: ONVIF devices put the reason in the
 * subcodes of the fault (for example env:Sender / ter:NotAuthorized, env:Receiver /
 * ter:ActionNotSupported, env:Sender / ter:InvalidArgVal / ter:NoRecording).
 */
public final class OnvifUtil {

    private static final String NOT_AUTHORIZED = "NotAuthorized";
    /**
     * The WS-Security fault a device answers when the UsernameToken is refused.
     */
    private static final String FAILED_AUTHENTICATION = "FailedAuthentication";
    private static final String ACTION_NOT_SUPPORTED = "ActionNotSupported";
    private static final String NO_RECORDING = "NoRecording";

    private OnvifUtil() {
    }

    public static boolean isUnauthorizedFault(Soap12FaultException ex) {
        return hasCode(ex, NOT_AUTHORIZED) || hasCode(ex, FAILED_AUTHENTICATION);
    }

    public static boolean isActionNotSupportedFault(Soap12FaultException ex) {
        return hasCode(ex, ACTION_NOT_SUPPORTED);
    }

    public static boolean isNoRecordingFault(Soap12FaultException ex) {
        return hasCode(ex, NO_RECORDING);
    }

    /**
     * Compares local names only: devices bind the ter and wsse prefixes to namespaces of their
     * own choosing, so the namespace of a code says nothing reliable.
     */
    private static boolean hasCode(Soap12FaultException ex, String localName) {
        Optional<Fault> fault = Optional.ofNullable(ex).map(Soap12FaultException::getFault);
        if (!fault.isPresent() || fault.get().getCode() == null) {
            return false;
        }
        if (matches(fault.get().getCode().getValue(), localName)) {
            return true;
        }
        for (Subcode sub = fault.get().getCode().getSubcode(); sub != null; sub = sub.getSubcode()) {
            if (matches(sub.getValue(), localName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(QName code, String localName) {
        if (code == null) {
            return false;
        }
        // A code read without a bound prefix keeps "ter:NotAuthorized" as its local part.
        String local = code.getLocalPart();
        return localName.equals(local.substring(local.indexOf(':') + 1));
    }
}
