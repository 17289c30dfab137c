/*
 * Management interface for a single job: JMX exposes each get and is method as a read-only
 * attribute and each remaining void method as an operation a client can invoke.
 */
package com.mirotro.datapipeline.internal.jmx;

import java.util.Date;

public interface ManagedJobMXBean {
	public String getUuid();

	public long getId();

	public String getName();

	public Date getCreatedOn();

	public Date getStartedOn();

	public Date getCancelledOn();

	public boolean isCancelled();

	public Date getPausedOn();

	public boolean isPaused();

	public Date getFinishedOn();

	public boolean isFinished();

	public String getException();

	public boolean isFailed();

	public String getRunThread();

	public boolean isRunning();

	public long getRunningTime();

	public String getRunningTimeAsString();

	public boolean getHasCallback();

	public long getRecordsTransferred();

	public void log();

	public void pause();

	public void resume();

	public void cancel();
}
