package com.mirotro.datapipeline.internal.clock;

import java.util.Date;

/**
 * The source of the current time (the system clock).
 */
public class Clock {

    private static final Clock INSTANCE = new Clock();

    public static Clock get() {
        return INSTANCE;
    }

    public Date now() {
        return new Date();
    }
}
