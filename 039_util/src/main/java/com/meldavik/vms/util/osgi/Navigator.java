/*
 * Provides shell commands for walking a live object graph by reflection. A current context object
 * starts as the Navigator itself and is replaced by following a declared field, by looking up
 * registered services whose interface name ends with a given suffix, by picking a list item, or by
 * taking the result of a reflected method call. A stack keeps earlier contexts so pushd, pushdm
 * and popd can move back. The listing and printing commands that take a target push it, show it as
 * an OutputTable or a string, then pop back. Commands are registered on activation and released on
 * deactivation.
 */
package com.meldavik.vms.util.osgi;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.OutputTable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.felix.service.command.Descriptor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class Navigator {
    private static final Logger LOG = LoggerFactory.getLogger(Navigator.class);

    private Resource cmds;
    /**
     * Starts at the Navigator itself, so ls and lsm work before any cd; every command reads or
     * replaces this field.
     */
    private Object context = this;
    /**
     * Holds the contexts saved by pushd and pushdm; each popd restores the most recent one, and
     * popping an empty stack throws EmptyStackException.
     */
    private Stack<Object> stack = new Stack<>();
    private BundleContext ctx;

    @Activate
    public void start(BundleContext ctx) {
        LOG.info("Starting Navigator");
        this.ctx = ctx;
        // Hands this object, the scope "nav" and the command names to CommandHandlerUtil; the
        // returned Resource is kept only so stop can close it.
        this.cmds = CommandHandlerUtil.registerHandler(this, "nav", "ls", "cd", "pushd", "popd", "lsm", "im", "pushdm", "print", "printList", "printMap", "convertToList", "cdl");
    }

    @Deactivate
    public void stop() {
        this.cmds.close();
    }

    @Descriptor("Switch to the given context and push the current context onto the stack")
    public boolean pushd(final String dest) throws Exception {
        // The push happens before cd runs, so even when cd returns false the stack holds the
        // unchanged context and a following popd leaves things as they were.
        this.stack.push(this.context);
        return this.cd(dest);
    }

    @Descriptor("Pop the top of the context stack and set the current context to that value")
    public void popd() {
        this.context = this.stack.pop();
    }

    @Descriptor("Change context to the given value; relative values are interpreted as fields of the current context; a value starting with '/' is interpreted as a service interface to look up")
    public boolean cd(final String dest) throws Exception {
        if (dest.equals(".")) {
            return true;
        }
        else if (dest.startsWith("/")) {
            // Only the leading slash is removed; the rest is matched as a suffix of each
            // objectClass name, so "/Navigator" matches "com.meldavik.vms.util.osgi.Navigator" and
            // any other interface ending in "Navigator".
            final String realDest = dest.replaceFirst("/", "");
            ServiceReference<?>[] allServiceReferences = this.ctx.getAllServiceReferences(null, null);
            // Every matching service object is fetched with getService, not only the first one.
            List<?> collect = Arrays.stream(allServiceReferences).filter(sr -> Arrays
                    .stream((String[])sr.getProperty("objectClass"))
                    .anyMatch(s -> s.endsWith(realDest)))
                    .map(this.ctx::getService)
                    .collect(Collectors.toList());

            if (collect.isEmpty()) {
                System.out.println("No service found");
                return false;
            }
            else if (collect.size() == 1) {
                this.context = collect.get(0);
            }
            else {
                System.out.println("Multiple matches: " + collect);
                // With several matches the context becomes the list itself, so cdl can then choose
                // one by index.
                this.context = collect;
            }
        }
        else {
            // Only fields declared by the context's own class are searched, not inherited ones.
            Field field = this.context.getClass().getDeclaredField(dest);
            if (field == null) {
                System.out.println("No such field");
                return false;
            }

            boolean isAccessible = field.isAccessible();
            // Accessibility is forced on just for the read and put back to its earlier value right
            // after.
            field.setAccessible(true);

            Object value = field.get(this.context);

            field.setAccessible(isAccessible);

            // A null field value is not entered; the context stays, as for a service that is not
            // found.
            if (value == null) {
                System.out.println("Field is null");
                return false;
            }
            this.context = value;
        }

        return true;
    }

    @Descriptor("If the context is a list, cd to the Nth item in the list")
    public void cdl(@Descriptor("Index of the item to cd to") final int index) {
        if (this.context instanceof List) {
            // An index outside the list throws IndexOutOfBoundsException; a context that is not a
            // list is left unchanged with no message.
            this.context = ((List) this.context).get(index);
        }
    }

    @Descriptor("List the fields of the current context")
    public void ls() throws Exception {
        OutputTable table = new OutputTable.Builder()
                .header("Listing of " + this.context.getClass().getSimpleName())
                .column("Field")
                .column("Class")
                .column("Value")
                .build();

        for (Field fld : this.context.getClass().getDeclaredFields()) {
            boolean isAccessible = fld.isAccessible();
            fld.setAccessible(true);
            // Values go through String.valueOf, so null shows as "null", and are cut to 40
            // characters with an ellipsis.
            table.addRow(
                    fld.getName(),
                    fld.getType().getSimpleName(),
                    StringUtils.abbreviate(String.valueOf(fld.get(this.context)), 40)
            );
            fld.setAccessible(isAccessible);
        }
        table.print(System.out::println);
    }

    @Descriptor("List the fields of the given context")
    public void ls(@Descriptor("Context to list; See 'cd' for details") final String field) throws Exception {
        // The target is entered only for the listing and the previous context is restored
        // afterwards; if cd returns false, ls lists the unchanged current context.
        this.pushd(field);
        this.ls();
        this.popd();
    }

    @Descriptor("List the methods of the current context")
    public void lsm() {
        OutputTable table = new OutputTable.Builder()
                .header("Listing of methods on " + this.context.getClass().getSimpleName())
                .column("Method")
                .column("Args")
                .column("Return")
                .build();

        for (Method method : this.context.getClass().getDeclaredMethods()) {
            // Parameter types are shown as a list of simple names, while the return type uses the
            // fully qualified name.
            table.addRow(
                    method.getName(),
                    Arrays.stream(method.getParameterTypes()).map(Class::getSimpleName).collect(Collectors.toList()),
                    method.getReturnType().getName()
            );
        }
        table.print(System.out::println);
    }

    @Descriptor("Print the contents of a field")
    public void print(final String field) throws Exception {
        if (this.pushd(field)) {
            System.out.println(String.valueOf(this.context));
        }
        // popd runs whatever pushd returned, because pushd always pushed before trying cd.
        this.popd();
    }

    @Descriptor("Print the contents of a map field")
    public void printMap(final String field) throws Exception {
        this.pushd(field);

        if (this.context instanceof Multimap) {
            // A Multimap is replaced by its asMap view, so each key appears once with its
            // collection of values; the popd below restores the original context anyway.
            this.context = ((Multimap) this.context).asMap();
        }

        // A context that is neither a map nor a multimap prints nothing.
        if (this.context instanceof Map) {
            OutputTable table = new OutputTable.Builder()
                    .header("Field " + field)
                    .column("Key")
                    .column("Value")
                    .build();
            ((Map)this.context).forEach(table::addRow);
            table.print(System.out::println);
        }

        this.popd();
    }

    @Descriptor("Print the contents of a list field")
    public void printList(final String field) throws Exception {
        this.pushd(field);
        if (this.context instanceof List) {
            OutputTable table = new OutputTable.Builder()
                    .header("Field " + field)
                    .column("Index")
                    .column("Value")
                    .build();
            final List<?> list = (List<?>)this.context;
            for (int i = 0; i < list.size(); ++i) {
                table.addRow(i, list.get(i));
            }
            table.print(System.out::println);
        }
        this.popd();
    }

    @Descriptor("Converts the current context, which must be a Iterable or an array, to a list for easier navigation")
    public void convertToList() {
        if (this.context instanceof Iterable) {
            // ImmutableList.copyOf rejects null elements with a NullPointerException, so iterables
            // or arrays holding nulls cannot be converted; other contexts are left as they are.
            this.context = ImmutableList.copyOf((Iterable)this.context);
        } else if (this.context.getClass().isArray()) {
            this.context = ImmutableList.copyOf((Object[])this.context);
        }
    }

    private Object invk(final String method, final String... args) throws Exception {
        // Picks the first declared method with the given name and parameter count, so overloads
        // with the same count are not told apart and inherited methods are not seen; throws
        // NoSuchMethodError when nothing matches.
        Method mt = Arrays.stream(this.context.getClass().getDeclaredMethods())
                .filter(m -> m.getName().equals(method))
                .filter(m -> m.getParameterTypes().length == args.length)
                .findFirst()
                .orElseThrow(NoSuchMethodError::new);

        boolean accessible = mt.isAccessible();
        mt.setAccessible(true);
        // Arguments are passed as the raw strings, so only methods whose parameters accept a
        // String can be called; other parameter types make invoke throw IllegalArgumentException.
        Object ret = mt.invoke(this.context, (Object[])args);
        mt.setAccessible(accessible);

        return ret;
    }

    @Descriptor("Invoke a method on the given context and print its results")
    public void im(@Descriptor("Method to invoke") final String method,
                   @Descriptor("Arguments to provide to the method") final String... args) throws Exception {

        // Any Throwable, including the NoSuchMethodError from invk and exceptions wrapped by
        // invoke, is printed to standard output instead of reaching the shell.
        try {
            System.out.println(String.valueOf(invk(method, args)));
        } catch (Throwable t) {
            System.out.println("Caught exception:");
            t.printStackTrace(System.out);
        }
    }

    @Descriptor("Invoke a method on the given context and set its result as the new context, saving the current context in the context stack")
    public void pushdm(final String method, final String... args) throws Exception {
        // Unlike im, failures from invk propagate to the caller.
        Object ret = this.invk(method, args);

        // A null result is not entered: neither the stack nor the context changes.
        if (ret == null) {
            System.out.println("Return was null");
        } else {
            this.stack.push(this.context);
            this.context = ret;
        }
    }

}
