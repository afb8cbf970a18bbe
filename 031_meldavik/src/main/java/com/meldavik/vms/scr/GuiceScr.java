package com.meldavik.vms.scr;

import com.google.common.reflect.ClassPath;
import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service component runtime on Guice: finds the {@link Component} classes under the root
 * package on the class path (a comma-separated list of packages, where one marked with "!" is
 * left out, so each program takes its own part of the shared class path), leaves out those whose {@link Condition} fails, those another
 * component overrides and those whose dependencies can't be had, and binds and starts the rest.
 */
public class GuiceScr extends AbstractModule {
    private static final Logger LOG = LoggerFactory.getLogger(GuiceScr.class);

    private final String rootPackage;

    public GuiceScr(String rootPackage) {
        this.rootPackage = rootPackage;
    }

    @Override
    protected void configure() {
        List<Class<?>> found = new ArrayList<>();
        Set<Class<?>> cardinalityTypes = new LinkedHashSet<>();
        scan(found, cardinalityTypes);

        Set<Class<?>> excluded = new HashSet<>();
        List<Class<?>> candidates = new ArrayList<>();
        for (Class<?> cls : found) {
            if (conditionPasses(cls)) {
                candidates.add(cls);
            } else {
                LOG.info("Leaving out {}: its condition fails", cls.getName());
                excluded.add(cls);
            }
        }

        // Overrides are applied among the components that can run, so an overriding component
        // that is itself left out leaves the one it overrides in place.
        AutoBindingsModule bindings;
        List<Class<?>> components;
        Set<Class<?>> overridden;
        while (true) {
            overridden = new HashSet<>();
            for (Class<?> cls : candidates) {
                overridden.add(cls.getAnnotation(Component.class).overrides());
            }
            components = new ArrayList<>(candidates);
            components.removeAll(overridden);
            Set<Class<?>> unavailable = new HashSet<>(excluded);
            unavailable.addAll(overridden);
            bindings = new AutoBindingsModule(components, cardinalityTypes, unavailable);
            List<Class<?>> unsatisfied = new ArrayList<>();
            for (Class<?> cls : components) {
                if (!bindings.isSatisfied(cls)) {
                    Optional<Key<?>> missing = bindings.missingDependency(TypeLiteral.get(cls), new HashSet<>());
                    LOG.info("Leaving out {}: nothing provides {}", cls.getName(), missing.map(Key::toString).orElse("?"));
                    unsatisfied.add(cls);
                }
            }
            if (unsatisfied.isEmpty()) {
                break;
            }
            candidates.removeAll(unsatisfied);
            excluded.addAll(unsatisfied);
        }
        for (Class<?> cls : candidates) {
            Class<?> replaced = cls.getAnnotation(Component.class).overrides();
            if (candidates.contains(replaced)) {
                LOG.info("Leaving out {}: {} overrides it", replaced.getName(), cls.getName());
            }
        }

        install(bindings);
        install(new LifecycleModule());
        install(new IndexerModule());
        List<Class<?>> created = new ArrayList<>(components);
        created.removeIf(cls -> cls.getAnnotation(Component.class).assistedFactory() != Void.class);
        install(new LateBindingModule(created));
    }

    private void scan(List<Class<?>> components, Set<Class<?>> cardinalityTypes) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = GuiceScr.class.getClassLoader();
        }
        try {
            for (ClassPath.ClassInfo info : ClassPath.from(loader).getAllClasses()) {
                if (!inScope(info.getPackageName())) {
                    continue;
                }
                Class<?> cls;
                try {
                    cls = Class.forName(info.getName(), false, loader);
                } catch (Throwable ex) {
                    LOG.debug("Can't load {}", info.getName(), ex);
                    continue;
                }
                if (cls.isAnnotationPresent(Cardinality.class)) {
                    cardinalityTypes.add(cls);
                }
                if (cls.isAnnotationPresent(Component.class) && !cls.isInterface()
                        && !Modifier.isAbstract(cls.getModifiers())) {
                    components.add(cls);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        components.sort(Comparator.comparing(Class::getName));
        LOG.info("Found {} components under {}", components.size(), rootPackage);
    }

    private boolean inScope(String packageName) {
        boolean included = false;
        for (String root : rootPackage.split(",")) {
            root = root.trim();
            boolean exclusion = root.startsWith("!");
            if ((packageName + ".").startsWith(root.substring(exclusion ? 1 : 0) + ".")) {
                if (exclusion) {
                    return false;
                }
                included = true;
            }
        }
        return included;
    }

    /**
     * Calls the static method the condition names, on its target or else on the class itself, and
     * compares the result with the passing value; a condition that can't be called fails.
     */
    static boolean conditionPasses(Class<?> cls) {
        Condition condition = cls.getAnnotation(Condition.class);
        if (condition == null) {
            return true;
        }
        Class<?> target = condition.target() == Void.class ? cls : condition.target();
        String[] args = condition.args();
        try {
            for (Method method : target.getMethods()) {
                if (!method.getName().equals(condition.method()) || !Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                Object result;
                if (method.isVarArgs() && params.length == 1) {
                    result = method.invoke(null, (Object) args);
                } else if (params.length == args.length && Arrays.stream(params).allMatch(p -> p == String.class)) {
                    result = method.invoke(null, (Object[]) args);
                } else {
                    continue;
                }
                return Objects.equals(result, condition.passingValue());
            }
            LOG.warn("Condition {} of {} names no static method that takes {}", condition.method(), cls.getName(),
                    Arrays.toString(args));
        } catch (Exception ex) {
            LOG.warn("Condition {} of {} failed", condition.method(), cls.getName(), ex);
        }
        return false;
    }
}
