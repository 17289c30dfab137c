/*
 * Callback that receives an event together with the exception raised while handling it.
 */
package com.mirotro.datapipeline.eventbus;

public interface ExceptionListener {
    
    public void onException(Event<?> event, Throwable exception, Object eventBus);

}
