/*
 * Wraps a validated situation type string and, for internal types, the property keys that the
 * internal enum supplies. Construction accepts either a name that the InternalSituationTypeEnum
 * lookup recognizes or an external string of the form external/<company>/<custom type>. Anything
 * else is logged and rejected with IllegalArgumentException, and fromString offers the same check
 * without throwing. Jackson reads and writes the type as a bare string through the annotated
 * constructor and getType.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is an immutable representation of a Serenity Situation Type.
 */
public class SituationType {

    private static final Logger LOG = LoggerFactory.getLogger(SituationType.class);

    private static final String CUSTOM_EXTERNAL_TYPE_DELIMITER = "/";
    private static final String CUSTOM_EXTERNAL_ID_PREFIX = "external" + CUSTOM_EXTERNAL_TYPE_DELIMITER;
    private static final int CUSTOM_EXTERNAL_ID_REQUIRED_ELEMENTS = 3;

    /**
     * Assigned only during construction through init, so instances do not change afterwards.
     * propertyKeys is absent for external types.
     */
    private String type;
    private Optional<ImmutableList<EventPropertyKey>> propertyKeys;

    @JsonCreator
    public SituationType(String type) {
        // Null fails with NullPointerException and an empty string with IllegalArgumentException,
        // before any validation runs.
        Preconditions.checkArgument(!Preconditions.checkNotNull(type).isEmpty());
        validateAndSet(type);
    }

    public SituationType(InternalSituationTypeEnum situationTypeEnum) {
        this(situationTypeEnum.getType());
    }

    @JsonValue
    public String getType() {
        return type;
    }

    public Optional<ImmutableList<EventPropertyKey>> getPropertyKeys() {
        return propertyKeys;
    }

    /**
     * Catches any construction failure, including null and empty input, and reports it as absent.
     */
    public static Optional<SituationType> fromString(String type) {
        try {
            return Optional.of(new SituationType(type));
        } catch (Exception ex) {
            return Optional.absent();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof SituationType)) {
            return false;
        }

        SituationType that = (SituationType) other;
        // Compares the stored type after init has removed newlines and trimmed it, so inputs that
        // differ only in that way are equal.
        return java.util.Objects.equals(this.type, that.type) && java.util.Objects.equals(this.propertyKeys, that.propertyKeys);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("type", type)
                          .add("propertyKeys", propertyKeys)
                          .toString();
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, propertyKeys);
    }

    /**
     * Internal enum names win; otherwise the string must be of the form
     * external/&lt;company&gt;/&lt;custom type&gt;, else IllegalArgumentException.
     */
    private void validateAndSet(String type) {
        // The internal lookup is tried first, so a string it matches is stored in the enum's own
        // form with the enum's property keys, even if it would also fit the external pattern.
        Optional<InternalSituationTypeEnum> internalId = InternalSituationTypeEnum.fromString(type);
        if (internalId.isPresent()) {
            init(internalId.get());
        } else if (isValidExternalId(type)) {
            init(type, Optional.absent());
        } else {
            final String message = String.format("Failed to create SituationId object. The situation ID [%s] is not supported.", type);
            LOG.error(message);
            throw new IllegalArgumentException(message);
        }
    }

    private void init(String type, Optional<ImmutableList<EventPropertyKey>> propKeys) {
        // Newlines are removed and outer whitespace trimmed only after validation, so the stored
        // type can differ from the input. For example, "external/vendor/door\n" passes the checks
        // on the raw text and is stored as "external/vendor/door".
        this.type = type.replaceAll("\n", "").trim();
        propertyKeys = propKeys;
    }

    private void init(InternalSituationTypeEnum actualEnum) {
        init(actualEnum.getType(), actualEnum.getPropertyKeys());
    }

    private boolean isValidExternalId(String type) {
        if (type.startsWith(CUSTOM_EXTERNAL_ID_PREFIX) && isValidExternalTypeForm(type)) {
            return true;
        }

        return false;
    }

    private boolean isValidExternalTypeForm(String type) {
        // split drops trailing empty strings, so "external/vendor/" gives two parts and fails the
        // count. "external//door" gives three parts with an empty company part, which is rejected
        // below, and a fourth segment also fails the count.
        String[] typeParts = type.split(CUSTOM_EXTERNAL_TYPE_DELIMITER);
        if (typeParts.length != CUSTOM_EXTERNAL_ID_REQUIRED_ELEMENTS) {
            return false;
        }

        if (hasCompanyNameElement(typeParts[1]) && hasCustomTypeElement(typeParts[2])) {
            return true;
        }

        return false;
    }

    private boolean hasCompanyNameElement(String companyNameElement) {
        // The company part may not contain any whitespace, while the custom type part is rejected
        // only when it is all whitespace. So "external/vendor/door open" passes and "external/my
        // vendor/door" does not.
        if (companyNameElement == null || companyNameElement.isEmpty() || StringUtils.containsWhitespace(companyNameElement)) {
            return false;
        }

        return true;
    }

    private boolean hasCustomTypeElement(String customTypeElement) {
        if (customTypeElement == null || customTypeElement.isEmpty() || StringUtils.isWhitespace(customTypeElement)) {
            return false;
        }

        return true;
    }
}
