/*
 * Offers shell commands under the "scr2" scope that read the Declarative Services runtime's
 * description and configuration DTOs. list prints every configuration sorted by short class name,
 * followed by components with no configuration. info prints the state, interfaces and references
 * of one configuration by id. rca traces unsatisfied references back to a root cause. The runtime
 * arrives through bindScr before start registers the commands, and two helpers shorten class names
 * and turn state codes into words for all three.
 */
package com.meldavik.vms.util.osgi;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.OutputTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.felix.service.command.Descriptor;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ScrSubstitute {
    private static final Logger LOG = LoggerFactory.getLogger(ScrSubstitute.class);
    private ServiceComponentRuntime scr;
    private Resource registration;

    @Reference
    public void bindScr(final ServiceComponentRuntime s) {
        this.scr = s;
    }

    @Activate
    public void start() {
        registration = CommandHandlerUtil.registerHandler(this, "scr2", "list", "info", "rca");
    }

    @Deactivate
    public void stop() {
        registration.close();
    }

    /**
     * With exactly one '$' the part after it is returned, so "a.b.Outer$Inner" becomes "Inner";
     * otherwise the last dot-separated part is returned, so "a.b.Foo" becomes "Foo" and
     * "a.b.X$Y$Z" becomes "X$Y$Z".
     */
    private String unqualifiedClassName(final String className) {
        String[] parts = className.split("\\$");

        if (parts.length == 2) {
            return parts[1];
        }

        parts = className.split("\\.");
        return parts[parts.length - 1];

    }

    /**
     * Maps the configuration state constants 1, 2, 4 and 8 to words; any other value, including 0
     * or a combination of bits, gives "unknown".
     */
    public String stateIntToString(final int state) {
        switch (state) {
            case 1:
                return "unconfigured"; //$NON-NLS-1$
            case 2:
                return "unsatisfied reference"; //$NON-NLS-1$
            case 4:
                return "satisfied"; //$NON-NLS-1$
            case 8:
                return "active"; //$NON-NLS-1$
        }
        return "unknown"; //$NON-NLS-1$
    }

    @Descriptor("List")
    public void list() {
        LOG.trace("Scr List requested");

        OutputTable table = new OutputTable.Builder()
                .header("SCR Services")
                .column("ID")
                .column("Name")
                .column("State")
                .build();

        Collection<Triple<String,String,String>> rows = new ArrayList<>();

        // The flatMap lambda records components with no configuration in rows as a side effect, so
        // they skip the sort and are appended after all configured rows.
        this.scr.getComponentDescriptionDTOs().stream().flatMap(c -> {
            Collection<ComponentConfigurationDTO> cdtos = this.scr.getComponentConfigurationDTOs(c);
            if (cdtos.isEmpty()) {
                rows.add(Triple.of("NA", this.unqualifiedClassName(c.name), "Not configured"));
            }
            return cdtos.stream();
        }).sorted((d1,d2) -> this.unqualifiedClassName(d1.description.name).compareToIgnoreCase(this.unqualifiedClassName(d2.description.name)))
                .forEach(d -> table.addRow(d.id, unqualifiedClassName(d.description.name), stateIntToString(d.state)));
        rows.forEach(row -> table.addRow(row.getLeft(), row.getMiddle(), row.getRight()));
        table.print(System.out::println);
    }

    /**
     * Looks up a configuration by id across all components; an unknown id prints a table with only
     * its header, and any exception is logged at warn rather than shown in the shell.
     */
    public void info(final Long componentId) {
        try {
            OutputTable table = new OutputTable.Builder()
                .header("SCR Info for " + componentId)
                .column("Field")
                .column("Value")
                .build();

            Map<Long,ComponentConfigurationDTO> map = this.scr.getComponentDescriptionDTOs()
                    .stream()
                        .flatMap(c -> this.scr.getComponentConfigurationDTOs(c).stream())
                    .collect(Collectors.toMap(c -> c.id, Function.identity()));

            if (map.containsKey(componentId)) {
                ComponentConfigurationDTO d = map.get(componentId);
                table.addRow("State", stateIntToString(d.state));
                table.addRow("Class", unqualifiedClassName(d.description.implementationClass));
                Arrays.stream(d.description.serviceInterfaces)
                        .map(this::unqualifiedClassName)
                        .forEach(api -> table.addRow("Interface", api));

                Arrays.stream(d.satisfiedReferences)
                        .forEach(r -> {
                            table.addRow("Satisfied Reference", r.name);
                            // Bound services are named by their component.name property; bound
                            // services without that property are left out.
                            Arrays.stream(r.boundServices)
                                    .filter(b -> b.properties.containsKey("component.name"))
                                    .map(b -> b.properties.get("component.name"))
                                    .forEach(b -> table.addRow("Bound to", unqualifiedClassName(b.toString())));
                        });

                Arrays.stream(d.unsatisfiedReferences)
                        .forEach(r -> table.addRow("Unsatisfied Reference", r.name));
            }

            table.print(System.out::println);


        } catch (Exception ex) {
            LOG.warn("Caught ex while scr:info", ex);
        }
    }

    /**
     * Builds two multimaps: providersList maps each service interface to the components that
     * declare it, and unsatisfiedGraph maps each problem component to the interface names it still
     * needs, or to a "No Config for" marker when it has no configuration. Each problem component
     * is then traced with findRoot and grouped under the cause found.
     */
    public void rca() {
        ListMultimap<String, String> unsatisfiedGraph = ArrayListMultimap.create();
        ListMultimap<String, String> providersList = ArrayListMultimap.create();

        this.scr.getComponentDescriptionDTOs().forEach(dto -> {
            if (!ArrayUtils.isEmpty(dto.serviceInterfaces)) {
                Arrays.stream(dto.serviceInterfaces).forEach(service -> providersList.put(service, dto.name));
            }

            // Translates the reference names found in unsatisfiedReferences into the interface
            // names that providersList is keyed by.
            Map<String, String> nameToInterface = Arrays.stream(dto.references)
                    .collect(Collectors.toMap(r -> r.name, r -> r.interfaceName));

            Collection<ComponentConfigurationDTO> ccs = this.scr.getComponentConfigurationDTOs(dto);

            if (ccs.isEmpty()) {
                unsatisfiedGraph.put(dto.name, "No Config for " + dto.name);
            }

            // state bit 2 marks an unsatisfied reference
            ccs.stream().filter(cc -> (cc.state & 2) != 0)
                    .forEach(cc -> Arrays.stream(cc.unsatisfiedReferences)
                            .forEach(u -> unsatisfiedGraph.put(dto.name, nameToInterface.get(u.name))));
        });

        Multimap<String,String> rootCauses = ArrayListMultimap.create();

        unsatisfiedGraph.keySet().stream().forEach(start -> {
            // A fresh traveled set for each starting component, so names visited in one trace do
            // not cut another trace short.
            String root = findRoot(start, unsatisfiedGraph, providersList, new HashSet<>());
            rootCauses.put(root, start);
        });

        // Prints one line per root, e.g. "[No providers for com.x.Api] causing problems with [A,
        // B]" when A and B both trace to that interface.
        rootCauses.asMap().forEach((k,v) -> System.out.printf("[%s] causing problems with %s%n", k, v));

    }

    /**
     * A "No Config" marker is itself the root, an interface nobody provides yields "No providers
     * for" it, and otherwise only the first provider not yet traveled is followed recursively. A
     * provider with no unsatisfied entries returns "Unknown", which is skipped so the next needed
     * interface is tried. E.g. A needs I, B provides I, B has "No Config for B", so A's root is
     * "No Config for B". The traveled set stops cycles.
     */
    private String findRoot(final String start, final ListMultimap<String, String> unsatisfied, final ListMultimap<String, String> provided, final Set<String> traveled) {
        String unknown = "Unknown";
        traveled.add(start);

        String root = unsatisfied.get(start).stream().map(needed -> {
            if (needed.startsWith("No Config")) {
                return needed;
            }
            if (!provided.containsKey(needed)) {
                return "No providers for " + needed;
            }
            return provided.get(needed).stream().filter(next -> !traveled.contains(next)).map(next -> findRoot(next, unsatisfied, provided, traveled)).findFirst().orElse(unknown);
        }).filter(next -> !next.equals(unknown)).findFirst().orElse(unknown);

        return root;

    }
}
