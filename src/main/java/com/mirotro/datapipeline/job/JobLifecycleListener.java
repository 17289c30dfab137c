package com.mirotro.datapipeline.job;

/**
 * Told when any Job starts, pauses, resumes and finishes (through the system event bus).
 */
public interface JobLifecycleListener {

    void onStart(Job job);

    void onPause(Job job);

    void onResume(Job job);

    void onFinish(Job job);

}
