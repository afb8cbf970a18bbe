package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * The error codes of the serenity API, carried in the "code" field of an error resource; the HTTP status of an error response does not tell them apart.
 */
public enum SerenityCode {
    ACTIVATION_CONFLICT("activation_conflict"),
    AUTH_EXPIRED("auth_expired"),
    CAMERA_LOCKED("camera_locked"),
    CAMERA_UNAVAILABLE("camera_unavailable"),
    CONFLICT("conflict"),
    EDGE_OF_STREAM("edge_of_stream"),
    END_OF_STREAM("end_of_stream"),
    EXPORT_STORAGE_FULL("export_storage_full"),
    EXPORT_STORAGE_UNAUTHENTICATED("export_storage_unauthenticated"),
    EXPORT_STORAGE_UNAVAILABLE("export_storage_unavailable"),
    FNO_HOST_NOT_FOUND("fno_host_not_found"),
    INCOMPATIBLE_LICENSE("incompatible_license"),
    INSUFFICIENT_RESOURCES("insufficient_resources"),
    INVALID_LICENSE("invalid_license"),
    INVALID_VALUE("invalid_value"),
    LDAP_NO_USER_ROLES("ldap_no_user_roles"),
    LDAP_SUPERUSER_UNAUTHENTICATED("ldap_superuser_unauthenticated"),
    LDAP_SYSTEM_DN_DOES_NOT_EXIST("ldap_system_dn_does_not_exist"),
    LDAP_SYSTEM_DN_MUST_START_WITH_ROOT_DN("ldap_system_dn_must_start_with_root_dn"),
    LDAP_UNAVAILABLE("ldap_unavailable"),
    LICENSE_COUNT_EXCEEDED("license_count_exceeded"),
    LICENSE_REQUIRED("license_required"),
    NEED_OVERRIDE("need_override"),
    NOT_READY("not_ready"),
    NOT_READY_UNAUTHENTICATED("not_ready_unauthenticated"),
    NOT_READY_UNAUTHORIZED("not_ready_unauthorized"),
    NO_LICENSE("no_license"),
    OPERATION_FAILED("operation_failed"),
    PASSWORD_TOO_SHORT("password_too_short"),
    PASSWORD_TOO_SIMILAR("password_too_similar"),
    PERMISSION_CONFLICT("permission_conflict"),
    PORT_IN_USE("port_in_use"),
    READ_ONLY_FIELD("read_only_field"),
    REMOTE_OPERATION_FAILED("remote_operation_failed"),
    REMOTE_SYSTEM_UNREACHABLE("remote_system_unreachable"),
    RESOURCE_LOCKED("resource_locked"),
    STORAGE_UNAVAILABLE("storage_unavailable"),
    UNAUTHENTICATED("unauthenticated"),
    UNAUTHORIZED("unauthorized"),
    UNPROCESSABLE("unprocessable");

    private final String value;

    SerenityCode(String value) {
        this.value = value;
    }

    /**
     * The wire form, used in JSON as well.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    /**
     * Case-insensitive match on the wire form; an unknown value gives empty.
     */
    public static Optional<SerenityCode> fromString(String value) {
        return EnumUtil.toEnum(values(), value);
    }
}
