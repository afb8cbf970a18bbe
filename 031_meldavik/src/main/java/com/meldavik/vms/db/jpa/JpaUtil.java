package com.meldavik.vms.db.jpa;

import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.collections.ThreadSafeMultimap;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

/**
 * Reads the JPA mappings of entity classes.
 */
final class JpaUtil {

    private JpaUtil() {
    }

    /**
     * The entity classes that removing an entity of the given class removes with it, directly or through further
     * cascades: relations marked with a REMOVE (or ALL) cascade, or with orphan removal. Classes already worked out
     * are taken from the given map, which holds each class's full list.
     */
    static Collection<Class<? extends EntityBase>> findCascadeDeletedEntities(Class<? extends EntityBase> cls,
            ThreadSafeMultimap<Class<? extends EntityBase>, Class<? extends EntityBase>> known) {
        Set<Class<? extends EntityBase>> found = new LinkedHashSet<>();
        collect(cls, known, found);
        return found;
    }

    private static void collect(Class<? extends EntityBase> cls,
            ThreadSafeMultimap<Class<? extends EntityBase>, Class<? extends EntityBase>> known,
            Set<Class<? extends EntityBase>> found) {
        for (Class<? extends EntityBase> target : directCascades(cls)) {
            if (found.add(target)) {
                Collection<Class<? extends EntityBase>> knownTargets = known.get(target);
                if (knownTargets != null) {
                    found.addAll(knownTargets);
                } else {
                    collect(target, known, found);
                }
            }
        }
    }

    private static Set<Class<? extends EntityBase>> directCascades(Class<?> cls) {
        Set<Class<? extends EntityBase>> targets = new LinkedHashSet<>();
        // Mappings are declared on the fields, of the class and of its mapped superclasses.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Class<?> targetEntity = void.class;
                boolean cascades = false;
                OneToMany oneToMany = field.getAnnotation(OneToMany.class);
                OneToOne oneToOne = field.getAnnotation(OneToOne.class);
                ManyToMany manyToMany = field.getAnnotation(ManyToMany.class);
                ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
                if (oneToMany != null) {
                    cascades = removes(oneToMany.cascade()) || oneToMany.orphanRemoval();
                    targetEntity = oneToMany.targetEntity();
                } else if (oneToOne != null) {
                    cascades = removes(oneToOne.cascade()) || oneToOne.orphanRemoval();
                    targetEntity = oneToOne.targetEntity();
                } else if (manyToMany != null) {
                    cascades = removes(manyToMany.cascade());
                    targetEntity = manyToMany.targetEntity();
                } else if (manyToOne != null) {
                    cascades = removes(manyToOne.cascade());
                    targetEntity = manyToOne.targetEntity();
                }
                if (!cascades) {
                    continue;
                }
                Class<?> target = targetEntity != void.class ? targetEntity : elementType(field);
                if (target != null && EntityBase.class.isAssignableFrom(target)) {
                    targets.add(target.asSubclass(EntityBase.class));
                }
            }
        }
        return targets;
    }

    private static boolean removes(CascadeType[] cascade) {
        return Arrays.stream(cascade).anyMatch(c -> c == CascadeType.REMOVE || c == CascadeType.ALL);
    }

    /**
     * The related class of a relation field: the field's own type, or the element (for a map, the value) type of a
     * collection.
     */
    private static Class<?> elementType(Field field) {
        if (!Collection.class.isAssignableFrom(field.getType()) && !Map.class.isAssignableFrom(field.getType())) {
            return field.getType();
        }
        Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) generic).getActualTypeArguments();
            Type element = args[args.length - 1];
            if (element instanceof Class) {
                return (Class<?>) element;
            }
            if (element instanceof ParameterizedType && ((ParameterizedType) element).getRawType() instanceof Class) {
                return (Class<?>) ((ParameterizedType) element).getRawType();
            }
        }
        return null;
    }
}
