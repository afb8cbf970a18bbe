package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper around the situation type.
 *
 */
public class SituationType {
    private static final Logger LOG = LoggerFactory.getLogger(SituationType.class);

    private static final String CUSTOM_EXTERNAL_TYPE_DELIMITER = "/";
    private static final String CUSTOM_EXTERNAL_ID_PREFIX = "external/";
    private static final int CUSTOM_EXTERNAL_ID_REQUIRED_ELEMENTS = 3;

    private String type;
    private Set<EventPropertyKey> propertyKeys;

    /**
     * Create a new SituationType from a string. If the string is neither a known internal type
     * nor a valid custom type, then an IllegalArgumentException is thrown.
     *
     * @param type The string representing the situation type.
     */
    @JsonCreator
    public SituationType(String type) {
        // Null throws NullPointerException and empty throws IllegalArgumentException before any
        // lookup.
        Preconditions.checkArgument(!Preconditions.checkNotNull(type).isEmpty());
        validateAndSet(type);
    }

    /**
     * Create a new SituationType from an internal situation type enum.
     *
     * @param situationTypeEnum An internal situation type enum.
     */
    public SituationType(InternalSituationTypeEnum situationTypeEnum) {
        // Goes through the string path, so the enum's own type string must pass validation again.
        this(situationTypeEnum.getType());
    }

    /**
     * Get the situation type string representation.
     *
     * @return The situation type as a string.
     */
    @JsonValue
    public String getType() {
        return type;
    }

    /**
     * Get the system property keys associated to this situation type.
     *
     * @return The property keys.
     */
    public Set<EventPropertyKey> getPropertyKeys() {
        return propertyKeys;
    }

    /**
     * Convenience method to create a SituationType from a string. Returns an empty Optional
     * if {@link SituationType#SituationType(String)} throws.
     *
     * @param type The string representing the situation type.
     * @return An object wrapping the SituationType object or empty if the string does not
     * represent a valid instance.
     */
    public static Optional<SituationType> fromString(String type) {
        // Catches every exception, including the null and empty checks, so bad input gives an
        // empty Optional; the constructor still logs an error for unsupported strings.
        try {
            return Optional.of(new SituationType(type));
        } catch (Exception ex) {
            return Optional.empty();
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

        return Objects.equal(this.type, that.type)
            && Objects.equal(this.propertyKeys, that.propertyKeys);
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
        return Objects.hashCode(type, propertyKeys);
    }

    private void validateAndSet(String type) {
        Optional<InternalSituationTypeEnum> internalId = InternalSituationTypeEnum.fromString(type);
        if (internalId.isPresent()) {
            // Known types take the enum's canonical string and property keys rather than the input
            // text.
            init(internalId.get().getType(), internalId.get().getPropertyKeys());
        } else if (isValidExternalId(type)) {
            // External types carry no system property keys; the set is the shared immutable empty
            // set.
            init(type, Collections.emptySet());
        } else {
            String message = String.format("Failed to create SituationId object. "
                    + "The situation ID [%s] is not supported.", type);
            LOG.error(message);
            throw new IllegalArgumentException(message);
        }
    }

    private void init(String type, Set<EventPropertyKey> propKeys) {
        // Newlines are removed and the ends trimmed only after validation, so a stored type may
        // differ from the checked text.
        this.type = type.replaceAll("\n", "").trim();
        this.propertyKeys = propKeys;
    }

    /**
     * Test to see if a custom situation id is valid.
     *
     * <ol>
     * <li>The situation id starts with "external/"</li>
     * <li>The string separated by '/' has exactly three elements.</li>
     * <li>The second element contains the company name.</li>
     * <li>The third element contains the situation name.</li>
     * </ol>
     *
     * @param type The string representing the external situation type.
     * @return True if the type is a valid custom situation id; false otherwise.
     */
    public static boolean isValidExternalId(String type) {
        return type.startsWith(CUSTOM_EXTERNAL_ID_PREFIX)
            && isValidExternalTypeForm(type);
    }

    /**
     * Whether the string names a situation type the system accepts: one of its own types or a
     * well formed custom external type. Unlike fromString it logs nothing for a bad string.
     *
     * @param type The string representing the situation type; null is not valid.
     * @return True if a SituationType can be made from it.
     */
    public static boolean isValidSituation(String type) {
        return type != null
            && (InternalSituationTypeEnum.fromString(type).isPresent() || isValidExternalId(type));
    }

    private static boolean isValidExternalTypeForm(String type) {
        // Counting slashes is needed because split drops trailing empty strings: "external/a/b/"
        // splits into 3 parts but has 3 slashes, so it is rejected.
        final int countOfSlashes = StringUtils.countMatches(type, CUSTOM_EXTERNAL_TYPE_DELIMITER);
        String[] typeParts = type.split(CUSTOM_EXTERNAL_TYPE_DELIMITER);

        // Needs exactly "external/<company>/<name>", each part 1 to 64 characters; "external//x"
        // fails because its company part is empty.
        if (countOfSlashes == 2
           && typeParts.length == CUSTOM_EXTERNAL_ID_REQUIRED_ELEMENTS
           && hasCompanyNameElement(typeParts[1])
           && hasCustomTypeElement(typeParts[2])
           ) {
            return true;
        }

        return false;
    }

    private static boolean hasCompanyNameElement(String companyNameElement) {
        // The length limit is below 65, so 64 characters is the largest accepted.
        return (companyNameElement != null
            && !companyNameElement.isEmpty()
            && companyNameElement.length() < 65);
    }

    private static boolean hasCustomTypeElement(String customTypeElement) {
        return (customTypeElement != null
            && !customTypeElement.isEmpty()
            && customTypeElement.length() < 65);
    }
}
