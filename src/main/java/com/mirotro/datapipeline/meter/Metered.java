package com.mirotro.datapipeline.meter;

/**
 * An endpoint that counts and times the records passing through it.
 */
public interface Metered {

	RecordMeter getMeter();

}
