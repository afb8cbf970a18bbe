/*
 * Registers this component's command handlers on activation and offers a "nash" sub-shell that
 * walks a live object graph by reflection. The sub-shell holds a current context object, which
 * starts as the shell itself, and a stack of earlier contexts. cd moves into a field of the
 * context or into a service looked up by name in the indexer's index, and pushd/popd save and
 * restore contexts around it. The listing and printing commands briefly pushd into a field, print,
 * then popd. Method calls find a declared method by name and argument count, convert the string
 * words through mapArgs (where "$name" refers to an environment variable), and then either print
 * the result and store it as "?" or push it as the new context.
 */
package com.meldavik.vms.shell.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.scr.IndexerModule;
import com.meldavik.vms.shell.ConversionUtil;
import com.meldavik.vms.shell.api.Environment;
import com.meldavik.vms.shell.api.SubShell;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class Navigator {
    private static final Logger LOG = LoggerFactory.getLogger(Navigator.class);

    /**
     * Source of the index that absolute "/name" destinations in cd are looked up in.
     */
    private IndexerModule indexer;

    @Inject
    public Navigator(IndexerModule indexer) {
        this.indexer = indexer;
    }

    @Activate
    public void start() {
        LOG.info("Starting Navigator");
        CommandHandlerUtil.registerHandlers(this);
    }

    @Command(description = "Enter the Navigator shell")
    public SubShell nash() {
        // Each call builds a new shell with its own context and stack, so separate sessions never
        // share navigation state.
        return new NavigatorShell();
    }

    public class NavigatorShell implements SubShell {
        /**
         * The object that every command reads, reflects over or replaces; it starts as the shell
         * itself, so a first ls lists the shell's own context and stack fields.
         */
        private Object context;
        private Stack<Object> stack;

        public NavigatorShell() {
            this.context = this;
            this.stack = new Stack<>();
        }

        @Command(description = "Switch to the given context and push the current context onto the stack")
        public boolean pushd(String dest) throws Exception {
            // The push happens before cd, so the stack grows even when cd fails; pc, printMap,
            // printList and ls rely on this when they call popd without checking cd's result.
            this.stack.push(this.context);
            return this.cd(dest);
        }

        @Command(description = "Pop the top of the context stack and set the current context to that value")
        public void popd() {
            // Stack.pop throws EmptyStackException when nothing has been pushed.
            this.context = this.stack.pop();
        }

        @Command(description = "Change context to the given value; relative values are interpreted as fields of the current "
                    + "context; a value starting with '/' is interpreted as a service interface to look up")
        public boolean cd(String dest) throws Exception {
            // "." keeps the current context and counts as success.
            if (dest.equals(".")) {
                return true;
            }

            if (dest.startsWith("/")) {
                // If the destination begins with a slash, use the remainder of
                // the string as the name of a service interface to look up in
                // the index
                String realDest = dest.replaceFirst("/", "");
                // Only the first slash is removed, so "/Foo" looks up "Foo" in the index.
                Object object = indexer.getIndex().get(realDest);
                if (object == null) {
                    System.out.println("No service found");
                    return false;
                } else {
                    this.context = object;
                    return true;
                }
            } else {
                // Otherwise, iterate through fields of current context (up the
                // inheritance hierarchy)
                for (Class<?> clazz : getContextClasses()) {
                    // Look for a field with name matching the given destination
                    Field field = Arrays.stream(clazz.getDeclaredFields())
                            .filter(f -> f.getName().equals(dest)).findFirst()
                            .orElse(null);
                    // The first class in getContextClasses' order that declares the name wins, so
                    // a superclass field is found before a same-named field of the context's own
                    // class.
                    if (field != null) {
                        // Make sure field is accessible, then set context to
                        // that field's value
                        field.setAccessible(true);
                        // A null field value is not entered; the context stays, as for a
                        // service that is not found.
                        Object value = field.get(this.context);
                        if (value == null) {
                            System.out.println("Field is null");
                            return false;
                        }
                        this.context = value;
                        return true;
                    }
                }

                // Field not found
                System.out.println("No such field");
                return false;
            }
        }

        @Command(description = "If the context is a list, cd to the Nth item in the list")
        public void cdl(int index) {
            // Any other context is ignored silently; an index out of range throws from List.get.
            if (this.context instanceof List) {
                this.context = ((List) this.context).get(index);
            }
        }

        @SuppressWarnings("rawtypes")
        @Command(description = "If the context is a map, cd to the value corresponding to given key in the map")
        public void cdm(String key) throws Throwable {
            if (this.context instanceof Map) {
                Map contextAsMap = (Map) this.context;
                // An empty map throws IllegalArgumentException here, because the key's target type
                // is taken from the map's first key.
                Object firstKey = CollectionUtils.firstFrom(contextAsMap.keySet()).orElseThrow(IllegalArgumentException::new);
                // The typed text is converted to the first key's class, so in an Integer-keyed map
                // "5" can match the key 5; a map with mixed key types is matched only against that
                // one class.
                Object convertedKey = ConversionUtil.convert(key, firstKey.getClass());
                if (contextAsMap.containsKey(convertedKey)) {
                    this.context = contextAsMap.get(convertedKey);
                } else {
                    System.out.println("No such key");
                }
            }
        }

        @Command(description = "List the fields of the given context", optionalParams = true)
        public void ls(ShellPrintWriter printWriter, String field) throws Exception {
            // If an argument was passed to ls, cd to it
            if (field != null) {
                // If cd fails, the context stays put and the current context is listed; popd below
                // still balances because pushd always pushes.
                pushd(field);
            }

            // Print a table listing the name, class, and abbreviated value of
            // each field of the current context. Field values are abbreviated
            // to 40 characters

            OutputTable table = OutputTable.builder().title("Listing of " + context.getClass().getSimpleName())
                    .column("Field").column("Class").column("Value").shellPrintWriter(printWriter).build();

            // Fields come from every class in the hierarchy, superclasses first and the context's
            // own class last.
            for (Class<?> clazz : getContextClasses()) {
                for (Field fld : clazz.getDeclaredFields()) {
                    fld.setAccessible(true);
                    // String.valueOf turns a null field into "null", and abbreviate cuts longer
                    // texts to 40 characters including the ellipsis.
                    table.addRow(new Object[] { fld.getName(), fld.getType().getSimpleName(),
                            StringUtils.abbreviate(String.valueOf(fld.get(this.context)), 40) });
                }
            }

            table.print();

            // If an argument was passed to ls, popd
            if (field != null) {
                popd();
            }
        }

        @Command(description = "List the methods of the current context")
        public void lsm(ShellPrintWriter printWriter) {
            // Print a table listing the name of each method, the types of its
            // arguments, and its return type

            OutputTable table = OutputTable.builder().title("Listing of methods on " + context.getClass().getSimpleName())
                    .column("Method").column("Args").column("Return").shellPrintWriter(printWriter).build();

            for (Class<?> clazz : getContextClasses()) {
                for (Method method : clazz.getDeclaredMethods()) {
                    // Declared methods of every class are listed, private ones included; the
                    // argument types use simple names while the return type uses the full class
                    // name.
                    table.addRow(new Object[] { method.getName(), Arrays.stream(method.getParameterTypes())
                            .map(Class::getSimpleName).collect(Collectors.toList()), method.getReturnType().getName() });
                }
            }

            table.print();
        }

        private List<Class<?>> getContextClasses() {
            // getAllSuperclasses returns a new list running from the direct superclass up to
            // Object, and the context's own class is appended last; cd, ls, lsm and invk all
            // search in this order.
            List<Class<?>> classes = ClassUtils.getAllSuperclasses(context.getClass());
            classes.add(context.getClass());
            return classes;
        }

        @Command(name = "pc", description = "Print the contents of a field")
        public void print(ShellPrintWriter printWriter, String field) throws Exception {
            // The field is printed only when cd entered it; the unconditional popd is still
            // balanced by pushd's push.
            if (pushd(field)) {
                // This is the project's own StringUtils, not the commons-lang3 class imported
                // above.
                printWriter.println(com.meldavik.vms.util.StringUtils.toStringViaReflection(this.context));
            }
            popd();
        }

        @SuppressWarnings("rawtypes")
        @Command(description = "Print the contents of a map field")
        public void printMap(ShellPrintWriter printWriter, String field) throws Exception {
            // pushd's result is ignored, so if the field cannot be entered, the current context is
            // examined instead.
            pushd(field);
            if (this.context instanceof Multimap) {
                // A Multimap is swapped for its asMap view so that each key appears once with its
                // whole collection; popd below discards this replacement.
                this.context = ((Multimap) this.context).asMap();
            }

            if (this.context instanceof Map) {
                OutputTable table = OutputTable.builder().title("Field " + field).column("Key").column("Value")
                        .shellPrintWriter(printWriter).build();
                ((Map) this.context).forEach((key, value) -> table.addRow(new Object[] { key, value }));
                table.print();
            }
            popd();
        }

        @SuppressWarnings("rawtypes")
        @Command(description = "Print the contents of a list field")
        public void printList(ShellPrintWriter printWriter, String field) throws Exception {
            pushd(field);
            if (this.context instanceof List) {
                OutputTable table = OutputTable.builder().title("Field " + field).column("Index").column("Value")
                        .shellPrintWriter(printWriter).build();
                List list = (List) this.context;
                // Rows carry the zero-based index, matching the numbering that cdl expects.
                for (int i = 0; i < list.size(); i++) {
                    table.addRow(new Object[] { i, list.get(i) });
                }
                table.print();
            }
            popd();
        }

        @SuppressWarnings("rawtypes")
        @Command(description = "Converts the current context, which must be an Iterable, Stream, or an array, to a list for easier navigation")
        public void convertToList() {
            // Iterable is checked first, so a List context is copied too; ImmutableList.copyOf
            // rejects null elements with a NullPointerException.
            if (context instanceof Iterable) {
                context = ImmutableList.copyOf((Iterable<?>) context);
            } else if (context instanceof Stream) {
                // Collecting consumes the stream, so the old context cannot be used again.
                context = ((Stream) context).collect(Collectors.toList());
            } else if (context.getClass().isArray()) {
                // Only object arrays pass this cast; a primitive array such as int[] throws
                // ClassCastException.
                context = ImmutableList.copyOf((Object[]) context);
            }
        }

        private Object invk(Environment env, String method, String... args) throws Exception {
            // The first method in hierarchy order with the given name and parameter count is used,
            // so same-count overloads resolve to whichever is found first; no match raises
            // NoSuchMethodError, which im catches as a Throwable.
            Method mt = getContextClasses().stream()
                    .flatMap(cls -> Arrays.stream(cls.getDeclaredMethods())).filter(m -> m.getName().equals(method))
                    .filter(m -> m.getParameterTypes().length == args.length).findFirst()
                    .orElseThrow(NoSuchMethodError::new);
            boolean accessible = mt.isAccessible();
            // Private methods can be called; the earlier accessibility flag is put back after a
            // normal return.
            mt.setAccessible(true);
            // Generic parameter types are passed so that a List<Integer> parameter keeps its
            // element type for conversion.
            List<Object> argsMapped = mapArgs(env, args, mt.getGenericParameterTypes());
            Object ret = mt.invoke(this.context, argsMapped.toArray());
            mt.setAccessible(accessible);
            return ret;
        }

        private List<Object> mapArgs(Environment env, String[] args, Type[] parameterTypes) throws ConversionUtil.ConversionException {
            // A mutable copy is needed because plain parameters consume words from its front.
            List<String> argsList = new ArrayList<>(Arrays.asList(args));
            List<Object> ret = new ArrayList<>();

            for (Type type : parameterTypes) {
                // An array parameter takes every remaining word too, unless its one word names a
                // variable that already holds such an array.
                boolean arrayOfWords = type instanceof Class && ((Class<?>) type).isArray()
                        && !(argsList.size() == 1 && argsList.get(0).startsWith("$")
                                && ((Class<?>) type).isInstance(env.get(argsList.get(0).substring(1))));
                // Example: for push(int[] xs) with words "1 2 3", arrayOfWords is true, the
                // component type is int, and all three words become one int[3]; with the single
                // word "$a" where a holds an int[], the Class branch passes that array itself.
                if (type instanceof ParameterizedType || type instanceof GenericArrayType || arrayOfWords) {
                    Type componentType = getComponentType(type);
                    Preconditions.checkArgument(componentType instanceof Class, "Cannot convert to type", type);

                    // Not supporting any variable-length args stuff; rather we
                    // are converting all remaining input to the same value type
                    // (e.g. push(int ... ints) and push(List<Int> ints) would
                    // be treated the same)
                    List<Object> elements = new ArrayList<>();
                    for (String arg : argsList) {
                        // A "$name" word uses the environment value only when it fits the
                        // component type; otherwise the whole word, "$" included, is converted as
                        // text.
                        if (arg.charAt(0) == '$') {
                            Object possible = env.get(arg.substring(1));
                            if (possible != null && ((Class<?>) componentType).isAssignableFrom(possible.getClass())) {
                                elements.add(possible);
                                continue;
                            }
                        }
                        elements.add(ConversionUtil.convert(arg, (Class<?>) componentType));
                    }

                    // returning a list for ParameterizedTypes and an array of the
                    // component type for arrays. There may be well-known cases where a
                    // raw type is expected but getComponentType does not deal
                    // with them
                    Object array = Array.newInstance((Class<?>) componentType, elements.size());
                    for (int i = 0; i < elements.size(); i++) {
                        Array.set(array, i, elements.get(i));
                    }
                    // A List parameter receives the element list, while an array parameter
                    // receives the new array of the component type; Array.set unwraps boxed values
                    // for primitive arrays.
                    ret.add((type instanceof ParameterizedType) ? elements : array);
                    // All remaining words go to this parameter, so a plain parameter after it
                    // finds none left, and remove(0) throws IndexOutOfBoundsException.
                    argsList.clear();
                } else if (type instanceof Class) {
                    // Each plain parameter takes exactly one word, in order.
                    String next = argsList.remove(0);
                    if (next.charAt(0) == '$') {
                        Object possible = env.get(next.substring(1));
                        if (possible != null && ((Class<?>) type).isAssignableFrom(possible.getClass())) {
                            ret.add(possible);
                            continue;
                        }
                    }
                    ret.add(ConversionUtil.convert(next, (Class<?>) type));
                } else {
                    // Reached for types such as a bare type variable or a wildcard.
                    throw new IllegalArgumentException("Cannot convert type " + type.getTypeName());
                }
            }

            return ret;
        }

        private Type getComponentType(Type type) {
            if (type instanceof ParameterizedType) {
                // Only List<T> parameters are accepted; a Map<K,V> or Set<T> fails here.
                Preconditions.checkArgument(((ParameterizedType) type).getRawType().equals(List.class),
                        "Cannot convert to type", type);
                // The first type argument is returned; if it is not a Class, for example a
                // wildcard, the check in mapArgs rejects it.
                return ((ParameterizedType) type).getActualTypeArguments()[0];
            } else if (type instanceof GenericArrayType) {
                return ((GenericArrayType) type).getGenericComponentType();
            } else if (type instanceof Class && ((Class<?>) type).isArray()) {
                return ((Class<?>) type).getComponentType();
            } else {
                throw new IllegalArgumentException("Cannot convert to type " + type.getTypeName());
            }
        }

        @Command(description = "Invoke a method on the given context and print its results")
        public void im(Environment env, String method, String... args) throws Exception {
            try {
                Object returnValue = invk(env, method, args);
                // The result is kept under "?" so that later commands can pass it as "$?".
                env.set("?", returnValue);
                System.out.println(String.valueOf(returnValue));
            } catch (Throwable t) {
                System.out.println("Caught exception:");
                // Any failure, including NoSuchMethodError and conversion errors, is printed with
                // its stack trace to standard output instead of being thrown.
                t.printStackTrace(System.out);
            }
        }

        @Command(description = "Invoke a method on the given context and set its result as the new context, saving "
                    + "the current context in the context stack")
        public void pushdm(Environment env, String method, String... args) throws Exception {
            // Unlike im, exceptions from lookup, conversion or the call itself propagate to the
            // caller.
            Object ret = invk(env, method, args);
            // A null result is not pushed, and the context stays unchanged.
            if (ret == null) {
                System.out.println("Return was null");
            } else {
                this.stack.push(this.context);
                this.context = ret;
            }

        }

        @Command(description = "Store into the given key in the environment the value of the given field")
        public void store(Environment env, String key, String fieldOfContext) throws Exception {
            // The field's value is stored only when cd enters the field; the context is then
            // restored.
            if (pushd(fieldOfContext)) {
                // The environment gets the field's object itself, and popd then returns to the
                // previous context.
                env.set(key, this.context);
                popd();
            }
        }

        @Command(description = "Switch context into a variable from the environment")
        public void restore(Environment env, String key) {
            // A missing key or a null value leaves the context unchanged; nothing is pushed, so
            // popd does not come back here.
            Object object = env.get(key);

            if (object != null) {
                this.context = object;
            }
        }

        @Override
        public String prompt() {
            return "nash> ";
        }

        @Override
        public String state() {
            // The state shows the context's simple class name, for example "ArrayList" after cd
            // into a list field.
            return this.context.getClass().getSimpleName();
        }
    }
}
