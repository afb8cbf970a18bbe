/*
 * Maps a failed remote call to a SerenityCode, then to a connection status reason, and builds the
 * matching runtime exception. For 403 and 502 the HTTP status decides the code; every other status
 * keeps the code from the error body, or REMOTE_OPERATION_FAILED when the response carried no
 * parsed error.
 */
package com.meldavik.vms.server.common.elevate;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.client.api.SerenityClientException;
import com.meldavik.vms.serenity.types.ConnectionStatusReasonEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.util.Map;
import java.util.Optional;

class ErrorHelper {
    private ErrorHelper() {
    }

    /**
     * When a remote operation fails, attempt to determine the root cause code.
     * If the error response is not recognized, REMOTE_OPERATION_FAILED is returned.
     */
    static SerenityCode translateSerenityExceptionToCode(SerenityClientException remoteEx) {
        SerenityCode code = remoteEx.getError().map(SerenityError::getCode).orElse(SerenityCode.REMOTE_OPERATION_FAILED);

        // Under 403 only the two auth codes survive, renamed to their NOT_READY forms; e.g. 403
        // with UNAUTHORIZED gives NOT_READY_UNAUTHORIZED, while 403 with any other code gives
        // REMOTE_OPERATION_FAILED.
        if (remoteEx.getResponseCode() == 403) {
            switch (code) {
                case UNAUTHENTICATED:
                    code = SerenityCode.NOT_READY_UNAUTHENTICATED;
                    break;
                case UNAUTHORIZED:
                    code = SerenityCode.NOT_READY_UNAUTHORIZED;
                    break;
                default:
                    code = SerenityCode.REMOTE_OPERATION_FAILED;
            }
        } else if (remoteEx.getResponseCode() == 502) {
            code = SerenityCode.REMOTE_SYSTEM_UNREACHABLE;
        }

        return code;
    }

    /**
     * Codes missing from this map, REMOTE_OPERATION_FAILED among them, translate to UNKNOWN; e.g.
     * a 502 becomes REMOTE_SYSTEM_UNREACHABLE and then UNAVAILABLE, and a 403 with UNAUTHENTICATED
     * ends as CREDENTIAL_INVALID.
     */
    private static final Map<SerenityCode, ConnectionStatusReasonEnum> failureMap = ImmutableMap.of(
            SerenityCode.NOT_READY_UNAUTHENTICATED, ConnectionStatusReasonEnum.CREDENTIAL_INVALID,
            SerenityCode.NOT_READY_UNAUTHORIZED, ConnectionStatusReasonEnum.CREDENTIAL_INVALID,
            SerenityCode.REMOTE_SYSTEM_UNREACHABLE, ConnectionStatusReasonEnum.UNAVAILABLE);

    static ConnectionStatusReasonEnum translateSerenityExceptionToReason(SerenityClientException remoteEx) {
        return translateSerenityCodeToReason(translateSerenityExceptionToCode(remoteEx));
    }

    static ConnectionStatusReasonEnum translateSerenityCodeToReason(SerenityCode serenityError) {
        return Optional.ofNullable(failureMap.get(serenityError)).orElse(ConnectionStatusReasonEnum.UNKNOWN);
    }

    static RuntimeException buildError(SerenityClientException remoteEx) {
        return buildError(remoteEx, ErrorHelper.translateSerenityExceptionToCode(remoteEx));
    }

    /**
     * Only the source exception's message string is handed to the thrower chosen for the code.
     */
    static RuntimeException buildError(Exception remoteEx, SerenityCode code) {
        return SerenityPreconditions.serenityErrorThrower(code).doThrow(remoteEx.getMessage());
    }
}
