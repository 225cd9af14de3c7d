package com.wa.sdk.common.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reflection helpers for reading the fields of a class or an object.
 */
public class BeanRefUtil {

    private BeanRefUtil() {
    }

    /**
     * Every field declared by the class and its superclasses (static or not, any visibility),
     * keyed by name. A field of a subclass hides a superclass field of the same name.
     */
    public static Map<String, Field> getFields(Class<?> clazz) {
        Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!fields.containsKey(field.getName())) {
                    fields.put(field.getName(), field);
                }
            }
        }
        return fields;
    }

    /**
     * The values of the object's instance fields (any visibility, superclasses included, static
     * and compiler-generated fields left out), keyed by field name. Null values are kept.
     */
    public static Map<String, Object> getFieldValueMap(Object bean) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field field : getFields(bean.getClass()).values()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                values.put(field.getName(), field.get(bean));
            } catch (IllegalAccessException e) {
                // A field that cannot be read is left out.
            }
        }
        return values;
    }
}
