package com.landetra.testmanagement.util;

import com.landetra.testmanagement.model.ao.ProjectTreeFolder;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;

/**
 * AO Sanitize takes an AO entity and replaces null values of fields annotated with {@link Sanitize} by an empty
 * string.
 */
public class AoSanitizer {
    private final static String GETTER_PREFIX = "get";
    private final static String SETTER_PREFIX = "set";
    private final static String EMPTY_STRING = "";
    /**
     * This is the argument array for Method.invoke, so each setter receives exactly one argument,
     * "".
     */
    private final static Object[] SANITIZE_STRING = {EMPTY_STRING};
    /**
     * Keyed by the runtime class of the instance, which for AO entities is usually a proxy class.
     * Two threads may both build a map for the same class; the maps are equivalent and the last
     * put wins.
     */
    private final static Map<Class<?>, Map<String, MethodPair>> entityMethodCache = new ConcurrentHashMap<>();
    /**
     * Shared sentinel for "nothing to sanitize", tested by identity below. It must never be
     * modified.
     */
    private final static Map<String, MethodPair> noSanitize = new HashMap<>();

    /**
     * Sanitizes a list and returns the list again sanitized
     *
     * @param listToSanitize The list to sanitize. Its items MUST be AO Entities!
     * @param <T>  The generic type of the list. For the purposes of sanitization this should ALWAYS be a subtype of an
     *             AO entity. System will skip all classes not in com.landetra.testmanagement.model.ao
     * @return The List of given sanitized entity
     */
    public static <T> List<T> sanitize(List<T> listToSanitize) {
        // A null list is returned as null. Items are sanitized in place, and the same list
        // instance is returned.
        if (listToSanitize != null) {
            for (T listItem : listToSanitize) {
                sanitize(listItem);
            }
        }
        return listToSanitize;
    }

    /**
     * Sanitizes a list and returns the list again sanitized
     *
     * @param listToSanitize The list to sanitize. Its items MUST be AO Entities!
     * @param <T>  The generic type of the list. For the purposes of sanitization this should ALWAYS be a subtype of an
     *             AO entity. System will skip all classes not in com.landetra.testmanagement.model.ao
     * @return The List of given sanitized entity
     */
    public static <T> ArrayList<T> sanitize(ArrayList<T> listToSanitize) {
        if (listToSanitize != null) {
            for (T listItem : listToSanitize) {
                sanitize(listItem);
            }
        }
        return listToSanitize;
    }

    /**
     * Sanitizes an array and returns the array again sanitized
     *
     * @param arrayToSanitize The array to sanitize. Its items MUST be AO Entities!
     * @param <T>   The generic type of the array. For the purposes of sanitization this should ALWAYS be a subtype of an
     *              AO entity. System will skip all classes not in com.landetra.testmanagement.model.ao
     * @return The sanitized given array.
     */
    public static <T> T[] sanitize(T[] arrayToSanitize) {
        if (arrayToSanitize != null) {
            for (T arrayItem : arrayToSanitize) {
                sanitize(arrayItem);
            }
        }
        return arrayToSanitize;
    }

    /**
     * Sanitizes a single item and returns the item again sanitized
     *
     * @param instanceToSanitize The instance to sanitize
     * @param <T>      The generic type of the instance. For the purposes of sanitization ATLEAST one of the interfaces
     *                 it implements will ALWAYS be in the com.landetra.testmanagement.model.ao package.
     * @return The sanitized given entity.
     */
    public static <T> T sanitize(T instanceToSanitize) {
        // Null input is returned unchanged.
        if (instanceToSanitize != null) {
            Map<String, MethodPair> fieldMap;
            Class<?> instanceClass = instanceToSanitize.getClass();

            // Checks to see if we have the entity cached. Since we use relection, this will speed up
            // system performance if needed.
            if (!entityMethodCache.containsKey(instanceClass)) {
                // We only want to grab the interface that is the AO entity to reflect against.
                Class<?> aoEntityForInstance = getEntityToSanitize(instanceToSanitize);

                // Grab the methods on the entity to work with; classes without an AO entity have none
                fieldMap = aoEntityForInstance == null
                        ? new HashMap<String, MethodPair>()
                        : AoSanitizer.createFieldMapForInstance(aoEntityForInstance);

                // Removes any field that is not annotated for sanitization
                AoSanitizer.cleanFieldMap(fieldMap);

                // If the map EMPTY, just fail completely for faster calling.
                if (fieldMap.size() == 0) {
                    // Swapping in the shared sentinel lets later calls skip reflection through the
                    // identity check below.
                    fieldMap = noSanitize;
                }

                // Classes without an AO interface are cached as well, so the interface lookup runs
                // at most once per class.
                entityMethodCache.put(instanceClass, fieldMap);
            } else {
                // Grab from the cache.
                fieldMap = entityMethodCache.get(instanceClass);
            }

            if (fieldMap != noSanitize) {
                sanitizeGenericInstance(fieldMap, instanceToSanitize);
            }
        }

        return instanceToSanitize;
    }

    /**
     * Finds the interface of the instance that is in the com.landetra.testmanagement.model.ao package.
     *
     * @param instance The instance we are getting the entity for
     * @return The class to sanitize, or null if there is none
     */
    private static Class<?> getEntityToSanitize(Object instance) {
        // getInterfaces returns only interfaces the class declares directly, not those of
        // superclasses. If several interfaces are in the AO package, the last one found is used.
        Class<?>[] interfaces = instance.getClass().getInterfaces();
        Class<?> classToSanitize = null;

        Package pkg = ProjectTreeFolder.class.getPackage();
        for (Class<?> actualInterface : interfaces) {
            if (actualInterface.getPackage().equals(pkg)) {
                classToSanitize = actualInterface;
            }
        }

        return classToSanitize;
    }

    /**
     * Takes an entity and returns a Map of field names with their corresponding getter and setter.
     *
     * @param instance The AO entity to reflect against
     * @return A Map of {@link MethodPair}s
     */
    private static Map<String, MethodPair> createFieldMapForInstance(Class<?> instance) {
        // getMethods also returns inherited public methods. The declaring-class test keeps only
        // methods declared on the entity interface itself or on Entity.
        Method[] methods = instance.getMethods();
        Map<String, MethodPair> orderedMethods = new HashMap<>();

        for (Method actualMethod : methods) {
            String actualMethodName = actualMethod.getName();
            Class<?> declaringClass = actualMethod.getDeclaringClass();
            Annotation[] annotations = actualMethod.getAnnotations();
            String fieldName = null;

            if (actualMethodName.startsWith(GETTER_PREFIX) && (declaringClass.equals(instance) || declaringClass.equals(Entity.class))) {
                for (Annotation actualAnnotation : annotations) {
                    if (actualAnnotation instanceof Accessor) {
                        // The Accessor/Mutator value is the key, so a getter and setter pair up by
                        // AO column name even when their method names differ. With no value, the
                        // prefix is stripped instead, e.g. getName becomes "Name".
                        fieldName = ((Accessor) actualAnnotation).value();
                        break;
                    }
                }

                if (fieldName == null || fieldName.length() == 0) {
                    fieldName = actualMethodName.replaceFirst(GETTER_PREFIX, EMPTY_STRING);
                }

                // Getters and setters can come back in any order, so either one may create the
                // pair and the other fills it in.
                if (orderedMethods.containsKey(fieldName)) {
                    orderedMethods.get(fieldName).setGetter(actualMethod);
                } else {
                    orderedMethods.put(fieldName, new MethodPair(actualMethod, null));
                }
            } else if (actualMethodName.startsWith(SETTER_PREFIX) && (declaringClass.equals(instance) || declaringClass.equals(Entity.class))) {
                for (Annotation actualAnnotation : annotations) {
                    if (actualAnnotation instanceof Mutator) {
                        fieldName = ((Mutator) actualAnnotation).value();
                        break;
                    }
                }

                if (fieldName == null || fieldName.length() == 0) {
                    fieldName = actualMethodName.replaceFirst(SETTER_PREFIX, EMPTY_STRING);
                }

                if (orderedMethods.containsKey(fieldName)) {
                    orderedMethods.get(fieldName).setSetter(actualMethod);
                } else {
                    orderedMethods.put(fieldName, new MethodPair(null, actualMethod));
                }
            }
        }

        return orderedMethods;
    }

    /**
     * Removes any fields that are not annotated with {@link Sanitize}
     *
     * @param fieldMap The Map to clean
     */
    private static void cleanFieldMap(Map<String, MethodPair> fieldMap) {
        Iterator<Map.Entry<String, MethodPair>> iterator = fieldMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, MethodPair> entry = iterator.next();
            // Pairs missing a getter or a setter are dropped too, because hasSanitizeAnnotation
            // returns false for them.
            if (!entry.getValue().hasSanitizeAnnotation()) {
                iterator.remove();
            }
        }
    }

    /**
     * Runs the getters and setters of the field map against the given AO instance.
     *
     * @param fieldMap The Method to run against the AO type
     * @param instance The AO type to run against
     * @param <T>      The AO type to sanitize
     */
    private static <T> void sanitizeGenericInstance(Map<String, MethodPair> fieldMap, T instance) {
        // Only null values are replaced. Existing strings, including "", are left as they are.
        for (MethodPair actualMethodPair : fieldMap.values()) {
            try {
                String fieldValue = (String) actualMethodPair.getGetter().invoke(instance);

                if (fieldValue == null) {
                    actualMethodPair.getSetter().invoke(instance, SANITIZE_STRING);
                }
            } catch (Exception e) {
                // Fields that cannot be read or written are skipped.
            }
        }
    }

    /**
     * A MethodPair contains an AO fields getter and setter
     */
    static class MethodPair {
        private Method getter;
        private Method setter;

        public MethodPair(Method getter, Method setter) {
            this.getter = getter;
            this.setter = setter;
        }

        public Method getGetter() {
            return getter;
        }

        public Method getSetter() {
            return setter;
        }

        public void setGetter(Method getter) {
            this.getter = getter;
        }

        public void setSetter(Method setter) {
            this.setter = setter;
        }

        /**
         * Checks to see if this method pair should be sanitized. This checks BOTH the getter and the setter because a
         * setter and getter should both have either the annotation or not.
         *
         * @return Should we sanitize this
         */
        public boolean hasSanitizeAnnotation() {

            // Its possible to have more than just a getter or a setter. But we really are only worried about both.
            if (getter != null && setter != null) {
                // The annotation on either the getter or the setter is enough to sanitize the
                // field.
                Annotation[] getterAnnotations = getter.getAnnotations();

                for (Annotation actualGetterAnnotation : getterAnnotations) {
                    if (actualGetterAnnotation instanceof Sanitize) {
                        return true;
                    }
                }

                Annotation[] setterAnnotations = setter.getAnnotations();

                for (Annotation actualSetterAnnotation : setterAnnotations) {
                    if (actualSetterAnnotation instanceof Sanitize) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * RUNTIME retention is what lets getAnnotations see this marker through reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Sanitize {
    }
}
