package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.serenity.types.SerenityCode;

import java.util.Optional;

/**
 * A query or path parameter parsed from its text when the request comes in. Text that does not
 * parse answers the request with INVALID_VALUE instead of reaching the handler.
 *
 * @param <T> the parsed type
 */
public abstract class BaseParam<T> {

    private final String originalValue;
    private final T value;

    protected BaseParam(String input) {
        this.originalValue = input;
        T parsed = null;
        try {
            parsed = parse(input);
        } catch (RuntimeException ex) {
            Preconditions.check(false, SerenityCode.INVALID_VALUE, "Invalid value: " + input);
        }
        this.value = parsed;
    }

    /**
     * @throws RuntimeException when the text is not a valid value
     */
    protected abstract T parse(String input);

    public T getValue() {
        return value;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    /**
     * The value of a parameter that may be left out of the request (Jersey passes null then).
     */
    public static <T> Optional<T> optionalOf(BaseParam<T> param) {
        return param == null ? Optional.empty() : Optional.ofNullable(param.getValue());
    }

    @Override
    public String toString() {
        return originalValue;
    }
}
