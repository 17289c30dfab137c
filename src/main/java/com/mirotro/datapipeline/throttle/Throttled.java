package com.mirotro.datapipeline.throttle;

/**
 * An endpoint that holds the records passing through it to a rate.
 */
public interface Throttled {

    Throttle getThrottle();

}
