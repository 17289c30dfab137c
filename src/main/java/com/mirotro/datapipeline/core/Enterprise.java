/*
 * Sets up process-wide static hooks: loading the class registers the expression functions and gets
 * a publisher for job lifecycle events from the system event bus. Callers reach that publisher
 * through getJobLifecycleListener, while add and remove register listeners on the same bus. It
 * also exposes the license state held by LicenseManager, and enforceLicense passes a record
 * through unchanged only while that state is valid, returning null otherwise.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.eventbus.EventBus;
import com.mirotro.datapipeline.internal.expression.ExpressionFunctions;
import com.mirotro.datapipeline.internal.jmx.DataPipeline;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.job.JobLifecycleListener;

public final class Enterprise {
    private static final JobLifecycleListener jobLifecycleListener;

    /**
     * The body is empty, but calling it loads the class, so the static block below has run by the
     * time it returns.
     */
    public static void init() {
    }

    public static String getEdition() {
        return "Enterprise";
    }

    public static Record enforceLicense(Record record) {
        if (LicenseManager.isValid()) {
            return record;
        }
        return null;
    }

    public static boolean isLicensed() {
        return LicenseManager.isValid();
    }

    public static void enableJmxMonitoring() {
        DataPipeline.enableJmx();
    }

    public static JobLifecycleListener getJobLifecycleListener() {
        return jobLifecycleListener;
    }

    public static void addJobLifecycleListener(JobLifecycleListener listener) {
        EventBus.getSystemEventBus().addListener(JobLifecycleListener.class, null, listener);
    }

    public static void removeJobLifecycleListener(JobLifecycleListener listener) {
        EventBus.getSystemEventBus().removeListener(JobLifecycleListener.class, listener);
    }

    static {
        Functions.addAll(ExpressionFunctions.class, false);
        jobLifecycleListener = EventBus.getSystemEventBus().getPublisher(
                Job.class, JobLifecycleListener.class);
    }

}
