/*
 * Base for objects published to the platform MBean server. Subclasses supply the object-name
 * string, which is parsed on first use and cached, and the static helpers register or unregister a
 * bean under that name. Every failure, including a malformed name, is rethrown through
 * DataException.wrap.
 */
package com.mirotro.datapipeline.internal.jmx;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.internal.lang.Util;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public abstract class ManagedBean {
    
    public static void registerMBean(final ManagedBean mbean) {
        try {
            MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = mbean.getObjectName();
            beanServer.registerMBean(mbean, objectName);
            
        } catch (Throwable e) {
            throw DataException.wrap(e);
        }
    }
    
    public static void unregisterMBean(final ManagedBean mbean) {
        try {
            MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = mbean.getObjectName();
            // Unregistering uses only the name, so any instance that produces the same name string
            // removes the registered bean.
            beanServer.unregisterMBean(objectName);
            
        } catch (Throwable e) {
            throw DataException.wrap(e);
        }
    }

    /**
     * Escapes newlines as \n. When the value holds a double quote or comma, it also escapes the
     * quotes and wraps the whole value in quotes, so a,b becomes "a,b". Values for which
     * Util.isEmpty is true come back unchanged.
     */
    protected static String quoteName(String name) {
        if (Util.isEmpty(name)) {
            return name;
        }

        // escape newlines
        if (Util.contains(name, "\n")) {
            name = name.replace("\n", "\\n");
        }

        // quote value if it contains double quote or comma
        if (Util.contains(name, "\"") || Util.contains(name, ",")) {
            return "\"" + name.replace("\"", "\\\"") + "\"";
        }

        return name;
    }

    private ObjectName objectName;
    
    public abstract String getObjectNameImpl();
    
    public ObjectName getObjectName() {
        if (objectName == null) {
            try {
                objectName = new ObjectName(getObjectNameImpl());
                
            } catch (Throwable e) {
                throw DataException.wrap(e);
            }
        }
        return objectName;
    }       

}
