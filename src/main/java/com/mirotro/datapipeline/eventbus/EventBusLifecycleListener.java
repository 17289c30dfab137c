/*
 * Callbacks invoked when an event bus starts up and begins shutting down.
 */
package com.mirotro.datapipeline.eventbus;

public interface EventBusLifecycleListener {

    void onStartUp(EventBus eventBus);

    void onShuttingDown(EventBus eventBus);

}
