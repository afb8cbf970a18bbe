package com.meldavik.vms.util.osgi;

import com.meldavik.vms.util.Resource;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register a command handler of the older form with the console
 * ({@link com.meldavik.vms.util.shell.CommandHandlerUtil}).
 */
public abstract class CommandHandlerUtil {
    private static final Logger LOG = LoggerFactory.getLogger(CommandHandlerUtil.class);

    public static Resource registerHandler(Object handler, String scope, String... commands) {
        LOG.info("Registering a command handler for {}:{}", scope, Arrays.toString(commands));
        // Each listed name is a public method of the handler; the console offers it as scope:name
        // and as the plain name. Closing the returned resource removes the commands again.
        Runnable registration = com.meldavik.vms.util.shell.CommandHandlerUtil.registerHandler(handler, scope, commands);
        return registration::run;
    }
}
