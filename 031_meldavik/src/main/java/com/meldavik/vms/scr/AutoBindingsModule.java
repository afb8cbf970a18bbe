package com.meldavik.vms.scr;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.inject.AbstractModule;
import com.google.inject.ConfigurationException;
import com.google.inject.ImplementedBy;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.ProvidedBy;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;
import com.google.inject.name.Names;
import com.google.inject.spi.Dependency;
import com.google.inject.spi.InjectionPoint;
import com.google.inject.util.Types;
import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.inject.Component;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the given {@link Component} classes: each as a singleton of its own class, and as the
 * types it serves (its {@code service} types, or else every interface and superclass it has). A
 * type served by one component is bound to it directly; every served type also gets a Set of all
 * its components. An interface marked {@link Cardinality} optional is given as an Optional, one
 * marked multiple as a Set, even when nothing implements it. Of several components serving a type,
 * the one that alone names it among its service types is bound to it. A component that implements
 * Provider of T serves T through its get. A class level Named gives every binding a named twin.
 */
public class AutoBindingsModule extends AbstractModule {
    private static final Logger LOG = LoggerFactory.getLogger(AutoBindingsModule.class);

    private final List<Class<?>> components;
    private final Set<Class<?>> cardinalityTypes;
    private final Set<Class<?>> excluded;
    /** Served type to the components serving it, in the order given. */
    private final SetMultimap<TypeLiteral<?>, Class<?>> served = LinkedHashMultimap.create();
    /** Served type to the Provider components whose get supplies it. */
    private final SetMultimap<TypeLiteral<?>, Class<?>> provided = LinkedHashMultimap.create();
    private final Set<Key<?>> keys = new HashSet<>();
    /** Named keys that two components claim: neither is bound under that name. */
    private final Set<Key<?>> clashingNames = new HashSet<>();

    @SuppressWarnings({"rawtypes", "unchecked"})
    public AutoBindingsModule(Collection<Class> classes) {
        this((Collection) classes, Set.of(), Set.of());
    }

    /**
     * @param cardinalityTypes interfaces marked {@link Cardinality}, bound even with no component
     * @param excluded components that were left out, which must not be created just in time
     */
    public AutoBindingsModule(Collection<Class<?>> classes, Set<Class<?>> cardinalityTypes, Set<Class<?>> excluded) {
        this.components = new ArrayList<>(classes);
        this.cardinalityTypes = new LinkedHashSet<>(cardinalityTypes);
        this.excluded = excluded;
        components.forEach(this::plan);
        keys.removeAll(clashingNames);
        clashingNames.forEach(key -> LOG.error("Several components are named {}; none is bound by that name", key));
        served.keySet().stream().filter(type -> served.get(type).size() == 1 || isOne(type) || declaredBy(type).isPresent())
                .forEach(type -> keys.add(Key.get(type)));
        for (Class<?> type : this.cardinalityTypes) {
            Cardinality cardinality = type.getAnnotation(Cardinality.class);
            if (cardinality.optional()) {
                keys.add(Key.get(Types.newParameterizedType(Optional.class, type)));
            } else if (cardinality.multiple()) {
                keys.add(Key.get(Types.setOf(type)));
            }
        }
    }

    private static boolean isOne(TypeLiteral<?> type) {
        Cardinality cardinality = type.getRawType().getAnnotation(Cardinality.class);
        return cardinality != null && (cardinality.optional() || cardinality.single());
    }

    /**
     * The component that, alone among several serving the type, names it in its service types.
     */
    private Optional<Class<?>> declaredBy(TypeLiteral<?> type) {
        List<Class<?>> naming = new ArrayList<>();
        for (Class<?> cls : served.get(type)) {
            if (Arrays.asList(annotation(cls).map(Component::service).orElse(new Class<?>[0])).contains(type.getRawType())) {
                naming.add(cls);
            }
        }
        return served.get(type).size() > 1 && naming.size() == 1 ? Optional.of(naming.get(0)) : Optional.empty();
    }

    public List<Class<?>> getComponents() {
        return components;
    }

    private static Optional<Component> annotation(Class<?> cls) {
        return Optional.ofNullable(cls.getAnnotation(Component.class));
    }

    private static boolean isAssisted(Class<?> cls) {
        return annotation(cls).map(c -> c.assistedFactory() != Void.class).orElse(false);
    }

    private static Optional<String> name(Class<?> cls) {
        com.google.inject.name.Named guiceName = cls.getAnnotation(com.google.inject.name.Named.class);
        if (guiceName != null) {
            return Optional.of(guiceName.value());
        }
        return Optional.ofNullable(cls.getAnnotation(javax.inject.Named.class)).map(javax.inject.Named::value);
    }

    /**
     * The types a component serves: its service types where given, else every interface and
     * superclass, leaving out Object, Guice's own types and types that are not fully specified.
     */
    static List<TypeLiteral<?>> serviceTypes(Class<?> cls) {
        TypeLiteral<?> literal = TypeLiteral.get(cls);
        Set<Class<?>> raw = new LinkedHashSet<>();
        Class<?>[] given = annotation(cls).map(Component::service).orElse(new Class<?>[0]);
        if (given.length > 0) {
            raw.addAll(Arrays.asList(given));
        } else {
            for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
                if (c != cls) {
                    raw.add(c);
                }
                collectInterfaces(c, raw);
            }
        }
        List<TypeLiteral<?>> types = new ArrayList<>();
        for (Class<?> type : raw) {
            if (type.isAssignableFrom(cls) && !isFrameworkType(type)) {
                TypeLiteral<?> supertype = literal.getSupertype(type);
                if (isFullySpecified(supertype.getType())) {
                    types.add(supertype);
                }
            }
        }
        return types;
    }

    private static void collectInterfaces(Class<?> cls, Set<Class<?>> into) {
        for (Class<?> iface : cls.getInterfaces()) {
            if (into.add(iface)) {
                collectInterfaces(iface, into);
            }
        }
    }

    private static boolean isFrameworkType(Class<?> type) {
        return type.getName().startsWith("com.google.inject.") || type.getName().startsWith("javax.inject.");
    }

    private static boolean isFullySpecified(Type type) {
        if (type instanceof Class) {
            return true;
        } else if (type instanceof ParameterizedType) {
            return Arrays.stream(((ParameterizedType) type).getActualTypeArguments()).allMatch(AutoBindingsModule::isFullySpecified);
        } else if (type instanceof GenericArrayType) {
            return isFullySpecified(((GenericArrayType) type).getGenericComponentType());
        }
        return !(type instanceof TypeVariable) && !(type instanceof WildcardType);
    }

    /**
     * The T of a component that implements Provider of T, if it does.
     */
    private static Optional<TypeLiteral<?>> providedType(Class<?> cls) {
        for (Class<?> providerType : Arrays.asList(com.google.inject.Provider.class, javax.inject.Provider.class)) {
            if (providerType.isAssignableFrom(cls)) {
                Type type = TypeLiteral.get(cls).getSupertype(providerType).getType();
                if (type instanceof ParameterizedType) {
                    Type provided = ((ParameterizedType) type).getActualTypeArguments()[0];
                    if (isFullySpecified(provided)) {
                        return Optional.of(TypeLiteral.get(provided));
                    }
                }
            }
        }
        return Optional.empty();
    }

    private void plan(Class<?> cls) {
        if (isAssisted(cls)) {
            keys.add(Key.get(annotation(cls).get().assistedFactory()));
            return;
        }
        keys.add(Key.get(cls));
        List<TypeLiteral<?>> types = new ArrayList<>(serviceTypes(cls));
        providedType(cls).ifPresent(type -> {
            provided.put(type, cls);
            types.add(type);
        });
        for (TypeLiteral<?> type : types) {
            served.put(type, cls);
            keys.add(Key.get(Types.setOf(type.getType())));
            Cardinality cardinality = type.getRawType().getAnnotation(Cardinality.class);
            if (cardinality != null && cardinality.optional()) {
                keys.add(Key.get(Types.newParameterizedType(Optional.class, type.getType())));
            }
        }
        name(cls).ifPresent(name -> {
            keys.add(Key.get(cls, Names.named(name)));
            types.forEach(type -> {
                if (!keys.add(Key.get(type, Names.named(name)))) {
                    clashingNames.add(Key.get(type, Names.named(name)));
                }
            });
        });
    }

    /**
     * True where every dependency of the component is bound here or can be created just in time.
     */
    public boolean isSatisfied(Class<?> cls) {
        return isAssisted(cls) || missingDependency(TypeLiteral.get(cls), new HashSet<>()).isEmpty();
    }

    /**
     * The first dependency of the type that can't be had, if any.
     */
    public Optional<Key<?>> missingDependency(TypeLiteral<?> type, Set<TypeLiteral<?>> visiting) {
        if (!visiting.add(type)) {
            return Optional.empty();
        }
        List<InjectionPoint> points = new ArrayList<>();
        try {
            points.add(InjectionPoint.forConstructorOf(type));
            points.addAll(InjectionPoint.forInstanceMethodsAndFields(type));
        } catch (ConfigurationException ex) {
            return Optional.of(Key.get(type));
        }
        for (InjectionPoint point : points) {
            if (point.isOptional()) {
                continue;
            }
            for (Dependency<?> dependency : point.getDependencies()) {
                Key<?> key = dependency.getKey();
                if (key.getAnnotationType() != Assisted.class && !dependency.isNullable() && !canHave(key, visiting)) {
                    return Optional.of(key);
                }
            }
        }
        return Optional.empty();
    }

    private boolean canHave(Key<?> key, Set<TypeLiteral<?>> visiting) {
        if (keys.contains(key)) {
            return true;
        }
        if (key.getAnnotationType() != null) {
            return false;
        }
        TypeLiteral<?> type = key.getTypeLiteral();
        Class<?> raw = type.getRawType();
        if (raw == Injector.class) {
            return true;
        }
        if ((raw == com.google.inject.Provider.class || raw == javax.inject.Provider.class)
                && type.getType() instanceof ParameterizedType) {
            return canHave(Key.get(((ParameterizedType) type.getType()).getActualTypeArguments()[0]), visiting);
        }
        if (raw.isAnnotationPresent(ImplementedBy.class) || raw.isAnnotationPresent(ProvidedBy.class)) {
            return true;
        }
        if (raw.isInterface() || raw.isPrimitive() || Modifier.isAbstract(raw.getModifiers()) || excluded.contains(raw)
                || annotation(raw).isPresent()) {
            return false;
        }
        return missingDependency(type, visiting).isEmpty();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void configure() {
        for (Class<?> cls : components) {
            if (isAssisted(cls)) {
                Class<?> factory = annotation(cls).get().assistedFactory();
                if (factory.isInterface()) {
                    FactoryModuleBuilder builder = new FactoryModuleBuilder();
                    serviceTypes(cls).forEach(type -> builder.implement((TypeLiteral) type, (Class) cls));
                    install(builder.build(factory));
                } else {
                    LOG.warn("Assisted factory {} of {} is not an interface", factory.getName(), cls.getName());
                }
                continue;
            }
            bind(cls).in(Singleton.class);
            name(cls).ifPresent(name -> bind((Key) Key.get(cls, Names.named(name))).to(cls));
            // A Provider's T is bound once, under its class name, and each key it serves links there.
            providedType(cls).ifPresent(type -> bind((Key) Key.get(type, Names.named(cls.getName())))
                    .toProvider((Class) cls).in(Singleton.class));
        }

        for (Class<?> type : cardinalityTypes) {
            Cardinality cardinality = type.getAnnotation(Cardinality.class);
            if (cardinality.optional()) {
                OptionalBinder.newOptionalBinder(binder(), type);
            } else if (cardinality.multiple()) {
                Multibinder.newSetBinder(binder(), type);
            }
        }

        for (TypeLiteral<?> type : served.keySet()) {
            Set<Class<?>> impls = served.get(type);
            Multibinder set = Multibinder.newSetBinder(binder(), (TypeLiteral) type);
            impls.forEach(cls -> bindTo(set.addBinding(), type, cls));
            Cardinality cardinality = type.getRawType().getAnnotation(Cardinality.class);
            boolean one = isOne(type);
            if (one && impls.size() > 1 && !impls.stream().allMatch(cls -> name(cls).isPresent())) {
                LOG.error("{} may have one component but has {}; binding the first", type, impls);
            }
            Class<?> first = declaredBy(type).orElse(impls.iterator().next());
            if (cardinality != null && cardinality.optional()) {
                bindTo(OptionalBinder.newOptionalBinder(binder(), (TypeLiteral) type).setBinding(), type, first);
            } else if ((impls.size() == 1 || one || declaredBy(type).isPresent()) && !components.contains(type.getType())) {
                bindTo(bind((TypeLiteral) type), type, first);
            }
            for (Class<?> cls : impls) {
                name(cls).map(name -> Key.get(type, Names.named(name))).filter(key -> !clashingNames.contains(key))
                        .ifPresent(key -> bindTo(bind((Key) key), type, cls));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void bindTo(com.google.inject.binder.LinkedBindingBuilder builder, TypeLiteral<?> type, Class<?> cls) {
        if (provided.containsEntry(type, cls)) {
            builder.to(Key.get(type, Names.named(cls.getName())));
        } else {
            builder.to(cls);
        }
    }
}
