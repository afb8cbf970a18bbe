package com.meldavik.vms.util.exceptional;

/**
 * Allows you to perform an action without having to specify a return type
 */
public interface Action {

    /**
     * May throw any checked exception; callers such as Suppressor catch it instead of declaring
     * each type.
     */
    void act() throws Exception;
}
