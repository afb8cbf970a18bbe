package com.meldavik.vms.shell;

import com.meldavik.vms.shell.api.Environment;
import com.meldavik.vms.shell.api.SubShell;
import com.meldavik.vms.util.shell.CommandHandler;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One console session: reads command lines, runs the named commands and prints what they answer
 * to its writer. A line is split into words at white space, and quotes ("..." or '...') keep a
 * word together. The first word names the command: one of the entered sub shell's commands, else
 * the latest registered command of that name whose parameters fit the number of words. "help"
 * lists the commands and "exit" leaves a sub shell. An unknown command, words that don't fit and
 * a failing command print an error and the session goes on.
 */
public class ShellSession {
    private static final Logger LOG = LoggerFactory.getLogger(ShellSession.class);

    private final ShellPrintWriter out;
    private final Environment environment = new MapEnvironment();
    private final Deque<SubShell> subShells = new ArrayDeque<>();

    public ShellSession(ShellPrintWriter out) {
        this.out = out;
    }

    /**
     * Runs each line read until the input ends, showing the prompt before each; a failing
     * prompt prints an error and the session goes on.
     */
    public void run(BufferedReader in) throws IOException {
        while (true) {
            try {
                out.print(prompt());
            } catch (Throwable ex) {
                // A sub shell whose state can't be shown ends only that prompt.
                LOG.debug("Prompt failed", ex);
                error("Prompt failed: " + ex);
            }
            out.flush();
            String line = in.readLine();
            if (line == null) {
                return;
            }
            execute(line);
        }
    }

    public String prompt() {
        SubShell subShell = subShells.peek();
        return subShell == null ? "vms> " : "[" + subShell.state() + "] " + subShell.prompt();
    }

    /**
     * Runs one command line; errors are printed, never thrown.
     */
    public void execute(String line) {
        try {
            List<String> words = split(line);
            if (words.isEmpty()) {
                return;
            }
            String name = words.get(0);
            List<String> args = words.subList(1, words.size());
            if (name.equals("help")) {
                help();
            } else if (name.equals("exit")) {
                if (subShells.isEmpty()) {
                    error("Not in a sub shell");
                } else {
                    subShells.pop();
                }
            } else {
                run(name, args);
            }
        } catch (UsageException | ConversionUtil.ConversionException ex) {
            error(ex.getMessage());
        } catch (Throwable ex) {
            // Whatever a command throws (Navigator's pushdm throws NoSuchMethodError) ends only
            // that command, not the console.
            LOG.debug("Command {} failed", line, ex);
            error("Command failed: " + ex);
        } finally {
            out.flush();
        }
    }

    private void run(String name, List<String> args) throws Exception {
        List<CommandHandler> candidates = candidates(name);
        if (candidates.isEmpty()) {
            throw new UsageException("Unknown command: " + name + " (help lists the commands)");
        }
        CommandHandler handler = candidates.stream()
                .filter(h -> fits(h, args.size()))
                .findFirst()
                .orElseThrow(() -> new UsageException("Wrong number of arguments for " + name + "; usage: "
                        + candidates.stream().map(ShellSession::usage).distinct().collect(Collectors.joining(" or "))));
        Object result = handler.invoke(bind(handler, args));
        if (result instanceof SubShell) {
            subShells.push((SubShell) result);
        } else if (result != null) {
            out.println(result);
        }
    }

    /**
     * The entered sub shell's commands of that name, then the registered ones, latest first.
     */
    private List<CommandHandler> candidates(String name) {
        List<CommandHandler> candidates = new ArrayList<>();
        if (!subShells.isEmpty()) {
            CommandHandlerUtil.commandsOf(subShells.peek()).stream()
                    .filter(h -> h.getName().equals(name))
                    .forEach(candidates::add);
        }
        List<CommandHandler> registered = CommandHandlerUtil.getHandlers(name);
        for (int i = registered.size() - 1; i >= 0; i--) {
            candidates.add(registered.get(i));
        }
        return candidates;
    }

    /**
     * A command takes one word for each parameter other than the writer and the environment, and a
     * last array parameter any number of words; with optional parameters fewer words are enough.
     */
    private static boolean fits(CommandHandler handler, int words) {
        List<Class<?>> params = wordParameters(handler);
        boolean array = !params.isEmpty() && params.get(params.size() - 1).isArray();
        int needed = array ? params.size() - 1 : params.size();
        if (words > needed && !array) {
            return false;
        }
        return words >= needed || handler.isOptionalParams();
    }

    private Object[] bind(CommandHandler handler, List<String> args) throws ConversionUtil.ConversionException {
        Class<?>[] types = handler.getMethod().getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == ShellPrintWriter.class) {
                values[i] = out;
            } else if (type == Environment.class) {
                values[i] = environment;
            } else if (type.isArray() && i == types.length - 1) {
                Object array = Array.newInstance(type.getComponentType(), Math.max(0, args.size() - next));
                for (int j = 0; next < args.size(); j++) {
                    Array.set(array, j, ConversionUtil.convert(args.get(next++), type.getComponentType()));
                }
                values[i] = array;
            } else if (next < args.size()) {
                values[i] = ConversionUtil.convert(args.get(next++), type);
            } else if (type.isPrimitive()) {
                throw new ConversionUtil.ConversionException("Missing " + type.getName() + " argument for "
                        + handler.getName() + "; usage: " + usage(handler));
            }
        }
        return values;
    }

    private static List<Class<?>> wordParameters(CommandHandler handler) {
        List<Class<?>> params = new ArrayList<>();
        for (Class<?> type : handler.getMethod().getParameterTypes()) {
            if (type != ShellPrintWriter.class && type != Environment.class) {
                params.add(type);
            }
        }
        return params;
    }

    /**
     * The command's name and the types of the words it takes, e.g. "dcs [String]" or
     * "lcr String String...".
     */
    private static String usage(CommandHandler handler) {
        StringBuilder usage = new StringBuilder(handler.getName());
        List<Class<?>> params = wordParameters(handler);
        for (int i = 0; i < params.size(); i++) {
            Class<?> type = params.get(i);
            boolean array = type.isArray() && i == params.size() - 1;
            String word = array ? type.getComponentType().getSimpleName() + "..." : type.getSimpleName();
            usage.append(' ').append(handler.isOptionalParams() ? "[" + word + "]" : word);
        }
        return usage.toString();
    }

    private void help() {
        OutputTable table = OutputTable.builder()
                .title("Commands")
                .columns("Command", "Description")
                .shellPrintWriter(out)
                .build();
        List<CommandHandler> handlers = new ArrayList<>();
        if (!subShells.isEmpty()) {
            handlers.addAll(CommandHandlerUtil.commandsOf(subShells.peek()));
        }
        handlers.addAll(CommandHandlerUtil.getHandlers());
        handlers.stream()
                .sorted(Comparator.comparing(CommandHandler::getName))
                .map(h -> List.of(usage(h), h.getDescription()))
                .distinct()
                .forEach(row -> table.addRow(row.get(0), row.get(1)));
        table.addRow("help", "List the commands");
        table.addRow("exit", "Leave the sub shell");
        table.print();
    }

    private void error(String message) {
        out.println("Error: " + message);
    }

    /**
     * Splits a line into words at white space; quotes keep a word together and are dropped.
     */
    static List<String> split(String line) throws UsageException {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        for (char c : line.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    word.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (quote != 0) {
            throw new UsageException("Unterminated quote " + quote);
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }

    /**
     * A line that names no command or doesn't fit it.
     */
    static class UsageException extends Exception {
        UsageException(String message) {
            super(message);
        }
    }

    /**
     * The session's variables; a value may be null.
     */
    private static class MapEnvironment implements Environment {
        private final Map<String, Object> values = new HashMap<>();

        @Override
        public Object get(String key) {
            return values.get(key);
        }

        @Override
        public void set(String key, Object value) {
            values.put(key, value);
        }
    }
}
