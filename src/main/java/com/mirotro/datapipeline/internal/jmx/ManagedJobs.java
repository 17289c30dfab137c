/*
 * Keeps the JMX registry in step with jobs by listening to their lifecycle, registering a job bean
 * plus one bean per reader and writer when a job starts and removing them when it finishes.
 * Construction first replays onStart for jobs that already exist, then subscribes for later ones.
 */
package com.mirotro.datapipeline.internal.jmx;

import com.mirotro.datapipeline.core.DataReader;
import com.mirotro.datapipeline.core.DataWriter;
import com.mirotro.datapipeline.job.Job;
import com.mirotro.datapipeline.job.JobLifecycleListener;

import java.util.ArrayList;
import java.util.List;

public class ManagedJobs extends ManagedBean implements ManagedJobsMXBean, JobLifecycleListener {
	
	public ManagedJobs() {
		for (Job job : Job.getAll()) {
			onStart(job);
		}

		Job.addJobLifecycleListener(this);
	}

	@Override
    public String getObjectNameImpl() {
	    return "com.mirotro.datapipeline:type=Jobs";
    }

	@Override
    public int getCount() {
	    return Job.getAll().size();
    }

	@Override
	public void onStart(Job job) {
		ManagedJob managedJob = new ManagedJob(job);
		registerMBean(managedJob);

		List<ManagedBean> mBeans = new ArrayList<ManagedBean>(32);
		
		List<DataReader> readers = job.getReaders();
		for (int i = 0; i < readers.size(); i++) {
			mBeans.add(new ManagedDataReader(managedJob, readers.get(i), i));
		}
		
		List<DataWriter> writers = job.getWriters();
		for (int i = 0; i < writers.size(); i++) {
			mBeans.add(new ManagedDataWriter(managedJob, writers.get(i), i + readers.size()));
		}

		// Reader and writer beans are all built before any is registered, so a failing constructor
		// leaves none of them registered.
		for (int i = 0; i < mBeans.size(); i++) {
			registerMBean(mBeans.get(i));
		}
	}
	
	@Override
	public void onPause(Job job) {}

	@Override
	public void onResume(Job job) {}
	
	@Override
	public void onFinish(Job job) {
		// Fresh wrappers are built with the same job and indices as in onStart, so the index
		// scheme here must match it; the job bean is removed last.
		ManagedJob managedJob = new ManagedJob(job);

		List<DataReader> readers = job.getReaders();
		for (int i = 0; i < readers.size(); i++) {
			unregisterMBean(new ManagedDataReader(managedJob, readers.get(i), i));
		}
		
		List<DataWriter> writers = job.getWriters();
		for (int i = 0; i < writers.size(); i++) {
			unregisterMBean(new ManagedDataWriter(managedJob, writers.get(i), i + readers.size()));
		}

		unregisterMBean(managedJob);
	}
}
