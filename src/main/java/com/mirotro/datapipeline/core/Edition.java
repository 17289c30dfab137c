/*
 * Static facade for edition-specific behavior: loading the class registers the expression
 * functions and gets a system event bus publisher for job lifecycle events, and the static methods
 * report the edition name, gate records on the license check, turn on JMX monitoring and add or
 * remove lifecycle listeners.
 */
package com.mirotro.datapipeline.core;

import com.mirotro.datapipeline.eventbus.EventBus;
import com.mirotro.datapipeline.internal.expression.ExpressionFunctions;
import com.mirotro.datapipeline.internal.jmx.DataPipeline;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.job.JobLifecycleListener;

public final class Edition {
	
	private static final JobLifecycleListener lifecycleListener;
	
	static {
		// Runs once, on class load, so calling the empty initialize() is enough to trigger this
		// registration.
		Functions.addAll(ExpressionFunctions.class, false);
		
		lifecycleListener = EventBus.getSystemEventBus().getPublisher(Job.class, JobLifecycleListener.class);
	}
	
	public static void initialize() {
	}

	public static String getEditionName() {
		return "Small Business";
	}

	// Passes the record through only when the license is valid
	public static Record filterByLicense(Record record) {
		// A failed license check yields null, so callers must treat null as a dropped record.
		return LicenseManager.isValid() ? record : null;
	}

	public static boolean isLicensed() {
		return LicenseManager.isValid();
	}

	public static void enableMonitoring() {
		DataPipeline.enableJmx();
	}
	
	public static JobLifecycleListener getLifecycleListener() {
		// Every call returns the single publisher created in the static block.
		return lifecycleListener;
	}

	public static void addLifecycleListener(JobLifecycleListener listener) {
		EventBus.getSystemEventBus().addListener(JobLifecycleListener.class, null, listener);
	}
	
	public static void removeLifecycleListener(JobLifecycleListener listener) {
		EventBus.getSystemEventBus().removeListener(JobLifecycleListener.class, listener);
	}

}
