/*
 * Publishes one Job as a JMX MXBean by forwarding each attribute read and operation straight to
 * the wrapped job, so values are read live on each call rather than held here. Dates, flags and
 * counters pass through unchanged, while the exception and the run thread are turned into text.
 */
package com.mirotro.datapipeline.internal.jmx;

import com.mirotro.datapipeline.job.Job;

import java.util.Date;

public class ManagedJob extends ManagedBean implements ManagedJobMXBean {
	private final Job job;

	public ManagedJob(Job job) {
		this.job = job;
	}
	
	@Override
    public String getObjectNameImpl() {
		// The name extends the Jobs collection name with a name1 key built from the quoted job
		// name, so each job bean sits under the same domain and type as the collection bean.
		return "com.mirotro.datapipeline:type=Jobs"
				+ ",name1="+quoteName(job.getName());
    }

	@Override
    public String getUuid() {
	    return job.getUuid().toString();
    }

	@Override
    public long getId() {
	    return job.getId();
    }

	@Override
    public String getName() {
	    return job.getName();
    }

	@Override
    public Date getCreatedOn() {
	    return job.getCreatedOn();
    }

	@Override
    public Date getStartedOn() {
	    return job.getStartedOn();
    }

	@Override
    public Date getCancelledOn() {
	    return job.getCancelledOn();
    }

	@Override
    public boolean isCancelled() {
	    return job.isCancelled();
    }

	@Override
    public Date getPausedOn() {
	    return job.getPausedOn();
    }

	@Override
    public boolean isPaused() {
	    return job.isPaused();
    }

	@Override
    public Date getFinishedOn() {
	    return job.getFinishedOn();
    }

	@Override
    public boolean isFinished() {
	    return job.isFinished();
    }

	@Override
    public String getException() {
	    // String.valueOf turns a null exception into the text "null", so a job without a failure
	    // shows that text rather than no value.
	    return String.valueOf(job.getException());
    }

	@Override
    public boolean isFailed() {
	    return job.isFailed();
    }

	@Override
    public String getRunThread() {
	    return String.valueOf(job.getRunThread());
    }

	@Override
    public boolean isRunning() {
	    return job.isRunning();
    }

	@Override
    public long getRunningTime() {
	    return job.getRunningTime();
    }

	@Override
    public String getRunningTimeAsString() {
	    return job.getRunningTimeAsString();
    }

	/**
	 * The get prefix on a boolean still makes JMX expose this as an attribute, named HasCallback.
	 */
	@Override
    public boolean getHasCallback() {
	    return job.hasCallback();
    }

	@Override
    public long getRecordsTransferred() {
	    return job.getRecordsTransferred();
    }

	@Override
    public void log() {
	    job.log();
    }

	@Override
    public void pause() {
	    job.pause();
    }

	@Override
    public void resume() {
	    job.resume();
    }

	@Override
    public void cancel() {
	    job.cancel();
    }
}
