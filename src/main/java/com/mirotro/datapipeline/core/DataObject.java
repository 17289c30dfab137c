/*
 * Base class that gives every instance a process-wide sequential id and a name such as "Reader-3".
 * It also builds DataExceptions tagged with that object's id, name, current timestamp and thread.
 * Ids come from one static counter shared by all subclasses, so they are unique across types until
 * resetID restarts numbering.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.internal.lang.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

abstract public class DataObject {
    final static public Logger log = Logger.getLogger("com.mirotro.datapipeline");

    static {
        // Runs once when this class is first initialized, before any instance is built.
        Enterprise.init();
    }

    protected static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss.SSS");

    private static long lastId;

    /**
     * Synchronized so that objects constructed concurrently still get distinct ids.
     */
    private static synchronized long nextId() {
        return ++lastId;
    }

    public static synchronized long resetID() {
        // After a reset, the next object gets id 1.
        return lastId = 0;
    }

    /**
     * Field initializers run in declaration order, so id is assigned before name is built from it.
     */
    protected final long id = nextId();
    protected final String name = simpleClassName() + "-" + id;

    private String simpleClassName() {
        Class<?> c = getClass();
        String simpleName = c.getSimpleName();
        // Anonymous classes have an empty simple name, so the loop climbs to the first named
        // superclass. An anonymous subclass of Reader with id 7 becomes "Reader-7".
        while (Util.isEmpty(simpleName) && c != null) {
            c = c.getSuperclass();
            if (c != null) {
                simpleName = c.getSimpleName();
            }
        }
        return simpleName;
    }

    public final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    public DataException addExceptionProperties(DataException e) {
        // Keys are prefixed with this object's name, for example "Reader-3.id".
        e.set(name + ".id", id);
        e.set(name + ".name", name);
        // SimpleDateFormat is not thread-safe, and this instance is shared, so calls on it are
        // serialized here.
        synchronized (TIMESTAMP_FORMAT) {
            e.set(name + ".timestamp", TIMESTAMP_FORMAT.format(new Date()));
        }
        e.set(name + ".thread", Thread.currentThread().getName());
        return e;
    }

    public DataException exception(String message, Throwable cause) {
        return addExceptionProperties(DataException.wrap(message, cause));
    }

    public DataException exception(Throwable cause) {
        return addExceptionProperties(DataException.wrap(cause));
    }

    public DataException exception(String message) {
        return addExceptionProperties(new DataException(message));
    }
}
