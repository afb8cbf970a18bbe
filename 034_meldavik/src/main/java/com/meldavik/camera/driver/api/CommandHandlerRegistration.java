package com.meldavik.camera.driver.api;

import java.util.function.Consumer;

/**
 * A driver's console commands, registered through DriverEnvironment.registerCommandHandler.
 */
public interface CommandHandlerRegistration {

    /**
     * Takes the commands off the console.
     */
    void unregister();

    /**
     * Where the commands write their output.
     */
    Consumer<String> getConsumer();
}
