/*
 * Copies values between objects by reflection, matching fields through the key in their
 * @BoundField annotation. inject moves each binding's source field on the first object into the
 * target field on the second. extract reads the target key on the first object and writes the
 * source key on the second, so the roles of the two sides stay the same in both directions. Field
 * lookups are cached per class in a static map.
 */
package com.drabelor.flow;

import com.drabelor.util.SFLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Syringe {

    /**
     * Maps each class to its annotation keys and their fields. Filled lazily and never cleared.
     */
    private static final Map<Class<?>, Map<String, Field>> FIELD_CACHE = new HashMap<>();

    private Syringe() {}

    public static void inject(Object from, Object to, List<Binding> bindings) {
        Map<String, Field> source = findAllBoundFields(from.getClass());
        Map<String, Field> dest = findAllBoundFields(to.getClass());
        for(Binding b : bindings) {
            try {
                Field sourceField = source.get(b.getSource());
                // A key missing on either side throws IllegalStateException. Access failures are
                // only logged, and the loop continues.
                if (sourceField == null) {
                    throw new IllegalStateException("Failed to inject field \"" +
                            b.getSource() + "\"; did you annotate the field on " +
                            from.getClass().getName() + "?");
                }
                Object value = sourceField.get(from);
                Field f = dest.get(b.getTarget());
                if (f == null) {
                    throw new IllegalStateException("Failed to inject field \"" +
                            b.getTarget() + "\"; did you annotate the field on " +
                            to.getClass().getName() + "?");
                }
                f.set(to, value);
            } catch (IllegalAccessException e) {
                SFLog.e("Failed to inject field value from \"" + b.getTarget() + "\" to \"" + b.getSource() + "\"", e);
            }
        }
    }

    public static void extract(Object from, Object to, List<Binding> bindings) {
        Map<String, Field> source = findAllBoundFields(from.getClass());
        Map<String, Field> dest = findAllBoundFields(to.getClass());
        for(Binding b : bindings) {
            try {
                Object value = source.get(b.getTarget()).get(from);
                Field f = dest.get(b.getSource());
                f.set(to, value);
            } catch (IllegalAccessException e) {
                SFLog.e("Failed to inject extract value from \"" + b.getSource() + "\" to \"" + b.getTarget() + "\"", e);
            }
        }
    }

    private static Map<String, Field> findAllBoundFields(Class<?> clazz) {
        if (!FIELD_CACHE.containsKey(clazz)) {
            loadAnnotatedFields(clazz);
        }
        return FIELD_CACHE.get(clazz);
    }

    private static void loadAnnotatedFields(Class<?> clazz) {
        Map<String, Field> fields = new HashMap<>();
        // getDeclaredFields returns only fields declared by this exact class, so annotated fields
        // inherited from a superclass are not found. If two fields share a key, only one stays in
        // the map.
        for(Field f : clazz.getDeclaredFields()) {
            if (f.isAnnotationPresent(BoundField.class)) {
                // Allows private fields to be read and written.
                f.setAccessible(true);
                BoundField annotation = f.getAnnotation(BoundField.class);
                fields.put(annotation.value(), f);
            }
        }
        FIELD_CACHE.put(clazz, fields);
    }
}
