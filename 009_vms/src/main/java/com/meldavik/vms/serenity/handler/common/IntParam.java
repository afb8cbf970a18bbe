package com.meldavik.vms.serenity.handler.common;

/**
 * An integer request parameter.
 */
public class IntParam extends BaseParam<Integer> {

    public IntParam(String input) {
        super(input);
    }

    @Override
    protected Integer parse(String input) {
        return Integer.valueOf(input.trim());
    }
}
