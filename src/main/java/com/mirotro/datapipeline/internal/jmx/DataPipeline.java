/*
 * Holds one process-wide instance that owns the job and event-bus management beans and, on
 * request, registers both with the platform MBean server. enableJmx is synchronized and sets its
 * flag only after both registrations return. On failure it logs the error and leaves the flag
 * unset, so a later call attempts registration again.
 */
package com.mirotro.datapipeline.internal.jmx;

import org.apache.log4j.Logger;

public class DataPipeline {
    
    public static final Logger log = Logger.getLogger(DataPipeline.class);
    
    private static final DataPipeline INSTANCE = new DataPipeline();
    private static boolean jmxEnabled;
    
    public static DataPipeline get() {
        return INSTANCE;
    }

    private ManagedJobs jobManager = new ManagedJobs();
    private ManagedEventBuses eventBusManager = new ManagedEventBuses();
    
    public static synchronized void enableJmx() {
        if (jmxEnabled) return;
        
        try {
            log.debug("starting JMX...");
            
            ManagedBean.registerMBean(INSTANCE.getJobManager());
            ManagedBean.registerMBean(INSTANCE.getEventBusManager());
            
            log.debug("started JMX");
            
            jmxEnabled = true;
            
        } catch (Throwable e) {
            log.error(e, e);
        }
        
    }
    
    private DataPipeline() {
        // singleton - nothing to do
    }
    
    public ManagedJobs getJobManager() {
        return jobManager;
    }
    
    public ManagedEventBuses getEventBusManager() {
        return eventBusManager;
    }

}
