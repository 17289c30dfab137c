/*
 * Callback invoked with the bus when that bus begins shutting down.
 */
package com.mirotro.datapipeline.eventbus;

public interface ShutdownListener {
    
    public void onShuttingDown(EventBus eventBus);

}
