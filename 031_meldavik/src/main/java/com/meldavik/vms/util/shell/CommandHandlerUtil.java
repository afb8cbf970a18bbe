package com.meldavik.vms.util.shell;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The console's command registry, one per JVM: objects register their {@link Command} methods
 * here and the console looks commands up by name.
 */
public final class CommandHandlerUtil {
    private static final Logger LOG = LoggerFactory.getLogger(CommandHandlerUtil.class);

    /**
     * Handlers by command name, in order of registration. Several handlers may share a name (other
     * parameter counts, or other objects); the console takes the latest that fits.
     */
    private static final Map<String, List<CommandHandler>> HANDLERS = new TreeMap<>();

    private CommandHandlerUtil() {
    }

    /**
     * Registers every {@link Command} method of the handler. A handler of the same class registered
     * earlier (the component before a soft restart created it again) loses its commands.
     */
    public static void registerHandlers(Object handler) {
        List<CommandHandler> commands = commandsOf(handler);
        synchronized (HANDLERS) {
            HANDLERS.values().forEach(list -> list.removeIf(
                    h -> h.getTarget() != handler && h.getTarget().getClass() == handler.getClass()));
            HANDLERS.values().removeIf(List::isEmpty);
            commands.forEach(CommandHandlerUtil::add);
        }
        LOG.info("Registered commands {} of {}",
                commands.stream().map(CommandHandler::getName).collect(Collectors.toList()),
                handler.getClass().getSimpleName());
    }

    /**
     * Registers the older commands: the public methods of the handler with the given names, each
     * under scope:name and under its plain name. Running the returned action removes them again.
     */
    public static Runnable registerHandler(Object handler, String scope, String... names) {
        List<CommandHandler> commands = new ArrayList<>();
        for (String name : names) {
            List<Method> methods = Arrays.stream(handler.getClass().getMethods())
                    .filter(m -> m.getName().equals(name))
                    .collect(Collectors.toList());
            if (methods.isEmpty()) {
                LOG.warn("{} has no public method {} to register", handler.getClass().getName(), name);
            }
            for (Method method : methods) {
                commands.add(new CommandHandler(handler, method, scope + ":" + name, "", false));
                commands.add(new CommandHandler(handler, method, name, "", false));
            }
        }
        synchronized (HANDLERS) {
            commands.forEach(CommandHandlerUtil::add);
        }
        return () -> {
            synchronized (HANDLERS) {
                HANDLERS.values().forEach(list -> list.removeAll(commands));
                HANDLERS.values().removeIf(List::isEmpty);
            }
        };
    }

    /**
     * The {@link Command} methods of an object, of its class and superclasses; a command method
     * overridden in a subclass counts once.
     */
    public static List<CommandHandler> commandsOf(Object handler) {
        List<CommandHandler> commands = new ArrayList<>();
        List<Method> seen = new ArrayList<>();
        for (Class<?> c = handler.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Command command = method.getAnnotation(Command.class);
                boolean overridden = seen.stream().anyMatch(m -> m.getName().equals(method.getName())
                        && Arrays.equals(m.getParameterTypes(), method.getParameterTypes()));
                if (command != null && !overridden && !method.isBridge()) {
                    seen.add(method);
                    String name = command.name().isEmpty() ? method.getName() : command.name();
                    commands.add(new CommandHandler(handler, method, name, command.description(),
                            command.optionalParams()));
                }
            }
        }
        return commands;
    }

    /**
     * The handlers registered under the name, earliest first.
     */
    public static List<CommandHandler> getHandlers(String name) {
        synchronized (HANDLERS) {
            return new ArrayList<>(HANDLERS.getOrDefault(name, List.of()));
        }
    }

    /**
     * Every registered handler, by command name.
     */
    public static List<CommandHandler> getHandlers() {
        synchronized (HANDLERS) {
            return HANDLERS.values().stream().flatMap(List::stream).collect(Collectors.toList());
        }
    }

    private static void add(CommandHandler command) {
        HANDLERS.computeIfAbsent(command.getName(), n -> new ArrayList<>()).add(command);
    }
}
