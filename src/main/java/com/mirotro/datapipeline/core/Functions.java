package com.mirotro.datapipeline.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the functions that expressions can call: the public static methods of registered
 * classes, looked up by method name.
 */
public final class Functions {

    private static final Map<String, List<Method>> functions = new HashMap<String, List<Method>>();

    private Functions() {
    }

    /**
     * Registers every public static method of functionClass under its name, next to the methods
     * already registered under that name; with replace true those are dropped first. A method
     * already registered is not added twice.
     */
    public static synchronized void addAll(Class<?> functionClass, boolean replace) {
        Map<String, List<Method>> added = new HashMap<String, List<Method>>();
        for (Method method : functionClass.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) {
                List<Method> list = added.get(method.getName());
                if (list == null) {
                    list = new ArrayList<Method>();
                    added.put(method.getName(), list);
                }
                list.add(method);
            }
        }
        for (Map.Entry<String, List<Method>> entry : added.entrySet()) {
            List<Method> list = functions.get(entry.getKey());
            if (list == null || replace) {
                list = new ArrayList<Method>();
                functions.put(entry.getKey(), list);
            }
            for (Method method : entry.getValue()) {
                if (!list.contains(method)) {
                    list.add(method);
                }
            }
        }
    }

    /**
     * The methods registered under name (its overloads), empty when there are none.
     */
    public static synchronized List<Method> get(String name) {
        List<Method> list = functions.get(name);
        if (list == null) {
            return Collections.emptyList();
        }
        return new ArrayList<Method>(list);
    }

}
