package com.meldavik.vms.util.shell;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a console command. The object holding it calls
 * {@link CommandHandlerUtil#registerHandlers(Object)}; a sub shell's commands are found on the sub
 * shell itself. A parameter of type {@link ShellPrintWriter} receives the console's output, one of
 * type Environment the console's variables; every other parameter takes one typed word, and a last
 * array parameter takes all remaining words.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
    /**
     * The name typed at the console; when empty, the method's name.
     */
    String name() default "";

    /**
     * Shown by the console's help.
     */
    String description() default "";

    /**
     * Trailing parameters may be left out; they are then null.
     */
    boolean optionalParams() default false;
}
