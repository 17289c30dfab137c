/*
 * JMX view of the whole job collection, exposing only the job count.
 */
package com.mirotro.datapipeline.internal.jmx;

public interface ManagedJobsMXBean {
	public static final String NAME = "com.mirotro.datapipeline:type=Jobs";
	
	public int getCount();
}
