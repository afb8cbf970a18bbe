package com.meldavik.vms.util.shell;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One command of the console: a method of an object under the name typed to run it.
 */
public class CommandHandler {
    private final Object target;
    private final Method method;
    private final String name;
    private final String description;
    private final boolean optionalParams;

    public CommandHandler(Object target, Method method, String name, String description, boolean optionalParams) {
        this.target = target;
        this.method = method;
        this.name = name;
        this.description = description;
        this.optionalParams = optionalParams;
        // Commands of package-private classes and protected command methods are still callable.
        method.setAccessible(true);
    }

    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isOptionalParams() {
        return optionalParams;
    }

    /**
     * Calls the method with the given arguments; what the method throws is thrown as it is.
     */
    public Object invoke(Object... args) throws Exception {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof Exception) {
                throw (Exception) ex.getCause();
            }
            if (ex.getCause() instanceof Error) {
                throw (Error) ex.getCause();
            }
            throw ex;
        }
    }
}
